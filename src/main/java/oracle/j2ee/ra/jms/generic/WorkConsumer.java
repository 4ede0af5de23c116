/*
 * Runs one JMS receive loop as a Work item for an EndpointConsumer. The constructor looks up the
 * connection factory and destination and builds a started connection, session and consumer; these
 * are XA objects when onMessage delivery is transacted. run() then repeatedly brackets a timed
 * receive with beforeDelivery/afterDelivery on a message endpoint and hands any message to its
 * onMessage, committing or rolling back its own session when it is not XA. The loop stops on
 * release() from another thread, on idle timeout, after repeated listener exceptions or on a
 * provider error, and the reason is passed to EndpointConsumer.workerShutDown.
 */
package oracle.j2ee.ra.jms.generic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.jms.XATopicSession;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.work.Work;
import javax.transaction.xa.XAResource;

/**
 * Each instance owns its own connection, session and consumer. m_isopen says whether they are
 * built and whether the loops should go on, while m_isclosed records that release() was called.
 */
public final class WorkConsumer implements Work
{
  
  /**
   * m_workerID is set first so that the debug output already carries the ID. setTransacted must
   * run before createJMSObjects, because createJMSObjects chooses the XA or non-XA path from its
   * result.
   */
  protected WorkConsumer(
    EndpointConsumer ec,
    int id,
    long maxidle)
    throws ResourceException
  {
    m_workerID = id;

    debug("ctor");
    
    m_ec = ec;
    // The transaction timeout serves both as the wait for one delivery in doReceive and as the
    // idle time that idle() credits for each empty receive.
    m_txnTimeout = ec.getActivationSpec().getTransactionTimeout();
    m_maxIdleDuration = maxidle;
    setTransacted();
    createJMSObjects();

  } // END: ctor




  /**
   * Meant to be called from another thread. Clearing the open flag ends the receive and delivery
   * loops at their next check, and the interrupt cuts short a backoff sleep in delay(). Closing
   * the consumer makes a pending JMS receive return, and a close error is ignored because the
   * worker is stopping anyway.
   */
  public void release()
  {
    debug("release");
    markClosed();
    if (m_workerThread != null)
    {
      debug("Notify worker thread to close");
      m_workerThread.interrupt();
    } // END: if m_workerThread

    try
    {
      if (m_consumer!=null) m_consumer.close();
    }
    catch (JMSException jex) {} // IGNORE
  } // END: release




