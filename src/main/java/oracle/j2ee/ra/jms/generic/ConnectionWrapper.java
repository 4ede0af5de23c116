/*
 * Hands an application a connection that the adapter controls. Every JMS call first goes through
 * unwrap, which asserts the handle is open; queue() and topic() add a kind check before that.
 * Session calls ask the owning ManagedConnectionImpl, reached as the raObject parent, for a JMS
 * session and wrap it in a SessionWrapper that points back here. Session wrappers then call back
 * into sendEvent and enlist.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.resource.ResourceException;

/**
 * The connection handle that a managed connection gives out. It implements every connection
 * interface, as SessionWrapper implements every session kind; queue-only and topic-only calls check
 * the connection kind first. Sessions come from the managed connection, which owns the JMS
 * connection: closing the handle closes its sessions and tells the managed connection, but leaves
 * the JMS connection open until the managed connection is destroyed.
 */
public final class ConnectionWrapper extends raObject
										implements Connection, QueueConnection, TopicConnection,
													XAConnection, XAQueueConnection, XATopicConnection
{

	/**
	 * mc becomes the raObject parent returned by getMC. con is the JMS connection that mc owns.
	 */
	public ConnectionWrapper(ManagedConnectionImpl mc, Connection con)
	{
		super("ConnectionW", mc);
		m_connection = con;
	}

	// -----------------------------------------------------------
	// JMS methods

	public synchronized Session createSession(boolean transacted, int ackmode) throws JMSException
	{
		unwrap();	// make sure open
		// The unified type object is passed here, while the queue and topic variants pass this
		// handle instead.
		return new SessionWrapper(this, getMC().getJMSSession(new JMStype(JMSTYPE_UNIFIED),
																transacted, ackmode));
	}

	public synchronized QueueSession createQueueSession(boolean transacted, int ackmode)
		throws JMSException
	{
		// A handle of a different kind fails here, before any session is requested.
		queue();
		return new SessionWrapper(this, getMC().getJMSSession(this, transacted, ackmode));
	}

	public synchronized TopicSession createTopicSession(boolean transacted, int ackmode)
		throws JMSException
	{
		topic();
		return new SessionWrapper(this, getMC().getJMSSession(this, transacted, ackmode));
	}

	public synchronized XASession createXASession() throws JMSException
	{
		unwrap();	// make sure open
		// XA sessions take no transacted flag or acknowledge mode. The three XA variants call the
		// same getJMSXASession and differ only in the kind check before it.
		return new SessionWrapper(this, getMC().getJMSXASession());
	}

	public synchronized XAQueueSession createXAQueueSession() throws JMSException
	{
		queue();
		return new SessionWrapper(this, getMC().getJMSXASession());
	}

	public synchronized XATopicSession createXATopicSession() throws JMSException
	{
		topic();
		return new SessionWrapper(this, getMC().getJMSXASession());
	}

	public synchronized String getClientID() throws JMSException
	{
		return unwrap().getClientID();
	}

	public synchronized void setClientID(String id) throws JMSException
	{
		unwrap().setClientID(id);
	}

	public synchronized ConnectionMetaData getMetaData() throws JMSException
	{
		return unwrap().getMetaData();
	}

	public synchronized ExceptionListener getExceptionListener() throws JMSException
	{
		return unwrap().getExceptionListener();
	}

	public synchronized void setExceptionListener(ExceptionListener el) throws JMSException
	{
		unwrap().setExceptionListener(el);
	}

	public synchronized void start() throws JMSException
	{
		// start and stop act on the shared JMS connection itself, not on this handle alone.
		unwrap().start();
	}

	public synchronized void stop() throws JMSException
	{
		unwrap().stop();
	}

	public synchronized ConnectionConsumer createConnectionConsumer(Destination d, String sel,
								ServerSessionPool pool, int max) throws JMSException
	{
		// Every destination goes through RAUtils.getRealDestination before the JMS connection sees
		// it. This lets a destination handed out by the adapter, such as an admin object, be used
		// here.
		return unwrap().createConnectionConsumer(RAUtils.getRealDestination(d), sel, pool, max);
	}

	public synchronized ConnectionConsumer createConnectionConsumer(Queue q, String sel,
								ServerSessionPool pool, int max) throws JMSException
	{
		return queue().createConnectionConsumer((Queue) RAUtils.getRealDestination(q), sel, pool, max);
	}

	public synchronized ConnectionConsumer createConnectionConsumer(Topic t, String sel,
								ServerSessionPool pool, int max) throws JMSException
	{
		return topic().createConnectionConsumer((Topic) RAUtils.getRealDestination(t), sel, pool, max);
	}

	public synchronized ConnectionConsumer createDurableConnectionConsumer(Topic t, String name,
								String sel, ServerSessionPool pool, int max) throws JMSException
	{
		// Unlike the Topic overload of createConnectionConsumer, this method makes no topic-kind
		// check, only the open check.
		return unwrap().createDurableConnectionConsumer((Topic) RAUtils.getRealDestination(t), name,
														sel, pool, max);
	}

	/**
	 * Runs once, after raObject.close() has closed the sessions. The managed connection tells the
	 * server's listeners CONNECTION_CLOSED.
	 */
	protected void localClose() throws JMSException
	{
		// The JMS connection itself is left open here, because mc still owns it.
		getMC().removeConnectionHandle(this);
	}

	// --------------------------------------------------------------------------------
	// methods for our own session wrappers

	protected ManagedConnectionImpl getMC()
	{
		return (ManagedConnectionImpl) super.getParent();
	}

	protected void sendEvent(int eventtype) throws ResourceException
	{
		// The event carries no exception, and this handle is the connection the listeners are told
		// about.
		getMC().sendEvent(eventtype, null, this);
	}

	protected void enlist() throws JMSException
	{
		try
		{
			getMC().enlist();
		}
		catch (ResourceException re)
		{
			// The ResourceException is handed to RAUtils.toJMSException together with the
			// operation name.
			RAUtils.toJMSException("enlist", re);
		}
	}

	// --------------------------------------------------------------------------------
	// private stuff

	private Connection unwrap() throws JMSException
	{
		// Every JMS method above reaches the connection through this check, so all of them fail on
		// a closed handle.
		RAUtils.assertClosed(this, "Connection");
		return m_connection;
	}
	private QueueConnection queue() throws JMSException
	{
		// The kind is checked before the open state, so a wrong-kind call on a closed handle
		// reports the kind.
		RAUtils.assertQueue(this);
		return (QueueConnection) unwrap();
	}
	private TopicConnection topic() throws JMSException
	{
		RAUtils.assertTopic(this);
		return (TopicConnection) unwrap();
	}

	// variables
	private final Connection m_connection;

}
