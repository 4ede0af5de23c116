/*
 * Connection factory for the unified XA API. Both create methods delegate to the inherited
 * localCreateConnection with JMSTYPE_XAUNIFIED and cast the result to XAConnection; the
 * no-argument form passes a null user and password.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.resource.spi.ConnectionManager;

public final class XAConnectionFactoryWrapper extends CommonFactoryWrapper
  implements XAConnectionFactory
{
  public XAConnectionFactoryWrapper(CommonManagedConnectionFactoryImpl cmf, ConnectionManager cm, Object fact)
  {
    super(cmf, cm, fact);
  } // END: ctor

  /**
   * Synchronized, so connections made through one wrapper are created one at a time.
   */
  public synchronized XAConnection createXAConnection()
    throws JMSException
  {
    debug("createXAConnection()");
    return (XAConnection)localCreateConnection(null, null, JMSTYPE_XAUNIFIED);
  } // END: createXAConnection


  public synchronized XAConnection createXAConnection(String user, String pwd)
    throws JMSException
  {
    debug("createXAConnection(u/p)");
    return (XAConnection)localCreateConnection(user, pwd, JMSTYPE_XAUNIFIED);
  } // END: createXAConnection


  private void debug(String msg)
  {
    super.debug("XAConnectionFactoryWrapper::", msg);
  } // END: debug

} // CLASS: XAConnectionFactoryWrapper