  /**
   * Holds the instance lock for the whole loop. The endpoint is created with m_xares, which is a
   * TransactionWrapper for XA workers and null otherwise. Each iteration opens a delivery, waits
   * up to m_txnTimeout ms for one message, then either delivers it or records idle time, settles a
   * local transaction if there is one, and closes the delivery.
   */
  public synchronized void run() 
  {
    debug("run method ENTER");
    m_workerThread = Thread.currentThread();
    MessageEndpoint ep = null;
    // True from beforeDelivery until its afterDelivery, so the finally block ends only a delivery
    // that is still open.
    boolean delivering = false;
    try
    {
      ep = m_ec.getEndpointFactory().createEndpoint(m_xares);
      debug("run(): created endpoint");
      Method onmsg_mth = getOnMessageMethod();
      Message msg = null;
      // Holds the exceptions from consecutive onMessage calls. A success clears it, so only an
      // unbroken run of failures counts toward RETRY_CHECKED_EXCEPTION_COUNT.
      List exList = new ArrayList();
      // Preset so that a loop ended by release() reports this reason; setOpen(false, reason)
      // overwrites it for an idle timeout or repeated exceptions.
      m_shutdownReason = "CLOSE Requested";
      while (isOpen()) {

        ep.beforeDelivery(onmsg_mth);
        delivering = true;
        debug("run(): beforeDelivery done");

        // Null means nothing arrived before the timeout or the worker is no longer open.
        msg = doReceive(m_txnTimeout);
        if (msg != null)
        {
          busy();

          try 
          {
            ((MessageListener)ep).onMessage(msg);
            exList.clear();
            debug("run(): return from onMessage()");
          } 
          catch(Exception ex) 
          {
            debug("onMessage throws Exception: " + ex);
            exList.add(ex);
            // With the limit at 10, the eleventh consecutive failure closes the worker, but this
            // iteration still finishes, including the rollback and afterDelivery.
            if (exList.size() > RETRY_CHECKED_EXCEPTION_COUNT) {
              setOpen(false, "Caught Multiple Exceptions: " + RAUtils.toString(exList));
            } // END: if max retry
          } // END: catch

        }
        else {
          // An empty receive counts as a full m_txnTimeout of idle time.
          idle(m_txnTimeout);
        } // END: else NO msg

        // Non-XA sessions are created with transacted=true, so the worker settles them itself:
        // commit when the last onMessage succeeded and rollback when it threw. Iterations without
        // a message skip this.
        if (!isTransacted() && msg != null) {
          if (exList.size()==0) m_sess.commit();
          else m_sess.rollback();
        }
        try
        {
          debug("run(): calling afterDelivery on:" + ep);
          // Cleared before the call so that, if afterDelivery throws, the finally block does not
          // call it a second time.
          delivering = false;
          ep.afterDelivery();
          debug("run(): afterDelivery done");
        }
        catch (Exception ex)
        {
          debug("Ignore exception from afterDelivery: " + ex);
        }
      } // END: while isOpen

      debug("run(): while loop ENDS");
      // Closing the connection also closes its session and consumer.
      m_conn.close();
    }
    catch (Throwable t)
    {
      // Graceful shutdown
      if (t instanceof InterruptedException) {

        m_shutdownReason = "CLOSE Requested";
        return;

      } // END: InterruptedException
      else if (t instanceof JMSException) {

        m_shutdownReason = "Provider Failure: " + RAUtils.toString(t);
        return;

      } // END: JMSException
      else {

        m_shutdownReason = "Internal Error: " + RAUtils.toString(t);
        return;

      } // END: else Internal Error
    } // END: catch Throwable
    finally
    {
      debug("run method EXIT -- Reason: " + m_shutdownReason);
      try 
      { 
        // Closes a delivery left open when an exception came between beforeDelivery and
        // afterDelivery. Closing m_conn here also covers exits through an exception.
        if (ep!=null && delivering) ep.afterDelivery(); 
        m_conn.close(); 
      } 
      catch (Exception ex) {}
      // The endpoint goes back to the container on every exit path.
      if (ep!=null) ep.release();
      // The owning consumer is told last, after the endpoint and connection have been handled.
      m_ec.workerShutDown(m_shutdownReason, this);
    } // END: finally
  } // END: run




  protected int getID()
  {
    return m_workerID;
  } // END: getID




  private void debug(String msg)
  {
    System.out.println("WorkConsumer[" + m_workerID + "]::" + msg);
  } // END: debug




  /**
   * The method is looked up once and cached.
   */
  private Method getOnMessageMethod() 
    throws ResourceException
  {
    if (m_onmsgMethod == null)
    {
      try
      {
        // The same Method object is both the argument to beforeDelivery and the key passed to
        // isDeliveryTransacted.
        m_onmsgMethod = MessageListener.class.getMethod("onMessage", new Class [] { Message.class });
      }
      catch (NoSuchMethodException nsmex)
      {
        RAUtils.toResourceException("Failed to lookup onMessage method", nsmex);
      } // END: catch
    } // END: if m_onmsgMethod
    return m_onmsgMethod;
  } // END: getOnMessageMethod




  private void setTransacted()
    throws ResourceException
  {
    try
    {
      // The endpoint factory decides whether onMessage runs in a transaction. The answer selects
      // the XA objects and the XAConnectionFactory requirement in createJMSObjects.
      m_isTransacted = m_ec.getEndpointFactory().isDeliveryTransacted(getOnMessageMethod());
    }
    catch (NoSuchMethodException nsmex)
    {
      RAUtils.toResourceException("Failed to lookup onMessage method", nsmex);
    } // END: catch
  } // END: setTransacted




