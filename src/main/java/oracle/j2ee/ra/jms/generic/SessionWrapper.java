/*
 * Wraps a provider JMS session so that applications receive adapter-managed objects instead of the
 * provider's own. Consumers, producers, browsers and messages made here are wrapped before they
 * are returned. Destinations passed in are run through RAUtils.getRealDestination before they
 * reach the provider. Local commit and rollback are not forwarded to the provider session. Instead
 * they are raised as connection events through the parent ConnectionWrapper. Every public JMS
 * method reaches the provider session through unwrap, which checks the session state first and
 * stops working once localClose has nulled m_session.
 */
package oracle.j2ee.ra.jms.generic;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.resource.spi.ConnectionEvent;
import javax.transaction.xa.XAResource;

/**
 * Implements the plain, queue, topic and XA session interfaces together, so one wrapper type can
 * stand in for whichever kind of session the provider returned; the queue() and topic() helpers
 * check the domain at call time.
 */
public final class SessionWrapper extends raObject
										implements QueueSession, Session, TopicSession,
													XAQueueSession, XASession, XATopicSession
{

	/**
	 * Registers itself with the connection wrapper, which becomes its parent; getConnectionWrapper
	 * later relies on that parent being a ConnectionWrapper.
	 */
	public SessionWrapper(ConnectionWrapper cw, Session sess) throws JMSException
	{
		super("SessionW", cw);
		m_session		= sess;
		m_transacted	= sess.getTransacted();
		cw.attach(this);
	}

	// -----------------------------------------------------------
	// JMS methods

	public synchronized QueueReceiver createReceiver(Queue q) throws JMSException
	{
 		// The provider gets the unwrapped queue, while the wrapper keeps the caller's q, so the
 		// consumer reports back the destination the application handed in.
 		MessageConsumer cons = queue().createReceiver(getRealQueue(q));
		return new ConsumerWrapper(cons, this, q);
	}

	public synchronized  QueueReceiver createReceiver(Queue q, String selector)
		throws JMSException
	{
 		MessageConsumer cons = queue().createReceiver(getRealQueue(q), selector);
		return new ConsumerWrapper(cons, this, q);
	}

	public synchronized QueueSender createSender(Queue q) throws JMSException
	{
 		QueueSender qs = queue().createSender(getRealQueue(q));
		return new ProducerWrapper(qs, this, q);
	}

	/**
	 * Runs as part of closing the wrapper. It reads the session through unwraponly because the
	 * open check in unwrap does not apply here.
	 */
	protected void localClose() throws JMSException
	{
		if (isXA() == false)
		{
			// being non-XA, we have to be careful with closing sessions
			if (unwraponly().getTransacted())
			{
				// rollback any pending transaction, just to be safe
				sendEvent("session close", ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
			}
			getConnectionWrapper().getMC().closeJMSSession();
		}
		// Cleared last; afterwards every public method fails in unwrap's RAUtils.assertClosed
		// check.
		m_session = null;
	}

	public synchronized void commit() throws JMSException
	{
		unwrap();	// make sure open
		// XA sessions are rejected here, after the open check; an XA session's outcome belongs to
		// the global transaction.
		if (isXA())
		{
			throw new TransactionInProgressException("Cannot call commit on XA session");
		}
	 	// The provider session is not committed directly. The LOCAL_TRANSACTION_COMMITTED event
	 	// goes to the connection wrapper, leaving the actual commit to whatever listens for that
	 	// event.
	 	sendEvent("session commit", ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
	}

	public synchronized QueueBrowser createBrowser(Queue q) throws JMSException
	{
		// Browsers are wrapped with this session and the caller's queue, in the same way as
		// consumers.
		return browserwrap(unified().createBrowser(getRealQueue(q)), q);
	}

	public synchronized QueueBrowser createBrowser(Queue q, String sel) throws JMSException
	{
		return browserwrap(unified().createBrowser(getRealQueue(q), sel), q);
	}

	public synchronized BytesMessage createBytesMessage() throws JMSException
	{
		// Each message factory method wraps the provider message in the matching wrapper type
		// (text, bytes, map, object, stream or plain).
		return bmsgwrap(unified().createBytesMessage());
	}

	public synchronized MessageConsumer createConsumer(Destination d) throws JMSException
	{
 		MessageConsumer cons = unified().createConsumer(RAUtils.getRealDestination(d));
		return new ConsumerWrapper(cons, this, d);
	}

	public synchronized MessageConsumer createConsumer(Destination d, String sel) throws JMSException
	{
 		MessageConsumer cons = unified().createConsumer(getRealDestination(d), sel);
		return new ConsumerWrapper(cons, this, d);
	}

	public synchronized MessageConsumer createConsumer(Destination d, String sel, boolean noLocal)
		throws JMSException
	{
 		MessageConsumer cons = unified().createConsumer(getRealDestination(d), sel, noLocal);
		// The noLocal flag is passed to the wrapper as well as to the provider consumer.
		return new ConsumerWrapper(cons, this, d, noLocal);
	}

	public synchronized TopicSubscriber createDurableSubscriber(Topic t, String name)
		throws JMSException
	{
 		MessageConsumer cons = unified().createDurableSubscriber(getRealTopic(t), name);
		return new ConsumerWrapper(cons, this, t);
	}

	public synchronized TopicSubscriber createDurableSubscriber(Topic t, String name,
								String sel, boolean noLocal) throws JMSException
	{
 		MessageConsumer cons = unified().createDurableSubscriber(getRealTopic(t), name,
																		sel, noLocal);
		return new ConsumerWrapper(cons, this, t, noLocal);
	}

	public synchronized MapMessage createMapMessage() throws JMSException
	{
		return mmsgwrap(unwrap().createMapMessage());
	}

	public synchronized Message createMessage() throws JMSException
	{
		return msgwrap(unwrap().createMessage());
	}

	public synchronized ObjectMessage createObjectMessage() throws JMSException
	{
		return omsgwrap(unwrap().createObjectMessage());
	}

	public synchronized ObjectMessage createObjectMessage(Serializable o) throws JMSException
	{
		return omsgwrap(unwrap().createObjectMessage(o));
	}

	public synchronized MessageProducer createProducer(Destination d) throws JMSException
	{
 		MessageProducer prod = unified().createProducer(getRealDestination(d));
		return new ProducerWrapper(prod, this, d);
	}

	public synchronized Queue createQueue(String qName) throws JMSException
	{
		// Queues, topics and temporary destinations are returned from the provider as-is, without
		// a wrapper.
		return unwrap().createQueue(qName);
	}

	public synchronized StreamMessage createStreamMessage() throws JMSException
	{
		return smsgwrap(unwrap().createStreamMessage());
	}

	public synchronized TemporaryQueue createTemporaryQueue() throws JMSException
	{
		return unwrap().createTemporaryQueue();
	}

	public synchronized TemporaryTopic createTemporaryTopic() throws JMSException
	{
		return unwrap().createTemporaryTopic();
	}

	public synchronized TextMessage createTextMessage() throws JMSException
	{
		return tmsgwrap(unwrap().createTextMessage());
	}

	public synchronized TextMessage createTextMessage(String txt) throws JMSException
	{
		return tmsgwrap(unwrap().createTextMessage(txt));
	}

	public synchronized Topic createTopic(String tname) throws JMSException
	{
		return unwrap().createTopic(tname);
	}

	public synchronized int getAcknowledgeMode() throws JMSException
	{
		return unwrap().getAcknowledgeMode();
	}

	public synchronized MessageListener getMessageListener() throws JMSException
	{
		return unwrap().getMessageListener();
	}

	public synchronized boolean getTransacted() throws JMSException
	{
		// ask the underlying session for its current state
		// rather than relying on the cached m_transacted
		return unwrap().getTransacted();
	}

	public synchronized void recover() throws JMSException
	{
		unwrap().recover();
	}

	public synchronized void rollback() throws JMSException
	{
		unwrap();	// make sure open
		if (isXA())
		{
			throw new TransactionInProgressException("Cannot call rollback on XA session");
		}
	 	// Same path as commit, but raises LOCAL_TRANSACTION_ROLLEDBACK.
	 	sendEvent("session rollback", ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
	}

	/**
	 * run() cannot throw JMSException under the Session signature, so a failure, including a
	 * closed session, is dropped without notice.
	 */
	public synchronized void run()
	{
		try
		{
			unwrap().run();
		}
		catch (JMSException je)
		{
			// ignore
		}
	}

	public synchronized void setMessageListener(MessageListener ml) throws JMSException
	{
		unwrap().setMessageListener(ml);
	}

	public synchronized void unsubscribe(String sname) throws JMSException
	{
		unwrap().unsubscribe(sname);
	}

	public synchronized TopicPublisher createPublisher(Topic t) throws JMSException
	{
 		TopicPublisher tp = topic().createPublisher(getRealTopic(t));
		return new ProducerWrapper(tp, this, t);
	}

	public synchronized TopicSubscriber createSubscriber(Topic t) throws JMSException
	{
 		MessageConsumer cons = topic().createSubscriber(getRealTopic(t));
		return new ConsumerWrapper(cons, this, t);
	}

	public synchronized TopicSubscriber createSubscriber(Topic t, String sel, boolean noLocal)
		throws JMSException
	{
 		MessageConsumer cons = topic().createSubscriber(getRealTopic(t), sel, noLocal);
		return new ConsumerWrapper(cons, this, t, noLocal);
	}

	public synchronized QueueSession getQueueSession() throws JMSException
	{
		// Casts the provider session to the XA interface and builds a fresh wrapper under the same
		// connection wrapper; that wrapper's constructor attaches it to the connection.
		Session sess = ((XAQueueSession) unwrap()).getQueueSession();
		// pass our parent ConnectionW to the new wrapper
		return new SessionWrapper(getConnectionWrapper(), sess);
	}

	public synchronized Session getSession() throws JMSException
	{
		Session sess = ((XASession) unwrap()).getSession();
		// pass our parent ConnectionW to the new wrapper
		return new SessionWrapper(getConnectionWrapper(), sess);
	}

	public synchronized XAResource getXAResource()
	{
		try
		{
			// getXAResource declares no JMSException, so a failure to reach the session comes back
			// as null.
			return ((XASession) unwrap()).getXAResource();
		}
		catch (JMSException je)
		{
			return null;
		}
	}

	public synchronized TopicSession getTopicSession() throws JMSException
	{
		Session sess = ((XATopicSession) unwrap()).getTopicSession();
		// pass our parent ConnectionW to the new wrapper
		return new SessionWrapper(getConnectionWrapper(), sess);
	}

	public synchronized String toString()
	{
		String wrapstr = null;
		try
		{
			// If unwrap fails, for example after close, wrapstr stays null and the result ends in
			// "[null]".
			wrapstr = unwrap().toString();
		}
		catch(JMSException je)
		{
			// ignore
		}
		return this.getClass().getName() + "[" + wrapstr + "]";
	}

	// --------------------------------------------------------------------------------
	// methods to help in our own wrappers,
	// throwing JMSExceptions is handled in the callers

	protected Destination getRealDestination(Destination d) throws JMSException
	{
		return RAUtils.getRealDestination(d);
	}

	protected Queue getRealQueue(Queue q) throws JMSException
	{
		return (Queue) RAUtils.getRealDestination(q);
	}

	protected Topic getRealTopic(Topic t) throws JMSException
	{
		return (Topic) RAUtils.getRealDestination(t);
	}

	// enlist the connection only if this session takes part in transactions
	protected void enlist() throws JMSException
	{
		// isTransacted short-circuits for XA, so an XA session always enlists without asking the
		// provider; a non-XA session asks the provider live through getTransacted.
		if (isTransacted())
		{
			getConnectionWrapper().enlist();
		}
	}

	// --------------------------------------------------------------------------------
	// private stuff

	private Session unwraponly()
	{
		return m_session;
	}
	private Session unwrap() throws JMSException
	{
		// Every public path ends here, directly or through unified, queue or topic, so all of them
		// share this one state check.
		RAUtils.assertClosed(this, "Session");
		return unwraponly();
	}
	private Session unifiedOnly() throws JMSException
	{
		RAUtils.assertUnified(this);
		return unified();
	}					
	private Session unified() throws JMSException
	{
		return unwrap();
	}					
	private QueueSession queue() throws JMSException
	{
		// The domain assertion runs before the cast, so a domain mismatch is reported by RAUtils.
		RAUtils.assertQueue(this);
		return (QueueSession) unwrap();
	}					
	private TopicSession topic() throws JMSException
	{
		RAUtils.assertTopic(this);
		return (TopicSession) unwrap();
	}					

	private void sendEvent(String msg, final int eventtype) throws JMSException
	{
		// eventtype is final so the anonymous JMSOp can capture it; RAUtils.doJCAOp runs the
		// connection wrapper's sendEvent under the given label.
		RAUtils.doJCAOp(msg, new JMSOp()
											{
												public Object run() throws Exception
												{
													getConnectionWrapper().sendEvent(eventtype);
													return null;
												}
											});
	}

	// -----------------------------------------------------------
	// Message wrappers

	private Message msgwrap(Message msg)				{ return new MessageWrapper(msg); }
	private TextMessage tmsgwrap(TextMessage msg)		{ return new TextMessageWrapper(msg); }
	private BytesMessage bmsgwrap(BytesMessage msg)		{ return new BytesMessageWrapper(msg); }
	private StreamMessage smsgwrap(StreamMessage msg)	{ return new StreamMessageWrapper(msg); }
	private ObjectMessage omsgwrap(ObjectMessage msg)	{ return new ObjectMessageWrapper(msg); }
	private MapMessage mmsgwrap(MapMessage msg)			{ return new MapMessageWrapper(msg); }
	private QueueBrowser browserwrap(QueueBrowser qb, Queue q) throws JMSException
	{
		return new BrowserWrapper(qb, this, q);
	}

	// parent of this session is its ConnectionWrapper
	private ConnectionWrapper getConnectionWrapper()
	{
		// The parent is set by the constructor's super("SessionW", cw) call.
		return (ConnectionWrapper) super.getParent();
	}

	private boolean isTransacted() throws JMSException
	{
		// XA always participates in (XA) transactions,
		// so return true (don't contact server)
		// else return (current) transacted status
		return isXA() || getTransacted();
	}
					
	// variables
	private Session m_session = null;
	/**
	 * Transacted flag read once at construction; getTransacted deliberately asks the provider
	 * instead.
	 */
	private final boolean m_transacted;

}
