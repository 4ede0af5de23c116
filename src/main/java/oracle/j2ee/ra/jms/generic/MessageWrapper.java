/*
 * Holds one native JMS message and forwards each Message call to it through unwrap, with every
 * public method synchronized on the wrapper so calls through the same wrapper run one at a time.
 * Only the reply-to header is converted on the way through: getJMSReplyTo wraps the native
 * destination in a new AdminObjectQueueImpl or AdminObjectTopicImpl, and setJMSReplyTo passes the
 * caller's destination through RAUtils.getRealDestination before storing it. The JMSDestination
 * header, properties and body calls pass through unchanged. The protected unwrapmsg exposes the
 * native message so package code such as ProducerWrapper can hand it to a native producer.
 */
package oracle.j2ee.ra.jms.generic;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

/*
    Wraps a native JMS message and delegates all calls to it.
    Reply-to destinations are translated between the native
    destinations and the adapter's admin object destinations.
*/
public class MessageWrapper implements Message
{

    /**
     * The message is kept exactly as given; a null message makes every delegated call below fail
     * with NullPointerException from unwrap().
     */
    public MessageWrapper(Message msg)
    {
        m_msg = msg;
    }

    /**
     * Property reads go straight to the native message, so type conversion and the result for a
     * missing or mistyped property come from the native implementation, not from this wrapper.
     */
    public synchronized String getStringProperty(String name)
            throws JMSException
    {
        return  unwrap().getStringProperty(name);
    }

    public synchronized int getIntProperty(String name)
            throws JMSException
    {
        return  unwrap().getIntProperty(name);
    }

    public synchronized boolean getBooleanProperty(String name)
            throws JMSException
    {
        return  unwrap().getBooleanProperty(name);
    }

    public synchronized String getJMSMessageID()
            throws JMSException
    {
        return  unwrap().getJMSMessageID();
    }

    public synchronized void setJMSMessageID(String id)
            throws JMSException
    {
        unwrap().setJMSMessageID(id);
    }

    public synchronized long getJMSTimestamp()
            throws JMSException
    {
        return  unwrap().getJMSTimestamp();
    }

    public synchronized void setJMSTimestamp(long timestamp)
            throws JMSException
    {
        unwrap().setJMSTimestamp(timestamp);
    }

    public synchronized byte[] getJMSCorrelationIDAsBytes()
            throws JMSException
    {
        return  unwrap().getJMSCorrelationIDAsBytes();
    }

    public synchronized void setJMSCorrelationIDAsBytes(byte[] correlationID)
            throws JMSException
    {
        unwrap().setJMSCorrelationIDAsBytes(correlationID);
    }

    public synchronized void setJMSCorrelationID(String correlationID)
            throws JMSException
    {
        unwrap().setJMSCorrelationID(correlationID);
    }

    public synchronized String getJMSCorrelationID()
            throws JMSException
    {
        return  unwrap().getJMSCorrelationID();
    }

    public synchronized Destination getJMSReplyTo()
            throws JMSException
    {
        // A new wrapper object is built on every call, so two calls return distinct objects even
        // when the native reply-to is the same; a null reply-to stays null.
        return wrapdest(  unwrap().getJMSReplyTo() );
    }

    public synchronized void setJMSReplyTo(Destination dest)
            throws JMSException
    {
        // The native message stores whatever RAUtils.getRealDestination returns, not the caller's
        // object.
        unwrap().setJMSReplyTo(  RAUtils.getRealDestination(dest) );
    }

    public synchronized Destination getJMSDestination()
            throws JMSException
    {
        // Unlike the reply-to header, this returns the native destination object, not an
        // admin-object wrapper.
        return  unwrap().getJMSDestination();
    }

    public synchronized void setJMSDestination (Destination destination)
            throws JMSException
    {
        // The destination is stored as given, with no conversion.
        unwrap().setJMSDestination(destination);
    }

    public synchronized int getJMSDeliveryMode()
            throws JMSException
    {
        return  unwrap().getJMSDeliveryMode();
    }

    public synchronized void setJMSDeliveryMode(int deliveryMode)
            throws JMSException
    {
        unwrap().setJMSDeliveryMode(deliveryMode);
    }

    public synchronized boolean getJMSRedelivered()
            throws JMSException
    {
        return  unwrap().getJMSRedelivered();
    }

    public synchronized void setJMSRedelivered(boolean redelivered)
            throws JMSException
    {
        unwrap().setJMSRedelivered(redelivered);
    }

    public synchronized String getJMSType()
            throws JMSException
    {
        return  unwrap().getJMSType();
    }

