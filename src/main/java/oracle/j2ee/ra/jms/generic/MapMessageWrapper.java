/*
 * Lets a provider MapMessage be used behind the adapter's message wrapper. Each get, set and
 * itemExists call takes this wrapper's monitor and forwards to the wrapped message, reached
 * through MessageWrapper.unwrapmsg cast to MapMessage. Type conversions, missing names and format
 * errors therefore behave as the provider defines them.
 */
package oracle.j2ee.ra.jms.generic;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/*
    Wraps a native JMS MapMessage; the body methods are passed to it.
*/
public class MapMessageWrapper extends MessageWrapper implements MapMessage
{

    public MapMessageWrapper(MapMessage msg)
    {
        // Only a MapMessage is accepted, which is the type the private unwrap casts to.
        super(msg);
    }

    public synchronized boolean getBoolean(String name)
            throws JMSException
    {
        // Under JMS, the typed getters convert a stored value where the conversion rules allow it
        // and throw MessageFormatException otherwise.
        return unwrap().getBoolean(name);
    }

    public synchronized byte getByte(String name)
            throws JMSException
    {
        return unwrap().getByte(name);
    }

    public synchronized short getShort(String name)
            throws JMSException
    {
        return unwrap().getShort(name);
    }

    public synchronized char getChar(String name)
            throws JMSException
    {
        return unwrap().getChar(name);
    }

    public synchronized int getInt(String name)
            throws JMSException
    {
        return unwrap().getInt(name);
    }

    public synchronized long getLong(String name)
            throws JMSException
    {
        return unwrap().getLong(name);
    }

    public synchronized float getFloat(String name)
            throws JMSException
    {
        return unwrap().getFloat(name);
    }

    public synchronized double getDouble(String name)
            throws JMSException
    {
        return unwrap().getDouble(name);
    }

    public synchronized String getString(String name)
            throws JMSException
    {
        // Under JMS this returns null when no item has this name.
        return unwrap().getString(name);
    }

    public synchronized byte[] getBytes(String name)
            throws JMSException
    {
        return unwrap().getBytes(name);
    }

    public synchronized Object getObject(String name)
            throws JMSException
    {
        // Returns the stored value as its boxed object type, or null if the name has no item.
        return unwrap().getObject(name);
    }

    public synchronized Enumeration getMapNames()
            throws JMSException
    {
        // The lock is held only while the Enumeration is obtained. Iterating it later runs outside
        // this wrapper's monitor.
        return unwrap().getMapNames();
    }

    public synchronized void setBoolean(String name, boolean value)
            throws JMSException
    {
        // The setters work only while the message is writable, and a later set with the same name
        // replaces the earlier item.
        unwrap().setBoolean(name, value);
    }

    public synchronized void setByte(String name, byte value)
            throws JMSException
    {
        unwrap().setByte(name, value);
    }

    public synchronized void setShort(String name, short value)
            throws JMSException
    {
        unwrap().setShort(name, value);
    }

    public synchronized void setChar(String name, char value)
            throws JMSException
    {
        unwrap().setChar(name, value);
    }

    public synchronized void setInt(String name, int value)
            throws JMSException
    {
        unwrap().setInt(name, value);
    }

    public synchronized void setLong(String name, long value)
            throws JMSException
    {
        unwrap().setLong(name, value);
    }

    public synchronized void setFloat(String name, float value)
            throws JMSException
    {
        unwrap().setFloat(name, value);
    }

    public synchronized void setDouble(String name, double value)
            throws JMSException
    {
        unwrap().setDouble(name, value);
    }

    public synchronized void setString(String name, String value)
            throws JMSException
    {
        unwrap().setString(name, value);
    }

    public synchronized void setBytes(String name, byte[] value)
            throws JMSException
    {
        unwrap().setBytes(name, value);
    }

    public synchronized void setBytes(String name, byte[] value, int offset, int length)
            throws JMSException
    {
        // Stores only the length bytes starting at offset, not the whole array.
        unwrap().setBytes(name, value, offset, length);
    }

    public synchronized void setObject(String name, Object value)
            throws JMSException
    {
        // JMS accepts only boxed primitives, String and byte[] here and throws
        // MessageFormatException for other types.
        unwrap().setObject(name, value);
    }

    public synchronized boolean itemExists(String name)
            throws JMSException
    {
        // Tells an absent name apart from one whose getter would return a default or null.
        return unwrap().itemExists(name);
    }

    private MapMessage unwrap()
    {
        // Every map method reaches the provider message through this cast.
        return (MapMessage) unwrapmsg();
    }
}
