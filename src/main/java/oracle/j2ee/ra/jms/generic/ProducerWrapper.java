/*
 * Wraps a native MessageProducer that is also used as a QueueSender or TopicPublisher, so each
 * call first passes through checks before reaching the native producer. The constructor attaches
 * the wrapper to its SessionWrapper, which stays its parent; sends and publishes call
 * unwrap(true), which runs the closed check and then asks the session to enlist before delegating,
 * while getters and setters use unwrap() and skip enlistment. Destinations passed to send or
 * publish are converted by the session's getReal methods, and MessageWrapper arguments are
 * replaced by their native messages. Queue and topic calls also run the assertQueue or assertTopic
 * check before the cast.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/*
 * Wrap outgoing native MessageProducer so we can interject closed state
 * checks (e.g. ProducerW::send() method) and enlist transactional work
 * with the owning session.
 */
public final class ProducerWrapper
        extends raObject
        implements MessageProducer, QueueSender, TopicPublisher
{

    public ProducerWrapper(MessageProducer prod, SessionWrapper sess,
                           Destination dest)
            throws JMSException
    {
        // The session passed to super becomes the parent that getSessionWrapper later casts back
        // to SessionWrapper.
        super("ProducerW", sess);
        m_prod = prod;
        m_dest = dest;

        // attach runs after both fields are assigned, so anything it does with this wrapper sees
        // m_prod and m_dest set.
        sess.attach(this);
    }


    /*
                    MessageProducer methods

    */
    public synchronized void setPriority(int priority)
            throws JMSException
    {
        // Plain property calls use unwrap(), which runs the closed check but never enlists with
        // the session.
        unwrap().setPriority(priority);
    }

    public synchronized int getPriority()
            throws JMSException
    {
        return unwrap().getPriority();
    }

    protected void localClose()
            throws JMSException
    {
        // Uses unwraponly so closing the native producer runs neither the closed check nor
        // enlistment.
        unwraponly().close();
    }

    public synchronized void send(Destination d, Message m,
                                  int deliveryMode, int priority, long ttl)
            throws JMSException
    {
        // Java evaluates unwrap(true) before the arguments, so the closed check and enlist run
        // before the destination is converted and the message unwrapped.
        unwrap(true).send(getRealDestination(d), unwrapmsg(m),
                          deliveryMode, priority, ttl);
    }

    public synchronized void send(Destination d, Message m)
            throws JMSException
    {
        unwrap(true).send(getRealDestination(d), unwrapmsg(m));
    }

    public synchronized void send(Message m, int deliveryMode, int priority,
                                  long ttl)
            throws JMSException
    {
        // No destination argument, so the native producer uses its own destination.
        unwrap(true).send(unwrapmsg(m), deliveryMode, priority, ttl);
    }

    public synchronized void send(Message m)
            throws JMSException
    {
        unwrap(true).send(unwrapmsg(m));
    }

    public synchronized void setDisableMessageID(boolean value)
            throws JMSException
    {
        unwrap().setDisableMessageID(value);
    }

    public synchronized boolean getDisableMessageID()
            throws JMSException
    {
        return unwrap().getDisableMessageID();
    }

    public synchronized void setDisableMessageTimestamp(boolean value)
            throws JMSException
    {
        unwrap().setDisableMessageTimestamp(value);
    }

    public synchronized boolean getDisableMessageTimestamp()
            throws JMSException
    {
        return unwrap().getDisableMessageTimestamp();
    }

    public synchronized void setDeliveryMode(int mode)
            throws JMSException
    {
        unwrap().setDeliveryMode(mode);
    }

    public synchronized int getDeliveryMode()
            throws JMSException
    {
        return unwrap().getDeliveryMode();
    }

    public synchronized void setTimeToLive(long ttl)
            throws JMSException
    {
        unwrap().setTimeToLive(ttl);
    }

    public synchronized long getTimeToLive()
            throws JMSException
    {
        return unwrap().getTimeToLive();
    }

    public synchronized Destination getDestination()
            throws JMSException
    {
        unwrap(); // simply to assert open-ness
        // Returns the destination given at construction, not one read from the native producer; a
        // null passed there comes back as null.
        return m_dest;
    }

    /*
                    QueueSender methods
    */
    public synchronized Queue getQueue()
            throws JMSException
    {
        queue(); // simply to assert open-ness

        // Casting a null m_dest yields null, so a producer created without a destination returns
        // null here.
        return (Queue) m_dest;
    }

    public synchronized void send(Queue q, Message m)
            throws JMSException
    {
        // queue(true) applies the queue check, the closed check and enlistment before the queue is
        // converted through the session.
        queue(true).send(getRealQueue(q), unwrapmsg(m));
    }

    public synchronized void send(Queue q, Message m, int deliveryMode,
                                  int priority, long ttl)
            throws JMSException
    {
        queue(true).send(getRealQueue(q), unwrapmsg(m), deliveryMode,
                         priority, ttl);
    }


    /*
                    TopicPublisher methods

    */

    public synchronized void publish(Message m)
            throws JMSException
    {
        // topic(true) applies the topic check, then the closed check and enlistment, before the
        // native publish.
        topic(true).publish(unwrapmsg(m));
    }

    public synchronized void publish(Message m, int deliveryMode, int priority,
                                     long ttl)
            throws JMSException
    {
        topic(true).publish(unwrapmsg(m), deliveryMode, priority, ttl);
    }

    public synchronized void publish(Topic t, Message m)
            throws JMSException
    {
        topic(true).publish(getRealTopic(t), unwrapmsg(m));
    }

    public synchronized void publish(Topic t, Message m, int deliveryMode,
                                     int priority, long ttl)
            throws JMSException
    {
        topic(true).publish(getRealTopic(t), unwrapmsg(m), deliveryMode,
                            priority, ttl);
    }


    public synchronized Topic getTopic()
            throws JMSException
    {
        topic();  // simply to assert open-ness

        return (Topic) m_dest;
    }

    /*

                        peer Destination methods for real Destinations

    */
    private Destination getRealDestination(Destination d)
            throws JMSException
    {
        // Conversion of caller destinations is left entirely to the owning session wrapper.
        return getSessionWrapper().getRealDestination(d);
    }

    private Queue getRealQueue(Queue q)
            throws JMSException
    {
        return getSessionWrapper().getRealQueue(q);
    }

    private Topic getRealTopic(Topic t)
            throws JMSException
    {
        return getSessionWrapper().getRealTopic(t);
    }


    /*
        Supporting methods
    */

    private MessageProducer unwraponly()
            throws JMSException
    {
        // Returns the native producer with no checks at all; only localClose and unwrap call it.
        return m_prod;
    }

    private MessageProducer unwrap()
            throws JMSException
    {
        return unwrap(false);
    }

    private MessageProducer unwrap(boolean txnal_work)
            throws JMSException
    {
        // The closed check runs before enlistment, so enlist is only reached once that check has
        // passed.
        RAUtils.assertClosed(this, "Producer");
        if (txnal_work) enlist();
        return unwraponly();
    }

    private MessageProducer unifiedOnly()
            throws JMSException
    {
        RAUtils.assertUnified(this);
        return unwrap();
    }

    private QueueSender queue()
            throws JMSException
    {
        return queue(false);
    }

    private QueueSender queue(boolean txnal_work)
            throws JMSException
    {
        // The queue check runs before unwrap, so it comes before the closed check and enlistment.
        RAUtils.assertQueue(this);
        // If the native producer is not a QueueSender, this cast throws ClassCastException.
        return (QueueSender) unwrap(txnal_work);
    }

    private TopicPublisher topic()
            throws JMSException
    {
        return topic(false);
    }

    private TopicPublisher topic(boolean txnal_work)
            throws JMSException
    {
        RAUtils.assertTopic(this);
        // If the native producer is not a TopicPublisher, this cast throws ClassCastException.
        return (TopicPublisher) unwrap(txnal_work);
    }

    // hints to session to enlist our based work ( where relevant )
    private void enlist()
            throws JMSException
    {
        // Enlistment is delegated to the session wrapper on every send or publish, so that side
        // decides whether repeated calls matter.
        getSessionWrapper().enlist();
    }

    private Message unwrapmsg(Message m)
    {
        // Messages from other sources, and null, pass through unchanged.
        if (m instanceof MessageWrapper) {
            return ((MessageWrapper) m).unwrapmsg();
        } else {
            return m;
        }
    }

    private SessionWrapper getSessionWrapper()
    {
        // The cast holds because the constructor passed a SessionWrapper to super as the parent.
        return (SessionWrapper) super.getParent();
    }

    /*  ---------------------------------------------------------------
                                FIELDS
    */
    private final MessageProducer m_prod;
    /**
     * Final and fixed at construction; getDestination, getQueue and getTopic return it.
     */
    private final Destination m_dest;
}
