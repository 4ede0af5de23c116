/*
 * Wraps one JMS Connection, and one session created on it when first needed, as the container's
 * ManagedConnection. getConnection hands out at most one ConnectionWrapper handle at a time, and
 * container listeners are reached through a JMSConnectionEventListener. The same
 * TransactionWrapper serves as both the LocalTransaction and the XAResource, and the
 * transaction-state queries delegate to it. removeConnectionHandle drops a handle and emits
 * CONNECTION_CLOSED. cleanup() closes the remaining handles and drops the transaction wrapper, but
 * keeps the JMS connection open for reuse until destroy() closes it.
 */
package oracle.j2ee.ra.jms.generic;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/** 
    This is the managed connection implementation wrapping a JMS connection
    and the JMS session created on it.
*/
public final class ManagedConnectionImpl extends raObject implements ManagedConnection, TxState
{
  ///////////////////////////////////////////
  // TxState methods
  ///////////////////////////////////////////
  public boolean isInLocalTransaction()
  { 
    return getTxWrapper().isInLocalTransaction();
  }

  public boolean isInGlobalTransaction()
  {
    return getTxWrapper().isInGlobalTransaction();
  }

  public boolean isInTransaction()
  {
    return getTxWrapper().isInTransaction();
  }

  public boolean isInAppLocalTransaction()
  {
    return getTxWrapper().isInAppLocalTransaction();
  }

  //////////////////////////////////////////
  // Protected
  //////////////////////////////////////////
  protected void enlist() throws ResourceException
  {
    // We are already enlisted?
    if (isInTransaction()) return;

    // We weren't previously enlisted, and if we are XA?
    if (isXA() && m_isLazyEnlistable) {
      ((LazyEnlistableConnectionManager)m_reqinfo.getConnectionManager()).lazyEnlist(this);
    }

    // If we are still not in a global transaction, begin a local transaction.
    if (!isInGlobalTransaction()) {
        // Reached only when not already in a transaction and, after any lazy enlistment by the
        // connection manager, still outside a global one; the wrapper then starts an
        // application-level local transaction.
        getTxWrapper().appTxnBegin();
    }
  } 

  protected Session getJMSSession(JMStype sesstype, boolean transacted, int ackmode) throws JMSException
  {
      // For an XA connection this returns the plain session unwrapped from the cached XA session
      // rather than the XA session itself.
      return getJMSSession(sesstype, false, transacted, ackmode);
  }

  protected Session getJMSXASession() throws JMSException
  {
      // Passing this as the requested type makes the unified-versus-queue/topic choice follow the
      // connection's own flags; needxa true returns the XA session itself, and the transacted flag
      // and ack mode are not used on the XA path.
      return getJMSSession(this, true, false, 0);
  }

  protected void closeJMSSession() throws JMSException
  {
      debug("closeJMSSession ENTER");
      if (m_session == null) throw new JMSException("closeJMSSession, sesssion is null; already closed?");
      try {
        m_session.close();
      }
      finally {
        // The field is cleared in finally, so even when close throws, the next getJMSSession
        // builds a new session instead of returning the failed one.
        m_session = null;
        debug("closeJMSSession EXIT");
      }
  }

  ManagedConnectionFactory getManagedConnectionFactory()
  {
      return m_mcf;
  }

  protected void sendEvent(int eventtype, Exception ex, ConnectionWrapper conhandle)
    throws ResourceException
  { 
    // If this is a transaction event, commit or rollback all internal txns
    if (eventtype == ConnectionEvent.LOCAL_TRANSACTION_COMMITTED) {
      // The wrapper commits or rolls back before any listener is told of the event.
      getTxWrapper().commit();
    }
    else if (eventtype == ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK) {
      getTxWrapper().rollback();
    }

    // Without an explicit handle the event carries the current handle, which is null when no
    // handle is open.
    m_connectionListener.sendEvent(eventtype, ex, (conhandle != null ? conhandle : getCurrentHandle()));
  }

  protected PasswordCredential getPasswordCredential() 
  {
      return m_passwordCredential;
  }

  void debug(String prefix, String msg)
  {
    // Falls back to standard output; the constructor's first debug line always goes there because
    // m_logWriter is not yet set.
    if (m_logWriter != null) 
      m_logWriter.println(prefix+msg);
    else System.out.println(prefix+msg);
  }