    public synchronized void setJMSType(String type)
            throws JMSException
    {
        unwrap().setJMSType(type);
    }

    public synchronized long getJMSExpiration()
            throws JMSException
    {
        return  unwrap().getJMSExpiration();
    }

    public synchronized void setJMSExpiration(long expiration)
            throws JMSException
    {
        unwrap().setJMSExpiration(expiration);
    }

    public synchronized int getJMSPriority()
            throws JMSException
    {
        return  unwrap().getJMSPriority();
    }

    public synchronized void setJMSPriority(int priority)
            throws JMSException
    {
        unwrap().setJMSPriority(priority);
    }


    public synchronized void clearProperties()
            throws JMSException
    {
        unwrap().clearProperties();
    }

    public synchronized boolean propertyExists(String name)
            throws JMSException
    {
        return  unwrap().propertyExists(name);
    }

    public synchronized byte getByteProperty(String name)
            throws JMSException
    {
        return  unwrap().getByteProperty(name);
    }

    public synchronized short getShortProperty(String name)
            throws JMSException
    {
        return unwrap().getShortProperty(name);
    }

    public synchronized long getLongProperty(String name)
            throws JMSException
    {
        return unwrap().getLongProperty(name);
    }

    public synchronized float getFloatProperty(String name)
            throws JMSException
    {
        return unwrap().getFloatProperty(name);
    }

    public synchronized double getDoubleProperty(String name)
            throws JMSException
    {
        return unwrap().getDoubleProperty(name);
    }

    public synchronized Object getObjectProperty(String name)
            throws JMSException
    {
        return unwrap().getObjectProperty(name);
    }

    public synchronized Enumeration getPropertyNames()
            throws JMSException
    {
        return unwrap().getPropertyNames();
    }

    /**
     * Property writes go straight to the native message, so name and value checks are the native
     * implementation's.
     */
    public synchronized void setBooleanProperty(String name, boolean value)
            throws JMSException
    {
        unwrap().setBooleanProperty(name, value);
    }

    public synchronized void setByteProperty(String name, byte value)
            throws JMSException
    {
        unwrap().setByteProperty(name, value);
    }

    public synchronized void setShortProperty(String name, short value)
            throws JMSException
    {
        unwrap().setShortProperty(name, value);
    }

    public synchronized void setIntProperty(String name, int value)
            throws JMSException
    {
        unwrap().setIntProperty(name, value);
    }

    public synchronized void setLongProperty(String name, long value)
            throws JMSException
    {
        unwrap().setLongProperty(name, value);
    }

    public synchronized void setFloatProperty(String name, float value)
            throws JMSException
    {
        unwrap().setFloatProperty(name, value);
    }

    public synchronized void setDoubleProperty(String name, double value)
            throws JMSException
    {
        unwrap().setDoubleProperty(name, value);

    }

    public synchronized void setStringProperty(String name, String value)
            throws JMSException
    {
        unwrap().setStringProperty(name, value);
    }

    public synchronized void setObjectProperty(String name, Object value)
            throws JMSException
    {
        unwrap().setObjectProperty(name, value);
    }

    public synchronized void acknowledge() throws JMSException
    {
        // Acknowledge and clearBody act on the native message itself, so their effect is visible
        // to any other code holding that native message.
        unwrap().acknowledge();
    }

    public synchronized void clearBody() throws JMSException
    {
        unwrap().clearBody();
    }

    /*  ----------------------------------------------------------------------
     *                      Supporting methods
     * ---------------------------------------------------------------------
     */
    protected Message unwrapmsg()
    {
        // Returns the native message; ProducerWrapper.unwrapmsg calls this so a native producer
        // receives the native message instead of this wrapper.
        return m_msg;
    }

    private Destination wrapdest(Destination nativedest)
    {
        AdminObjectDestinationImpl ourdest;

        // no reply-to destination set
        if (nativedest == null) {
            return null;
        }

        // A native Queue, temporary queues included, becomes an AdminObjectQueueImpl; any other
        // non-null destination is cast to Topic, so one that is neither throws ClassCastException.
        if (nativedest instanceof Queue) {
            ourdest = new AdminObjectQueueImpl((Queue) nativedest );
        } else {
            ourdest = new AdminObjectTopicImpl((Topic) nativedest );
        }
        return ourdest ;
    }

    private Message unwrap()
    {
        // Every delegating method goes through here, so a subclass that overrides unwrapmsg
        // changes the target of all of them.
        return unwrapmsg();
    }

    /*  -----------------------------------------------------------------
     *                      Fields
     * -----------------------------------------------------------------
     */
    private Message m_msg = null;
}
