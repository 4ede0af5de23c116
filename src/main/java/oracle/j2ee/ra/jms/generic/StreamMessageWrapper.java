/*
 * Passes every read, write and reset of a JMS stream message body to the wrapped native
 * StreamMessage and keeps no state of its own. Each method is synchronized on the wrapper, so two
 * threads sharing one wrapper cannot interleave calls on the body's single read or write position.
 * As in the JMS stream model, values are read back in the order they were written, and reset
 * switches the body to reading from its start.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/*
    Wraps a native JMS StreamMessage; the body methods are passed to it.
*/
public class StreamMessageWrapper extends MessageWrapper implements StreamMessage
{

    public StreamMessageWrapper(StreamMessage msg)
    {
        super(msg);
    }

    public synchronized boolean readBoolean()
            throws JMSException
    {
        return unwrap().readBoolean();
    }

    public synchronized byte readByte()
            throws JMSException
    {
        return unwrap().readByte();
    }

    public synchronized short readShort()
            throws JMSException
    {
        return unwrap().readShort();
    }

    public synchronized char readChar()
            throws JMSException
    {
        return unwrap().readChar();
    }

    public synchronized int readInt()
            throws JMSException
    {
        return unwrap().readInt();
    }

    public synchronized long readLong()
            throws JMSException
    {
        return unwrap().readLong();
    }

    public synchronized float readFloat()
            throws JMSException
    {
        return unwrap().readFloat();
    }

    public synchronized double readDouble()
            throws JMSException
    {
        return unwrap().readDouble();
    }

    public synchronized String readString()
            throws JMSException
    {
        return unwrap().readString();
    }

    /**
     * Returns what the native message returns: the number of bytes copied into value, or -1 at the
     * end of a byte field; the wrapper adds no check of the array.
     */
    public synchronized int readBytes(byte[] value)
            throws JMSException
    {
        return unwrap().readBytes(value);
    }

    public synchronized Object readObject()
            throws JMSException
    {
        return unwrap().readObject();
    }

    public synchronized void writeBoolean(boolean value)
            throws JMSException
    {
        unwrap().writeBoolean(value);
    }

    public synchronized void writeByte(byte value)
            throws JMSException
    {
        unwrap().writeByte(value);
    }

    public synchronized void writeShort(short value)
            throws JMSException
    {
        unwrap().writeShort(value);
    }

    public synchronized void writeChar(char value)
            throws JMSException
    {
        unwrap().writeChar(value);
    }

    public synchronized void writeInt(int value)
            throws JMSException
    {
        unwrap().writeInt(value);
    }

    public synchronized void writeLong(long value)
            throws JMSException
    {
        unwrap().writeLong(value);
    }

    public synchronized void writeFloat(float value)
            throws JMSException
    {
        unwrap().writeFloat(value);
    }

    public synchronized void writeDouble(double value)
            throws JMSException
    {
        unwrap().writeDouble(value);
    }

    public synchronized void writeString(String value)
            throws JMSException
    {
        unwrap().writeString(value);
    }

    public synchronized void writeBytes(byte[] value)
            throws JMSException
    {
        unwrap().writeBytes(value);
    }

    /**
     * Offset and length select the part of value to write; bounds are left to the native message.
     */
    public synchronized void writeBytes(byte[] value, int offset, int length)
            throws JMSException
    {
        unwrap().writeBytes(value, offset, length);
    }

    public synchronized void writeObject(Object value)
            throws JMSException
    {
        unwrap().writeObject(value);
    }

    /**
     * Puts the body in read-only mode at its start; a message built with writes must pass through
     * this, or be sent and received, before the reads above return its values.
     */
    public synchronized void reset()
            throws JMSException
    {
        unwrap().reset();
    }

    /**
     * The cast holds because the only constructor takes a StreamMessage and hands it to the
     * superclass.
     */
    private StreamMessage unwrap()
    {
        return (StreamMessage) unwrapmsg();
    }
}
