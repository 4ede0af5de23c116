package oracle.j2ee.ra.jms.generic;

import javax.jms.ConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;

/**
 * This class stores information about the incoming ra object's request for
 * a JMS connection. It stores details of the JMS connection factory
 * objects, the connection manager, connection type, user name etc..
 */
public final
class ConnectionRequestInfoImpl implements ConnectionRequestInfo {
   public ConnectionRequestInfoImpl
      (ConnectionFactory cfact, XAConnectionFactory xacfact,
       ConnectionManager cm, String user, String pwd, int contype) {
      // Each request takes a fresh ID (1, 2, 3 and so on), and equals compares it. Two separately
      // built requests are therefore never equal, even with the same user and password.
      synchronized (ConnectionRequestInfoImpl.class) { m_infoID = ++m_counter; }
      m_userName = user;
      m_password = pwd;
      m_connFactory = cfact;
      m_xaConnFactory = xacfact;
      m_cm = cm;
      m_connectionType = new JMStype (contype);
   }

   public synchronized boolean equals (Object obj) {
      if (obj != null && obj instanceof ConnectionRequestInfoImpl) {
	 ConnectionRequestInfoImpl other = (ConnectionRequestInfoImpl)obj;
	 // This compares the password too, so requests with the same
	 // user but different passwords are never equal.
	 return
	    RAUtils.isEqual (m_userName, other.m_userName) &&
	    RAUtils.isEqual (m_password, other.m_password) &&
	    m_infoID == other.m_infoID;
      }
      return false;
   }
   
   public synchronized int hashCode() {
      // The hash covers the same three fields as equals. For example, user "a", password null and
      // ID 3 give the string "anull3".
      String result = ""+m_userName+m_password+m_infoID;
      return result.hashCode();
   }

   /**
    * When built by CommonFactoryWrapper, only one of getFactory and getXAFactory returns non-null.
    */
   protected synchronized ConnectionFactory getFactory() {
      return m_connFactory;
   }

   protected synchronized XAConnectionFactory getXAFactory() {
      return m_xaConnFactory;
   }

   protected synchronized ConnectionManager getConnectionManager() {
      return m_cm;
   }

   protected synchronized JMStype getConnectionType() {
      return m_connectionType;
   }

   //////////////////// Internal methods ////////////////////
   protected synchronized String getUser() { return m_userName; }
   synchronized String getPassword() { return m_password; }
   
   //////////////////// Private data members ////////////////////
   private final String m_userName;
   private final String m_password;
   private final ConnectionFactory m_connFactory;
   private final XAConnectionFactory m_xaConnFactory;
   private final JMStype m_connectionType;
   private final ConnectionManager m_cm;
   private int m_infoID = 0;
   private static int m_counter = 0;
}