  //////////////////////////////////////////
  // CTOR
  //////////////////////////////////////////
  public ManagedConnectionImpl( ManagedConnectionFactory mcf, Connection con, 
         PasswordCredential pc, ConnectionRequestInfo cxreqinfo, JMStype actual_contype)
  {
    // super receives the connection's type bits; the isXA, isUnified, isQueue and isTopic checks
    // below pick casts and session kinds from them.
    super("ManagedConnection", actual_contype.getType());

    debug("ctor ");
    m_mcf = mcf;
    m_connection = con;
    m_passwordCredential = pc;
    // cxreqinfo must be null or a ConnectionRequestInfoImpl, otherwise the cast throws
    // ClassCastException.
    m_reqinfo = (ConnectionRequestInfoImpl)cxreqinfo;
    m_connectionHandles = new HashSet();
    m_connectionListener = new JMSConnectionEventListener(this);
    // Decided once: lazy enlistment applies only when request info is present and its connection
    // manager is a LazyEnlistableConnectionManager.
    m_isLazyEnlistable = (m_reqinfo != null && 
                          (m_reqinfo.getConnectionManager() instanceof LazyEnlistableConnectionManager));
    // initialize our logwriter
    try { m_logWriter = mcf.getLogWriter(); } catch (ResourceException re) { }
  }

  ///////////////////////////////////////////
  // ManagedConnection methods
  ///////////////////////////////////////////

  public synchronized void associateConnection( Object obj ) throws ResourceException
  {
      debug("associateConnection");
      // Always throws, so a handle can never be moved onto this managed connection.
      throw new ResourceException("Connection Association not supported yet :)");
  }

  /** This method is called by the container to signal to the underlying
      connection that all of the handles associated with it are no longer
      in use.
  */
  public synchronized void cleanup() throws ResourceException
  {
      debug("cleanup ENTRY, logwriter:"+getLogWriter());
      // close all of the connections
      closeConnectionHandles();

      // detach our exception listener from the JMS connection
      try {
        // Detaching stops JMS errors from turning into events once the handles are gone; a failure
        // is only logged.
        getJMSConnection().setExceptionListener(null);
      }
      catch (JMSException je) { debug("setExceptionListener(null)"+je); }
      debug("cleanup EXIT, logwriter:"+getLogWriter());
      // getTxWrapper builds a fresh wrapper on next use; the JMS connection and any cached session
      // stay open for the next client.
      m_txWrapper = null;
  }

  /** This is a notification by the container that the underlying connection should be destroyed,
      and all resources deallocated.
  */
  public synchronized void destroy( ) throws ResourceException
  {
      debug("destroy");
      // Only the JMS connection is closed, through RAUtils.doJMSOp; handles are not touched here.
      RAUtils.doJMSOp("connectionClose", new JMSOp() { public Object run() throws Exception { getJMSConnection().close(); return null; } });
  }

  /** Method called each time a client connects.  This method hands out a new
      connection handle and registers our event listener as the exception
      listener of the JMS connection.
  */
  public synchronized Object getConnection(Subject sub, ConnectionRequestInfo cxreqinfo) 
    throws ResourceException
  {
      debug("getConnection()");
      // Only this method fills the handle set, so a second call fails until the first handle is
      // removed or cleanup runs; the Subject and request info arguments are not used.
      if (!m_connectionHandles.isEmpty()) throw new ResourceException("Connection sharing not supported");
      ConnectionWrapper cw = new ConnectionWrapper(this, getJMSConnection());
      addConnectionHandle(cw);
      try {
        // Registered again on every handout because cleanup sets the exception listener to null.
        getJMSConnection().setExceptionListener(m_connectionListener);
      }
      catch (JMSException je) {debug("setExceptionListener"+je); }
      return cw;
  }

  public synchronized LocalTransaction getLocalTransaction() 
      throws ResourceException
  {
      debug("getLocalTranaction()");
      // The same wrapper object that getXAResource returns.
      return getTxWrapper();
  }

  public synchronized PrintWriter getLogWriter() throws ResourceException
  {
     debug("getLogWriter");
     return m_logWriter;
  }

  public synchronized ManagedConnectionMetaData getMetaData() 
    throws ResourceException
  {
    debug("getMetaData()");
    return null;
  }

  public synchronized XAResource getXAResource() 
    throws ResourceException
  {
      debug("getXAResource()"); 
      // A non-XA connection fails with NotSupportedException naming its factory.
      if (!isXA()) throw new NotSupportedException(
		"No XA support available for this ManagedConnection "+
		"("+getManagedConnectionFactory().toString()+")");
      return getTxWrapper();
  }

  public synchronized void addConnectionEventListener( ConnectionEventListener el )
  {
      debug("addConnectionEventListener");
      m_connectionListener.addListener(el);
  }

  public synchronized void removeConnectionEventListener( ConnectionEventListener el)
  {
      debug("removeConnectionEventListener");
      m_connectionListener.removeListener(el);
  }

  public synchronized void setLogWriter(PrintWriter p) throws ResourceException
  {
     debug("setLogWriter:"+p);
     m_logWriter = p;
  }

  //////////////////////////////////////////
  // Private
  //////////////////////////////////////////
  protected Connection getJMSConnection() 
  { 
    return m_connection; 
  }

  private String getUser()
  {
      return m_reqinfo.getUser();
  }

  private String getPassword()
  {
      return m_reqinfo.getPassword();
  }

