/*
 * Lets a provider MessageConsumer be used as a queue receiver or topic subscriber. The wrapper is
 * a raObject child of a SessionWrapper and registers with it on construction. Every call asserts
 * the wrapper is open, and only the receive calls first enlist the session. Received messages go
 * through RAUtils.wrapmsg, while listener delivery reaches the application unwrapped.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/*
 * Wrap native MessageConsumer so we can interject closed state checks,
 * enlist transactional work with the owning session before a receive, and
 * hand out received messages wrapped.
 */
public final class ConsumerWrapper
        extends raObject
        implements MessageConsumer, QueueReceiver, TopicSubscriber
{

    public ConsumerWrapper(MessageConsumer cons, SessionWrapper sess,
                           Destination dest)
            throws JMSException
    {
        // Consumers made without a noLocal value report false.
        this(cons, sess, dest, false);
    }

    public ConsumerWrapper(MessageConsumer cons, SessionWrapper sess,
                           Destination dest, boolean noLocal)
            throws JMSException
    {
        super("ConsumerW", sess);
        m_cons = cons;
        m_dest = dest;
        m_noLocal = noLocal;
        // Registration runs last, so the session learns of the consumer only once the consumer's
        // fields are set.
        sess.attach(this);
    }


    /*
                    MessageConsumer methods
    */
    public synchronized String getMessageSelector()
            throws JMSException
    {
        return unwrap().getMessageSelector();
    }

    public synchronized MessageListener getMessageListener()
            throws JMSException
    {
        return unwrap().getMessageListener();
    }

    public synchronized void setMessageListener(MessageListener listener)
            throws JMSException
    {
        // A listener set here gets the provider's messages directly, without the wrapping and
        // enlisting that receive does.
        unwrap().setMessageListener(listener);
    }

    public synchronized Message receive()
            throws JMSException
    {
        // The session is enlisted before the call blocks, so the message is received within that
        // session's transactional work.
        return RAUtils.wrapmsg(unwrap(true).receive());
    }

    public synchronized Message receive(long timeout)
            throws JMSException
    {
        // Under JMS a timeout of 0 waits forever, like receive().
        return RAUtils.wrapmsg(unwrap(true).receive(timeout));
    }

    public synchronized Message receiveNoWait()
            throws JMSException
    {
        return RAUtils.wrapmsg(unwrap(true).receiveNoWait());
    }

    protected void localClose()
            throws JMSException
    {
        // Closes only the provider consumer. The session wrapper stays open.
        m_cons.close();
    }

    /*
                    QueueReceiver and TopicSubscriber methods
    */
    public synchronized Queue getQueue()
            throws JMSException
    {
        RAUtils.assertQueue(this);
        unwrap(); // simply to assert open-ness
        // Returns the destination given to the constructor, which may be the adapter's own object
        // rather than the provider's.
        return (Queue) m_dest;
    }

    public synchronized Topic getTopic()
            throws JMSException
    {
        RAUtils.assertTopic(this);
        unwrap(); // simply to assert open-ness
        return (Topic) m_dest;
    }

    public synchronized boolean getNoLocal()
            throws JMSException
    {
        unwrap(); // simply to assert open-ness
        // The value is the one stored at construction, not asked of the provider consumer.
        return m_noLocal;
    }


    /*
        Supporting methods
    */
    private MessageConsumer unwrap()
            throws JMSException
    {
        return unwrap(false);
    }

    private MessageConsumer unwrap(boolean txnal_work)
            throws JMSException
    {
        RAUtils.assertClosed(this, "Consumer");
        // Only the receive calls pass true, so reading selector or listener settings does not
        // enlist the session.
        if (txnal_work) ((SessionWrapper) super.getParent()).enlist();
        return m_cons;
    }

    /*  ---------------------------------------------------------------
                                FIELDS
    */
    private final MessageConsumer m_cons;
    private final Destination m_dest;
    private final boolean m_noLocal;
}