  private synchronized void createJMSObjects() throws ResourceException
  {
    // Returns at once when the worker is already open.
    if (isOpen()) {
      return;
    } // END: if isOpen
    final JMSActivationSpec aspec = m_ec.getActivationSpec();
    Object factobj = RAUtils.lookupUsingResourceProvider(
        "WorkConsumer[" + getID() + "]",
        null,
        aspec.getConnectionFactoryJndiName());
    if (isTransacted())
    {
      // Transacted delivery needs an XAResource for the endpoint, so a plain factory is rejected
      // here, before any connection is made.
      if (!(factobj instanceof XAConnectionFactory))
      {
        throw new ResourceException("Transaction attribute 'Required' specified, but '" + aspec.getConnectionFactoryJndiName() + "' is not a XA Connection factory");
      }
    }

    Object destobj = RAUtils.lookupUsingResourceProvider(
        "WorkConsumer", null,
        aspec.getDestinationName());
    Destination dest = null;
    try {
      // The lookup may return the adapter's own admin object, which wraps the provider
      // Destination; any other object is cast to Destination directly.
      if (destobj instanceof AdminObjectImpl) 
      {
        dest = ((AdminObjectImpl)destobj).getAdminObject();
      }
      else
      {
        dest = (Destination)destobj;
      }
    } // END: try
    catch (JMSException je) 
    {
      RAUtils.toResourceException("getAdminObject", je);
    } // END: catch 
    debug("creating JMS conn/sess/rec");
    // Final copies so that the anonymous JMSOp can use them.
    final Object factobj_f = factobj;
    final Destination destf = dest;
    RAUtils.doJMSOp("createJMSObjects", new JMSOp()
        {
          public Object run() throws Exception
          {
            try {
              if (isTransacted()) {
                createXAObjects((XAConnectionFactory)factobj_f, destf, aspec);
              } // END: if isTransacted
              else {
                createNonXAObjects((ConnectionFactory)factobj_f, destf, aspec);
              } // END: else Non XA
              // Started only after the consumer exists, so the receive calls in doReceive can get
              // messages.
              m_conn.start();
            }
            catch (Exception ex) {
              // No worker will own a connection made before the failure, so it is closed here.
              if (m_conn != null) try { m_conn.close(); } catch (JMSException cex) {} // IGNORE
              throw ex;
            } // END: catch
            return null;
          } // END: run
        });
    // The worker is marked open only after every object is built, and run() loops on this flag.
    setOpen(true);
  } // END: createJMSObjects




  /**
   * Uses the domain-specific XA factory for queues or topics and the unified XA API otherwise, so
   * the factory must implement the matching interface or the cast fails. m_sess keeps the XA
   * session, the consumer is made on the plain session taken from it, and its XAResource is
   * wrapped for the endpoint.
   */
  private void createXAObjects(
    XAConnectionFactory xafact,
    Destination d,
    JMSActivationSpec aspec)
    throws JMSException
  {
    if (m_ec.isQueue())
    {
      XAQueueConnection xaconn = ((XAQueueConnectionFactory)xafact).createXAQueueConnection();
      m_conn = xaconn;
      setClientID(aspec, xaconn);
      XAQueueSession xasess = xaconn.createXAQueueSession();
      QueueSession sess = xasess.getQueueSession();
      m_sess = xasess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
      m_xares = new TransactionWrapper(xasess.getXAResource());
    } // END: m_ec.isQueue()
    else if (m_ec.isTopic())
    {
      XATopicConnection xaconn = ((XATopicConnectionFactory)xafact).createXATopicConnection();
      m_conn = xaconn;
      setClientID(aspec, xaconn);
      XATopicSession xasess = xaconn.createXATopicSession();
      TopicSession sess = xasess.getTopicSession();
      m_sess = xasess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
      m_xares = new TransactionWrapper(xasess.getXAResource());
    } // END: m_ec.isTopic
    else
    {
      XAConnection xaconn = xafact.createXAConnection();
      m_conn = xaconn;
      setClientID(aspec, xaconn);
      XASession xasess = xaconn.createXASession();
      Session sess = xasess.getSession();
      m_sess = xasess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
      m_xares = new TransactionWrapper(xasess.getXAResource());
    } // END: else 
  } // END: createXAObjects


