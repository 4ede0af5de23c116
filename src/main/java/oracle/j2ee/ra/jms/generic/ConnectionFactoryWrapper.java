/*
 * Unified JMS connection factory handed to applications. Both createConnection methods pass the
 * JMSTYPE_UNIFIED type to localCreateConnection, and differ only in whether credentials are
 * supplied.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.resource.spi.ConnectionManager;

/**
 * ConnectionFactory is an implementation of the ConnectionFactory interface. It is then
 * provided to the containers by the JMS RA.(Factory wrapper)
 */
public final class ConnectionFactoryWrapper extends CommonFactoryWrapper
                                            implements ConnectionFactory {
   public ConnectionFactoryWrapper(CommonManagedConnectionFactoryImpl cmf, ConnectionManager cm, Object factory) {
      // The cast accepts null, which is what createConnectionFactory passes; any other
      // non-ConnectionFactory object fails here.
      super (cmf, cm, (ConnectionFactory)factory);
   }

   public synchronized Connection createConnection() throws JMSException {
      debug("createConnection()");
      // With null user and password, createManagedConnection uses the provider's no-argument
      // create unless a credential comes from the subject.
      return localCreateConnection (null, null, JMSTYPE_UNIFIED);
   }

   public synchronized Connection
      createConnection(String user, String pwd) throws JMSException {
      debug("createConnection(u,p)");
      return localCreateConnection (user, pwd, JMSTYPE_UNIFIED);
   }

   private void debug(String msg) {
      super.debug ("ConnectionFactoryWrapper::", msg);
   }
}
