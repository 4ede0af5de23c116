/*
 * Base for the factory objects handed to applications, which turns their connection requests into
 * connection-manager allocations. Each instance holds the managed connection factory, the
 * connection manager and an optional provider factory object that is only used to name the wrapper
 * in toString. Subclasses call localCreateConnection, which packs the caller's credentials, the
 * requested connection type and either the plain or the XA provider factory into a request info,
 * then asks the managed factory to allocate a connection through the connection manager.
 * setReference must be called before getReference.
 */
package oracle.j2ee.ra.jms.generic;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.XAConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * This class is the base class of all JMS factories provided to the containers
 * by the JMS RA.(Factory wrapper) This class provides basic services, over and above
 * what the underlying JMS factories provide.
 */
public abstract class CommonFactoryWrapper extends JMStype
                                           implements Referenceable, Serializable {

   public CommonFactoryWrapper(CommonManagedConnectionFactoryImpl cmf, ConnectionManager cm, Object factory) {
      super(cmf.getType());
      m_cmcf = cmf;
      m_cm = cm;
      m_factory = factory;
   }

   // Implementation of Referenceable.
   public void setReference(Reference ref) { m_ref = ref; }
   /**
    * Throws until setReference has stored a non-null reference; storing null gives the same
    * exception.
    */
   public Reference getReference() throws NamingException {
      if (m_ref != null) {
         return m_ref;
      }
      else {
         throw new NamingException("getReference called before previous setReference");
      }
   }

   public synchronized String toString() {
      // factoryName yields an empty name when no factory object was given, so a wrapper from
      // createConnectionFactory prints as, for example, "ConnectionFactoryWrapper[]".
      return getClass().getName() + "["+ factoryName()+ "]";
   }

   //////////////////// Internal methods ////////////////////
   protected synchronized Connection localCreateConnection
      (String user, String pwd, int conn_type)
      throws JMSException {
      // Create a ConnectionRequestInfo and obtain the connection
      // through the connection manager.
      ConnectionRequestInfoImpl reqinfo = null;
      Connection con = null;

      try {
         // Exactly one of the two factories is non-null, chosen by isXA; the first call may
         // instantiate or look up the provider factory.
         reqinfo = new ConnectionRequestInfoImpl(getFactory(), getXAFactory(), m_cm, user, pwd, conn_type);
         con = m_cmcf.getJMSConnection(m_cm, reqinfo);
         return con;
      } catch (ResourceException rex) {
         // A ResourceException from resolving the factory is rethrown as a JMSException with the
         // original as its cause.
         JMSException jex = new JMSException("Error creating JMS connection");
         jex.initCause(rex);
         throw jex;
      }
   }

   protected ManagedConnectionFactory getMCF() { return m_cmcf; }

   protected void debug(String func, String msg) {
      m_cmcf.debug(func, msg);
   }

   //////////////////// Private methods ////////////////////
   private ConnectionFactory getFactory() throws ResourceException {
      return m_cmcf.isXA() ? null : m_cmcf.getConnectionFactory();
   }
   private XAConnectionFactory getXAFactory() throws ResourceException {
      return m_cmcf.isXA() ? m_cmcf.getXAConnectionFactory() : null;
   }
   private String factoryName() {
      return m_factory != null ? m_factory.toString() : "";
   }

   //////////////////// Private data members ////////////////////
   private final CommonManagedConnectionFactoryImpl m_cmcf;
   private final Object m_factory;
   private final ConnectionManager m_cm;
   private Reference m_ref = null;
}