  /**
   * Each session is created with transacted=true, which is why run() commits or rolls back itself.
   * The activation spec's ack mode is passed, but JMS ignores it for transacted sessions.
   */
  private void createNonXAObjects(
    ConnectionFactory fact,
    Destination d,
    JMSActivationSpec aspec)
    throws JMSException
  {
    if (m_ec.isQueue())
    {
      QueueConnection conn = ((QueueConnectionFactory)fact).createQueueConnection();
      m_conn = conn;
      setClientID(aspec, conn);
      QueueSession sess = conn.createQueueSession(true, aspec.getAckMode());
      m_sess = sess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
    } // END: m_ec.isQueue()
    else if (m_ec.isTopic())
    {
      TopicConnection conn = ((TopicConnectionFactory)fact).createTopicConnection();
      m_conn = conn;
      setClientID(aspec, conn);
      TopicSession sess = conn.createTopicSession(true, aspec.getAckMode());
      m_sess = sess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
    } // END: m_ec.isTopic()
    else
    {
      Connection conn = fact.createConnection();
      m_conn = conn;
      setClientID(aspec, conn);
      Session sess = conn.createSession(true, aspec.getAckMode());
      m_sess = sess;
      m_consumer = createJMSConsumer(aspec, sess, d); 
    } // END: else 
  } // END: createNonXAObjects




  /**
   * Called right after each connection is created, because JMS accepts a client ID only before any
   * other use of the connection. A null client ID leaves the connection as the provider made it.
   */
  private void setClientID(JMSActivationSpec aspec, Connection conn) 
    throws JMSException
  {
    if (aspec.getClientId() != null) conn.setClientID(aspec.getClientId());
  } // END: setClientID




  /**
   * Queues get a receiver with the selector. For other domains a durable subscription named by the
   * activation spec comes first; otherwise a topic subscriber or a unified consumer is made. Every
   * non-queue consumer sets noLocal=true, so messages published over this same connection are not
   * delivered to it.
   */
  private MessageConsumer createJMSConsumer(
    JMSActivationSpec aspec,
    Session sess,
    Destination d)
    throws JMSException
  {
    if (m_ec.isQueue())
    {
      return ((QueueSession)sess).createReceiver((Queue)d, aspec.getMessageSelector());
    } // END:  m_ec.isQueue
    else
    {
      if (aspec.isDestinationDurable()) 
      {
        return sess.createDurableSubscriber((Topic)d, aspec.getSubscriptionName(), 
          aspec.getMessageSelector(), true);
      } // END: durable
      else if (m_ec.isTopic())
      {
        return ((TopicSession)sess).createSubscriber((Topic)d, aspec.getMessageSelector(), true);
      } // END: isTopic
      else 
      {
        return sess.createConsumer(d, aspec.getMessageSelector(), true);
      } // END: else
    } // END: else 
  } // END: createJMSConsumer




  // Like JMS receive except it times out in timeout milliseconds
  private Message doReceive(long timeout)
    throws JMSException
  {

    // Polls with 100 ms receives and sleeps between empty polls using the backoff from delay().
    // The deadline is checked only after the sleep, so the method can return up to one poll plus
    // one sleep (at most 5 s) past timeout.
    Message msg = null;
    long stoptime = System.currentTimeMillis() + timeout;
    long sleeptime = 1L;
    while (isOpen()) {
      msg = m_consumer.receive(100L);
      if (msg != null) {
        return msg;
      } // END: if msg!=null

      sleeptime = delay(sleeptime);
      // Timeout logic
      if (System.currentTimeMillis() > stoptime) {
        break;
      } // END: if stoptime

    } // END: while isOpen
    return msg;
  } // END: doReceive
        



