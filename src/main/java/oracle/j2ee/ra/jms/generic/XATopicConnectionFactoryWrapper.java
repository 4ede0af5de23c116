/*
 * Topic-domain XA connection factory. Every create method, whether XA or plain, topic or unified,
 * goes through the inherited localCreateConnection with a JMSTYPE tag matching the requested
 * connection type and casts the result back to that type. The no-argument forms pass a null user
 * and password, and all methods are synchronized on the wrapper.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.resource.spi.ConnectionManager;

public final class XATopicConnectionFactoryWrapper extends CommonFactoryWrapper
  implements XATopicConnectionFactory
{
  public XATopicConnectionFactoryWrapper(CommonManagedConnectionFactoryImpl cmf, ConnectionManager cm, Object fact)
  {
    // The cast makes construction fail with a ClassCastException when the wrapped factory is not
    // an XATopicConnectionFactory.
    super(cmf, cm, (XATopicConnectionFactory)fact);
  } // END: ctor

  public synchronized XATopicConnection createXATopicConnection()
    throws JMSException
  {
    debug("createXATopicConnection()");
    // The cast relies on localCreateConnection returning an XATopicConnection for JMSTYPE_XATOPIC.
    return (XATopicConnection)localCreateConnection(null, null, JMSTYPE_XATOPIC);
  } // END: createXATopicConnection
  
  public synchronized XATopicConnection createXATopicConnection(String user, String pwd)
    throws JMSException
  {
    debug("createXATopicConnection(u,p)");
    return (XATopicConnection)localCreateConnection(user, pwd, JMSTYPE_XATOPIC);
  } // END: createXATopicConnection



  public synchronized TopicConnection createTopicConnection()
    throws JMSException
  {
    debug("createTopicConnection()");
    // A plain topic connection from the same wrapper, tagged JMSTYPE_TOPIC.
    return (TopicConnection)localCreateConnection(null, null, JMSTYPE_TOPIC);
  } // END: createTopicConnection
  
  public synchronized TopicConnection createTopicConnection(String user, String pwd)
    throws JMSException
  {
    debug("createTopicConnection(u,p)");
    return (TopicConnection)localCreateConnection(user, pwd, JMSTYPE_TOPIC);
  } // END: createTopicConnection



  public synchronized XAConnection createXAConnection()
    throws JMSException
  {
    debug("createXAConnection()");
    // Required by XAConnectionFactory; it uses the unified XA tag instead of the topic tag.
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
  }// END: createConnection

  private void debug(String msg)
  {
    super.debug("XATopicConnectionFactoryWrapper::", msg);
  } // END: debug

} // CLASS: XATopicConnectionFactoryWrapper
