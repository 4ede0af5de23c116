package oracle.j2ee.ra.jms.generic;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterAssociation;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * The ManagedConnectionFactoryImpl is a JMS factory object. That is,
 * it is used to create JMS connections (TopicConnection or QueueConnection,
 * or a XATopicConnection etc).
 */
public abstract class CommonManagedConnectionFactoryImpl extends JMStype
                                                          implements Serializable,
                                                                     ManagedConnectionFactory,
                                                                     ResourceAdapterAssociation {
   /**
    * Constructor
    */
   CommonManagedConnectionFactoryImpl(int type) {
      super(type);

      // Logging starts on standard output; setLogWriter(null) turns it off.
      m_logWriter = new PrintWriter(System.out, true);
      // This runs after the writer is assigned, so the first message is printed.
      debug("ctor");
   }

   /**
    * Creates a JMS factory (ConnectionFactory, or the QueueConnectionFactory,
    * or a XATopicConnectionFactory etc) object for accessing JMS connections.
    * In our implementation, we create a specific factory wrapper,
    * based on the JMS connection type of this object.
    *
    * @return factory object
    */
   public synchronized Object createConnectionFactory() throws ResourceException {
      // Non-managed use: ConnectionManagerImpl creates each managed connection directly, without
      // pooling.
      debug("createConnectionFactory [NON-MANAGED] () enter");
      return createConnectionFactory(new ConnectionManagerImpl());
   }

   public synchronized Object createConnectionFactory
      (ConnectionManager cm)
      throws ResourceException {

      debug("createConnectionFactory [MANAGED] () enter");

      // Both checks run before any wrapper is built. The JNDI lookup itself waits until a
      // connection is requested.
      if (m_resourceAdapter == null) {
         throw new javax.resource.spi.IllegalStateException
            ("Resource adapter not set for ManagedConnectionFactory");
      }

      if (m_className == null && m_jndiLocation == null) {
         throw new InvalidPropertyException
            ("Either of 'className' or 'jndiLocation' "+
             "properties must be specifed for ManagedConnectionFactory");
      }

      // Type codes are 1 generic, 2 queue and 4 topic. Setting 0x10 gives the XA forms 17, 18 and
      // 20, and any other code returns null. Wrappers get a null factory, so the JMS factory is
      // always resolved through this object.
      switch (getType()) {
         case JMSTYPE_UNIFIED:
            return new ConnectionFactoryWrapper(this, cm, null);
         case JMSTYPE_QUEUE:
            return new QueueConnectionFactoryWrapper(this, cm, null);
         case JMSTYPE_TOPIC:
            return new TopicConnectionFactoryWrapper(this, cm, null);
         case JMSTYPE_XAUNIFIED:
            return new XAConnectionFactoryWrapper(this, cm, null);
         case JMSTYPE_XAQUEUE:
            return new XAQueueConnectionFactoryWrapper(this, cm, null);
         case JMSTYPE_XATOPIC:
            return new XATopicConnectionFactoryWrapper(this, cm, null);
      }
      
      return null;
   }

   /**
    * Create ManagedConnection.
    *
    * <p>
    * Since the createConnectionFactory() method does not create a physical connection to
    * the data source, hence this method has to create the actual physical connection.
    *
    * @param sub client's subject
    * @param cxreqinfo the connection request info
    * @return ManagedConnection an managed connection
    * @exception ResourceException if there is a problem creating the managed connection
    */
   public synchronized ManagedConnection createManagedConnection
      (Subject sub, ConnectionRequestInfo cxreqinfo)
      throws ResourceException {

      String func = "createManagedConnection() ";
      debug(func+"enter, Subject: "+sub+", Info: "+cxreqinfo);

      if (cxreqinfo != null && !(cxreqinfo instanceof ConnectionRequestInfoImpl)) {
         RAUtils.toResourceException ("Invalid ConnectionRequestInfo");
      }

      String user = null;
      String pwd = null;
      // Credentials are derived from the subject or the request info. If none are found, user and
      // pwd stay null and the no-argument create methods are used.
      PasswordCredential pc =
         RAUtils.getPasswordCredential (this, sub, cxreqinfo);
      if (pc != null) {
         user = pc.getUserName();
         pwd = new String (pc.getPassword());
      }

      JMStype conntype = null;

      if (cxreqinfo != null) {
         ConnectionRequestInfoImpl ourinfo = (ConnectionRequestInfoImpl)cxreqinfo;
         conntype = ourinfo.getConnectionType();
      }
      else {
         // Without request info, fall back to the factory's own type.
         debug(func+"requestinfo null, RECOVERY??");
         conntype = new JMStype (getType());
      }

      debug("Factory type: "+super.toString()+
	    ", Connection type: "+conntype.toString());
      Connection con = null;
      try {
         // Each case pair covers the plain and XA code of one kind. The factory used depends on
         // isXA of this factory, not on the requested code. Unknown codes leave con null.
         switch (conntype.getType()) {
            case JMSTYPE_UNIFIED:
            case JMSTYPE_XAUNIFIED:
               // The no-argument create is used only when both user and pwd are null. Otherwise
               // both are passed, even if one of them is null.
               if (isXA()) {
                  // XA connection being created.
                  if (user == null && pwd == null) {
                     con = getXAConnectionFactory().createXAConnection();
                  }
                  else {
                     con = getXAConnectionFactory().createXAConnection(user, pwd);
                  }
                  // The client ID is applied immediately after creation, before the connection is
                  // handed out.
                  checkClientID(con);
                  debug("created XA connection");
               }
               else {
                  if (user == null && pwd == null) {
                     con = getConnectionFactory().createConnection();
                  }
                  else {
                     con = getConnectionFactory().createConnection(user, pwd);
                  }
                  checkClientID(con);
               }
               break;
            case JMSTYPE_QUEUE:
            case JMSTYPE_XAQUEUE:
               // The casts require the looked-up factory to implement the queue-specific interface
               // as well as the XA or plain one.
               if (isXA()) {
                  // XA Queue connection being created.
                  if (user == null && pwd == null) {
                     con = ((XAQueueConnectionFactory)getXAConnectionFactory
                            ()).createXAQueueConnection();
                  }
                  else {
                     con = ((XAQueueConnectionFactory)getXAConnectionFactory
                            ()).createXAQueueConnection(user, pwd);
                  }
                  checkClientID(con);
                  debug("created XA connection");
               }
               else {
                  if (user == null && pwd == null) {
                     con =
                        ((QueueConnectionFactory)getConnectionFactory())
                                  .createQueueConnection();
                  }
                  else {
                     con = ((QueueConnectionFactory)getConnectionFactory())
                                 .createQueueConnection(user, pwd);
                  }
                  checkClientID(con);
               }
               break;
            case JMSTYPE_TOPIC:
            case JMSTYPE_XATOPIC:
               if (isXA()) {
                  // XA topic connection being created.
                  if (user == null && pwd == null) {
                     con = ((XATopicConnectionFactory)getXAConnectionFactory
                            ()).createXATopicConnection();
                  }
                  else {
                     con = ((XATopicConnectionFactory)getXAConnectionFactory
                            ()).createXATopicConnection(user, pwd);
                  }
                  checkClientID(con);
               }
               else {
                  if (user == null && pwd == null) {
                     con = ((TopicConnectionFactory)getConnectionFactory())
                        .createTopicConnection();
                  }
                  else {
                     con = ((TopicConnectionFactory)getConnectionFactory())
                           .createTopicConnection(user, pwd);
                  }
                  checkClientID(con);
               }
               break;
            default:
               break;
         }
      } catch (JMSException je) {
	 // A connection created before the failure, for example in checkClientID, is closed first.
	 if (con != null) try { con.close(); } catch (JMSException cex) {}
	 RAUtils.toResourceException ("Cannot create JMS connection: ",
				      je);
      }
      
      // 0x10 marks the connection type as XA.
      JMStype actual_contype =
      (isXA () ? new JMStype (conntype.getType() | JMSTYPE_XA) :
       new JMStype (conntype.getType()));
      // The recorded type follows this factory's XA setting. For example, a requested type 2 on an
      // XA factory is recorded as 18. The managed connection keeps pc, which
      // matchManagedConnections later compares against.
      return new ManagedConnectionImpl (this, con, pc,
					cxreqinfo,
					actual_contype);
   }

   /**
    * Equality is by factory ID, which each constructed instance takes from a static counter. A
    * deserialized copy keeps its ID and so equals the original.
    */
   public boolean equals (Object mcf) {
      if (mcf instanceof CommonManagedConnectionFactoryImpl) {
	 int otherfactid =
	    ((CommonManagedConnectionFactoryImpl)mcf).getFactoryID();
	 return getFactoryID() == otherfactid;
      }
      return false;
   }

   /**
    * The hash is taken from the ID's decimal string, consistent with equals. For example, ID 7
    * hashes as "7".hashCode().
    */
   public int hashCode() {
      return (""+getFactoryID()).hashCode();
   }

   /**
    * Finds a managed connection in the given set that was created by this
    * factory and whose password credential equals the one derived from the
    * subject and request info.
    *
    * @param set Set of ManagedConnection objects available to be matched against.
    * @param sub The client's subject
    * @param cxreqinfo the connection request
    * @return ManagedConnection a managed connection or null
    */
   public synchronized ManagedConnection matchManagedConnections
      (Set set,
       Subject sub,
       ConnectionRequestInfo cxreqinfo)
      throws ResourceException {
      // A null set yields null. Entries of other classes or from other factories are skipped, and
      // the first one whose password credential is equal is returned.
      debug("matchManagedConnections() enter, set size: "+(set != null?set.size():0));
      if (set == null) {
         return null;
      }
      for (Iterator it = set.iterator(); it.hasNext(); ) {
	 Object obj = it.next();
	 if (obj instanceof ManagedConnectionImpl) {
	    ManagedConnectionImpl mc = (ManagedConnectionImpl)obj;
	    ManagedConnectionFactory mcf = mc.getManagedConnectionFactory();
	    if (mcf.equals (this)) {
	       debug ("matchManagedConnections: "+
		      "MCF matched, check credentials");
	       // The credential is derived again for each candidate from the same subject and request
	       // info.
	       PasswordCredential pc =
		  RAUtils.getPasswordCredential (this, sub, cxreqinfo);
	       if (RAUtils.isEqual (pc, mc.getPasswordCredential())) {
		  debug("matchManagedConnections: MATCHED mc="+mc);
		  return mc;
	       }
	    }
	 }
      }
      debug("matchManagedConnections: No match found ");
      return null;
   }

   /**
    * Returns the PrintWriter.
    * @return PrintWriter for logging operation
    */
   public synchronized PrintWriter getLogWriter() throws ResourceException {
      return m_logWriter;
   }

   /**
    * Sets the PrintWriter.
    *
    * @param writer The writer for logging
    */
   public synchronized void setLogWriter (PrintWriter writer)
      throws ResourceException {
      m_logWriter = writer;
   }

   /**
    * Sets the JNDI location for the JMS connection factory.
    * Only one of className and jndiLocation may be set.
    */
   public synchronized void setJndiLocation (String location)
      throws IllegalArgumentException {
      debug("setJndiLocation, loc: "+location);
      // className and jndiLocation exclude each other: this throws once className is non-null.
      // Setting jndiLocation again is allowed.
      if (m_className != null) {
         throw new IllegalArgumentException
            ("Only one of 'className' and 'jndiLocation' can be set");
      }
      // The location is stored as it is.
      m_jndiLocation = location;
   }

   public synchronized String getJndiLocation() { return m_jndiLocation; }

   /**
    * Returns the JMS resource adapter associated with this
    * managed connection factory.
    */
   public synchronized ResourceAdapter getResourceAdapter() {
      debug("getResourceAdapter");
      return m_resourceAdapter;
   }

   public synchronized void setResourceAdapter
      (ResourceAdapter resourceAdapter)
      throws ResourceException {
      debug("setResourceAdapter");
      // The cast throws ClassCastException for any adapter that is not a JMSResourceAdapter.
      m_resourceAdapter = (JMSResourceAdapter)resourceAdapter;
   }

   public synchronized void setClassName (String name)
      throws IllegalArgumentException {
      // This throws once jndiLocation is non-null. Setting className again is allowed.
      if (m_jndiLocation != null) {
         throw new IllegalArgumentException
            ("Only one of 'className' and 'jndiLocation' can be set");
      }      
      m_className = name;
   }

   public synchronized String getClassName() {
      return m_className;
   }
   
   public synchronized void setClientId (String id)
      throws IllegalArgumentException {
      debug("setClientId, id:"+id);
      m_clientID = id;
   }

   public synchronized String getClientId() { return m_clientID; }

   public String toString() {
      return "ManagedConnectionFactory ["+super.toString()+"]";
   }
   
   //////////////////// Internal methods ////////////////////
   synchronized Connection getJMSConnection
      (ConnectionManager cm,
       ConnectionRequestInfo info) throws JMSException {
      // The SecurityException catch must come first because it extends ResourceException. When the
      // linked exception is already the matching JMS type it is rethrown as is. Otherwise a new
      // one is built with the resource exception linked.
      Connection con = null;
      try {
	 con = (Connection)
	    cm.allocateConnection (this, info);
	 return con;
      } catch (javax.resource.spi.SecurityException se) {
	 JMSSecurityException jse = null;
	 Exception e = se.getLinkedException();
	 if (e != null && e instanceof JMSSecurityException) {
	    jse = (JMSSecurityException)e;
	 } else {
	    jse = new JMSSecurityException (se.getMessage());
	    jse.setLinkedException (se);
	 }
	 throw jse;
      } catch (ResourceException re) {
	 JMSException je = null;
	 Exception e = re.getLinkedException();
	 if (e != null && e instanceof JMSException) {
	    je = (JMSException)e;
	 } else {
	    je = new JMSException (re.getMessage());
	    je.setLinkedException (re);
	 }
	 throw je;
      }
   }

   void debug(String prefix, String msg) {
      // Logging stops once the writer is set to null.
      if (m_logWriter != null) {
	 m_logWriter.println (prefix+msg);
      }
   }

   /**
    * Both accessors return the same object, looked up on first use. The cast fails if that object
    * lacks the requested interface.
    */
   protected ConnectionFactory getConnectionFactory()
      throws ResourceException {
      return (ConnectionFactory)getFactory();
   }

   protected XAConnectionFactory getXAConnectionFactory()
      throws ResourceException {
      return (XAConnectionFactory)getFactory();
   }

   //////////////////// Private methods ////////////////////
   private void debug(String msg) {
      debug("CommonManagedCFImpl("+super.toString()+","+
	    getFactoryID()+")::", msg);
   }

   private void checkClientID(Connection con)
      throws JMSException {
      // A client ID is set only when one is configured; null leaves the provider's default.
      if (getClientId() != null) {
	 con.setClientID (getClientId());
      }
   }

   private synchronized Object getFactory ()
      throws ResourceException {
      if (m_factory == null) {
	 localCreateFactory();
      }
      return m_factory;
   }
   
   /**
    * Lookup the JMS factory from the JNDI location, using the resource
    * provider of the resource adapter, and check that it matches the
    * factory type.
    */
   private synchronized void localCreateFactory()
      throws ResourceException {
      if (m_factory == null) {
	 Object factory = null;
	 // With className, the factory is an instance of that class. The lookup uses the provider name
	 // from the resource adapter, so setResourceAdapter must be called before the first connection
	 // is requested.
	 if (m_className != null) {
	    try {
	       factory = Class.forName(m_className).newInstance();
	    } catch (Exception ex) {
	       RAUtils.toResourceException("Cannot instantiate JMS factory class "+m_className, ex);
	    }
	 }
	 else if (m_jndiLocation != null) {
	    factory = RAUtils.lookupUsingResourceProvider
	       ("getFactory", m_resourceAdapter.getResourceProviderName(),
		m_jndiLocation);
	 }

	 // The factory kind is checked against this object's type before use. A mismatch throws, no
	 // connection is created and m_factory stays unset, so the next call is checked again.
	 if ((isXA() && !(factory instanceof XAConnectionFactory))) {
	    throw new ResourceException
	       ("jndiLocation does not point to a XAConnectionFactory, "+
		"please Check");
	 }
	 if ((isQueue() && !(factory instanceof QueueConnectionFactory))) {
	    throw new ResourceException
	       ("jndiLocation does not point to a QueueConnectionFactory, "+
		"please Check");
	 }
	 if ((isTopic() && !(factory instanceof TopicConnectionFactory))) {
	    throw new ResourceException
	       ("jndiLocation does not point to a TopicConnectionFactory, "+
		"please Check");
	 }
	 m_factory = factory;
      }
   }

   private int getFactoryID() { return m_factoryID; }

   //////////////////// Private data ////////////////////
   private Object m_factory = null;
   private JMSResourceAdapter m_resourceAdapter = null;
   private PrintWriter m_logWriter = null;
   private String m_className = null;
   private String m_jndiLocation = null;
   private String m_clientID = null;
   /**
    * IDs count up from 0 in construction order, and equals and hashCode depend on them.
    */
   private final int m_factoryID = m_factoryCounter++;
   private static int m_factoryCounter = 0;
}
