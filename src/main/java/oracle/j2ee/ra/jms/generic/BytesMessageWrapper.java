/*
 * Lets a provider BytesMessage be used behind the adapter's message wrapper. Every body method
 * takes this wrapper's monitor and forwards to the wrapped message, which it reaches through
 * MessageWrapper.unwrapmsg cast to BytesMessage. Calls from several threads on one wrapper
 * therefore run one at a time against the message's single read/write position. Values,
 * end-of-stream signals and exceptions come straight from the provider message.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/*
    Wraps a native JMS BytesMessage; the body methods are passed to it.
*/
public class BytesMessageWrapper extends MessageWrapper implements BytesMessage
{

    /**
     * The constructor accepts only a BytesMessage, which is the type the private unwrap casts to.
     */
    public BytesMessageWrapper(BytesMessage msg)
    {
        super(msg);
    }

    public synchronized long getBodyLength()
            throws JMSException
    {
        // The length is defined only while the body is in read-only mode, meaning after reset or
        // on a received message.
        return unwrap().getBodyLength();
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

    public synchronized int readUnsignedByte()
            throws JMSException
    {
        // Returns the next byte as an int from 0 to 255, not as a signed byte.
        return unwrap().readUnsignedByte();
    }

    public synchronized short readShort()
            throws JMSException
    {
        return unwrap().readShort();
    }

    public synchronized int readUnsignedShort()
            throws JMSException
    {
        return unwrap().readUnsignedShort();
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

    public synchronized String readUTF()
            throws JMSException
    {
        return unwrap().readUTF();
    }

    /**
     * Under JMS this returns the number of bytes copied into value, or -1 once the body has no
     * bytes left.
     */
    public synchronized int readBytes(byte[] value)
            throws JMSException
    {
        return unwrap().readBytes(value);
    }

    /**
     * Reads at most length bytes into value. Under JMS, length must not exceed value.length.
     */
    public synchronized int readBytes(byte[] value, int length)
            throws JMSException
    {
        return unwrap().readBytes(value, length);
    }

    /**
     * Each write appends at the body's current position. The write methods work only while the
     * body is writable.
     */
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

    public synchronized void writeUTF(String value)
            throws JMSException
    {
        unwrap().writeUTF(value);
    }

    public synchronized void writeBytes(byte[] value)
            throws JMSException
    {
        unwrap().writeBytes(value);
    }

    public synchronized void writeBytes(byte[] value, int offset, int length)
            throws JMSException
    {
        unwrap().writeBytes(value, offset, length);
    }

    /**
     * JMS accepts only boxed primitives, String and byte[] here and rejects other objects.
     */
    public synchronized void writeObject(Object value)
            throws JMSException
    {
        unwrap().writeObject(value);
    }

    /**
     * Makes the body read-only and moves the position back to the start. Reads of a message built
     * here need this call first.
     */
    public synchronized void reset()
            throws JMSException
    {
        unwrap().reset();
    }

    /**
     * Every body method reaches the provider message through this cast.
     */
    private BytesMessage unwrap()
    {
        return (BytesMessage) unwrapmsg();
    }
}
