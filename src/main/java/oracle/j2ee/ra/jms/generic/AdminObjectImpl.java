package oracle.j2ee.ra.jms.generic;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.resource.ResourceException;

/**
 * Implementation of JMS administered objects.
 * This class provides the common admin object details used by
 * the rest of this package.
 *
 * @see AdminObjectDestinationImpl#AdminObjectDestinationImpl
 * @see AdminObjectQueueImpl#AdminObjectQueueImpl
 * @see AdminObjectTopicImpl#AdminObjectTopicImpl
 */
public abstract class AdminObjectImpl extends JMStype {
   public AdminObjectImpl(int type) {
      super(type);
   }

   /**
    * Supplying the destination here means getAdminObject never performs the JNDI lookup.
    */
   protected AdminObjectImpl(int type, Destination dest) {
      this(type);
      m_realObject = dest;
   }
   
   /**
    * Sets the resource provider name used when looking up
    * the JMS admin object.
    */
   public void setResourceProviderName(String name) {
      debug("setResourceProviderName: "+name);
      m_resProviderName = name;
   }

   public String getResourceProviderName() { return m_resProviderName; }

   /**
    * Sets the JNDI location of the JMS admin object.
    */
   public void setJndiName(String name) {
      debug("setJndiName: "+name);
      m_jndiName = name;
   }

   public String getJndiName() { return m_jndiName; }

   /**
    * Looks up the destination on first use, so the provider name and JNDI name must be set before
    * then. A failure becomes InvalidDestinationException carrying the linked cause. Nothing is
    * cached in that case, so the next call tries the lookup again.
    */
   protected Destination getAdminObject() throws JMSException {
      debug("getAdminObject");
      // Lazy init
      if (m_realObject == null) {
	 try {
	    m_realObject = (Destination)RAUtils.lookupUsingResourceProvider
	       ("getAdminObject", m_resProviderName, m_jndiName);
	 } catch (ResourceException re) {
	    JMSException je = new InvalidDestinationException(re.getMessage());
	    je.setLinkedException(re.getLinkedException());
	    throw je;
	 }
      }
      return m_realObject;
   }
   
   /**
    * This always writes to standard output, with no switch to turn it off.
    */
   private void debug(String msg) {
      System.out.println("AdminObjectImpl ("+super.toString()+")::"+
			 msg);
   }

   private String m_resProviderName = null;
   private String m_jndiName = null;
   private Destination m_realObject = null;
}