  /**
   * Doubles the previous sleep, caps it at MAX_SLEEP_TIME and returns the new value for the next
   * call. Starting from 1, it sleeps 2, 4, 8, … 4096 ms, then 5000 ms each time after that. An
   * interrupt ends only the current sleep, and the caller's isOpen check decides whether to stop.
   */
  private long delay(long sleeptime)
  {
    try
    {
      // Exponential backoff with MAX of 5 seconds
      sleeptime = Math.min(sleeptime * 2L, MAX_SLEEP_TIME);
      Thread.sleep(sleeptime);
    }
    catch (InterruptedException iex)
    {
      debug("WorkConsumer::delay Interrupted");
    } // END: catch 
    return sleeptime;
  } // END: delay




  private boolean isTransacted()
  {
    return m_isTransacted;
  } // END: isTransacted 




  private boolean isOpen()
  {
    return m_isopen;
  } // END: isOpen




  private void setOpen(boolean val)
  {
    m_isopen = val;
  } // END: setOpen




  /**
   * Used for idle and exception shutdowns so that the reason is recorded together with the flag.
   */
  private void setOpen(boolean val, String reason)
  {
    setOpen(val);
    m_shutdownReason = reason;
  } // END: setOpen




  private boolean isClosed()
  {
    return m_isclosed;
  } // END: isClosed




  /**
   * Sets both flags; unlike setOpen(false), it also marks the worker as released.
   */
  private void markClosed()
  {
    m_isopen = false;
    m_isclosed = true;
  } // END: markClosed




  /**
   * Called for each received message. It resets the accumulated idle time, sets m_lastIdleTime to
   * now if it is still zero, then stores whatever EndpointConsumer.workerBusy returns as the new
   * value.
   */
  private void busy()
  {
    m_idleDuration = 0L;
    if (m_lastIdleTime == 0L) m_lastIdleTime = System.currentTimeMillis();
    m_lastIdleTime = m_ec.workerBusy(this, m_lastIdleTime);
  } // END: busy




  /**
   * Worker 0 only updates m_lastIdleTime and never idles out. Other workers add idletime for each
   * empty receive: with a 30000 ms timeout and m_maxIdleDuration of 120000, the fourth empty
   * receive in a row (120000 ≥ 120000) closes the worker unless a message in between calls busy().
   */
  private void idle(long idletime)
  {
    m_lastIdleTime = System.currentTimeMillis(); 
    if (m_workerID == 0) return;
    debug("Worker: " + this + ", idle at: " + m_lastIdleTime);
    m_idleDuration += idletime; 
    if (m_idleDuration >= m_maxIdleDuration) 
    {
      setOpen(false, "IDLE timeout");
    } // END: if m_idleDuration
  } // END: idle


  // Constants
  private static int RETRY_CHECKED_EXCEPTION_COUNT = 10;
  /**
   * Upper bound in ms for one backoff sleep in delay().
   */
  private static long MAX_SLEEP_TIME = 5000L;

  // Member Variables
  final private EndpointConsumer m_ec;
  final private int m_txnTimeout;
  final private long m_maxIdleDuration;
  final private int m_workerID;
  /**
   * Volatile because release() clears these from another thread while run() reads them.
   */
  private volatile boolean m_isopen = false;
  private volatile boolean m_isclosed = false;
  private MessageConsumer m_consumer = null;
  /**
   * Null for non-transacted workers and passed to createEndpoint as it is.
   */
  private XAResource m_xares = null;
  private Session m_sess = null;
  private Connection m_conn = null;
  private Method m_onmsgMethod = null;
  private boolean m_isTransacted = false;
  /**
   * Set by run() and read by release() to interrupt the worker.
   */
  private Thread m_workerThread = null;
  private String m_shutdownReason = null;
  /**
   * Idle ms summed since the last message and compared against m_maxIdleDuration.
   */
  private long m_idleDuration = 0L;
  private long m_lastIdleTime = 0L;

} // CLASS: WorkConsumer
