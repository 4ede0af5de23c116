/*
 * Queue-domain XA connection factory. Every create method, whether XA or plain, queue or unified,
 * goes through the inherited localCreateConnection with a JMSTYPE tag matching the requested
 * connection type and casts the result back to that type. The no-argument forms pass a null user
 * and password, and all methods are synchronized on the wrapper.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.resource.spi.ConnectionManager;

public final class XAQueueConnectionFactoryWrapper extends CommonFactoryWrapper
  implements XAQueueConnectionFactory
{
  public XAQueueConnectionFactoryWrapper(CommonManagedConnectionFactoryImpl cmf, ConnectionManager cm, Object fact)
  {
    // The cast makes construction fail with a ClassCastException when the wrapped factory is not
    // an XAQueueConnectionFactory.
    super(cmf, cm, (XAQueueConnectionFactory)fact);
  } // END: ctor

  public synchronized XAQueueConnection createXAQueueConnection()
    throws JMSException
  {
    debug("createXAQueueConnection()");
    // The cast relies on localCreateConnection returning an XAQueueConnection for JMSTYPE_XAQUEUE.
    return (XAQueueConnection)localCreateConnection(null, null, JMSTYPE_XAQUEUE);
  } // END: createXAQueueConnection
  
  public synchronized XAQueueConnection createXAQueueConnection(String user, String pwd)
    throws JMSException
  {
    debug("createXAQueueConnection(u,p)");
    return (XAQueueConnection)localCreateConnection(user, pwd, JMSTYPE_XAQUEUE);
  } // END: createXAQueueConnection



  public synchronized QueueConnection createQueueConnection()
    throws JMSException
  {
    debug("createQueueConnection()");
    // A plain queue connection from the same wrapper, tagged JMSTYPE_QUEUE.
    return (QueueConnection)localCreateConnection(null, null, JMSTYPE_QUEUE);
  } // END: createQueueConnection
  
  public synchronized QueueConnection createQueueConnection(String user, String pwd)
    throws JMSException
  { 
    debug("createQueueConnection(u,p)");
    return (QueueConnection)localCreateConnection(user, pwd, JMSTYPE_QUEUE);
  } // END: createQueueConnection



  public synchronized XAConnection createXAConnection()
    throws JMSException
  {
    debug("createXAConnection()");
    // Required by XAConnectionFactory; it uses the unified XA tag instead of the queue tag.
    return (XAConnection)localCreateConnection(null, null, JMSTYPE_XAUNIFIED);
  } // END: createXAConnection


  public synchronized XAConnection createXAConnection(String user, String pwd)
    throws JMSException
  {
    debug("createXAConnection(u,p)");
    return (XAConnection)localCreateConnection(user, pwd, JMSTYPE_XAUNIFIED);
  } // END: createXAConnection



  public synchronized Connection createConnection()
    throws JMSException
  {
    debug("createConnection()");
    // A plain unified connection; no cast is needed because the result is returned as a
    // Connection.
    return localCreateConnection(null, null, JMSTYPE_UNIFIED);
  } // END: createConnection


  public synchronized Connection createConnection(String user, String pwd)
    throws JMSException
  { 
    debug("createConnection(u,p)");
    return localCreateConnection(user, pwd, JMSTYPE_UNIFIED);
  } // END: createConnection


  private void debug(String msg)
  {
    super.debug("XAQueueConnectionFactoryWrapper::", msg);
  } // END: debug

} // CLASS: XAQueueConnectionFactoryWrapper