  private void addConnectionHandle( ConnectionWrapper hdl )
  {
      m_connectionHandles.add(hdl);
      // The newest handle becomes current and is used by sendEvent when no handle is passed.
      m_currentHandle = hdl;
  }

  void removeConnectionHandle(ConnectionWrapper hdl)
  {
      m_connectionHandles.remove(hdl);
      try { 
        // The event names the removed handle even if that handle was not in the set.
        sendEvent(ConnectionEvent.CONNECTION_CLOSED, null, hdl);
      }
      catch (ResourceException rex) { debug("Exception sending connection closed event: "+rex);  }
      if (m_currentHandle == hdl) {
        // Cleared first because getCurrentHandle returns m_currentHandle whenever it is set; it
        // then picks any remaining handle, or null.
        m_currentHandle = null;
        m_currentHandle = getCurrentHandle();
      }
  }

  void closeConnectionHandles()
  {
      // A failure to close one handle is logged and the loop goes on; the set is emptied
      // afterwards either way.
      for (Iterator it = m_connectionHandles.iterator(); it.hasNext(); ) {
        ConnectionWrapper cw = (ConnectionWrapper)it.next();
        try {
          if (!cw.isClosed()) cw.close();
        }
        catch (JMSException jex) { debug("Exception closing connection handle: "+jex); }
      }

      m_connectionHandles.clear();
  }

  private void debug(String msg)
  {
      debug("ManagedConnectionImpl::", msg);
  }

  private ConnectionWrapper getCurrentHandle()
  {
      if (m_currentHandle != null) return m_currentHandle;
      Iterator it = m_connectionHandles.iterator();
      // HashSet iteration order is undefined, so with several handles any one of them may be
      // chosen.
      return (ConnectionWrapper)(it.hasNext() ? it.next() : null);
  }

  private TransactionWrapper getTxWrapper()
  {
      if (m_txWrapper == null) {
        m_txWrapper = new TransactionWrapper(this);
      }
      return m_txWrapper;
  }

  private Session getJMSSession(JMStype sesstype, boolean needxa, boolean transacted, int ackmode)
          throws JMSException
  {
      // Only the first call creates the session, so its type, transacted flag and ack mode hold
      // for later calls until closeJMSSession.
      if (m_session == null)
        m_session = localCreateSession(sesstype, needxa, transacted, ackmode);

      // Example: an XA queue connection (flags 16|2) with a non-unified requested type returns
      // getQueueSession(); with no unified, queue or topic flag this returns null.
      if (isXA() && !needxa) {
          if (isUnified() || sesstype.isUnified()) {
            return ((XASession)m_session).getSession();
          }
          else if (isQueue()) {
            return ((XAQueueSession)m_session).getQueueSession();
          }
          else if (isTopic()) {
            return ((XATopicSession)m_session).getTopicSession();
          }
          return null;
      }
      return m_session;
  }

  private Session localCreateSession(JMStype sesstype, boolean needxa, boolean transacted, int ackmode)
             throws JMSException
  {
      Session sess = null;
      Connection con = getJMSConnection();
      debug("localCreateSession, type: "+this+", Sesstype:"+sesstype);
      // Unified takes priority over queue and topic, whether set on the connection or on the
      // requested type; XA sessions ignore the transacted flag and ack mode, and with no kind flag
      // sess stays null.
      if (isXA()) {
          if (isUnified() || sesstype.isUnified()) {
              sess = ((XAConnection)con).createXASession();
          }
          else if (isQueue()) {
              sess = ((XAQueueConnection)con).createXAQueueSession();
          }
          else if (isTopic()) {
              sess = ((XATopicConnection)con).createXATopicSession();
          }
      }
      else {
          if (isUnified() || sesstype.isUnified()) {
              sess = con.createSession(transacted, ackmode);
          }
          else if (isQueue()) {
              sess = ((QueueConnection)con).createQueueSession(transacted, ackmode);
          }
          else if (isTopic()) {
              sess = ((TopicConnection)con).createTopicSession(transacted, ackmode);
          }
      }
      debug("localCreateSession: Created session: "+sess);
      return sess;
  }

  private final Connection               m_connection;
  private final ManagedConnectionFactory m_mcf;
  private final ConnectionRequestInfoImpl m_reqinfo;
  private final PasswordCredential       m_passwordCredential;
  private final boolean                  m_isLazyEnlistable;
  private final JMSConnectionEventListener m_connectionListener;
  /**
   * Holds at most one handle, because getConnection refuses to add while it is non-empty.
   */
  private HashSet                   m_connectionHandles;
  private ConnectionWrapper         m_currentHandle = null;
  /**
   * The single cached session shared by every getJMSSession call.
   */
  private Session                   m_session = null;
  private PrintWriter               m_logWriter;
  private TransactionWrapper        m_txWrapper = null;
  private static final boolean      m_txDebug = true;
}
