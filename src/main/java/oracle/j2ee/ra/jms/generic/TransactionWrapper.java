/*
 * Serves as both the XA resource and the JCA local transaction for one connection, and tracks
 * which kind of transaction is active. XA calls delegate to a resource given at construction or,
 * otherwise, to the managed connection's XA session. Local begin only sets a flag. Local commit
 * and rollback call the session directly, then clear the local flags. The current Xid, set by
 * start and cleared by end or cleanup, and the two flags are what the TxState queries read, so
 * starting a global transaction is refused while a local one is marked active.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Session;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.LocalTransactionException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class TransactionWrapper
							implements XAResource, LocalTransaction, TxState
{

	/**
	 * Managed-connection mode: the XA resource and the session are looked up through mc on each
	 * use.
	 */
	protected TransactionWrapper(ManagedConnectionImpl mc)
	{
		m_mc	= mc;
		m_res	= null;
	}

	/**
	 * Direct-resource mode: there is no managed connection, so local transaction methods fail in
	 * getSession's null check.
	 */
	protected TransactionWrapper(XAResource res)
	{
		m_mc	= null;
		m_res	= res;
	}

	// ------------------------------------------------------------
	// XAResource

	public synchronized void commit(Xid xid, boolean onephase) throws XAException
	{
		debug("commit, xid =" + xid.toString() +
							", 1phase=" + onephase);

		getResource().commit(xid, onephase);
	}

	public synchronized void end(Xid xid, int flags) throws XAException
	{
		debug("end, xid =" + xid.toString() +
							", flags=" + flags);

		getResource().end(xid, flags);

		// Only end and cleanup clear the current Xid; commit, rollback and prepare leave it
		// untouched.
		m_currXid = null;	// if anyone checks isInGlobalTransaction()...

	}

	public synchronized void forget(Xid xid) throws XAException
	{
		debug("forget, xid =" + xid.toString());
		getResource().forget(xid);
	}

	public synchronized int getTransactionTimeout() throws XAException
	{
		debug("getTransactionTimeout()");
		return getResource().getTransactionTimeout();
	}

	public synchronized boolean isSameRM(XAResource res) throws XAException
	{
		debug("isSameRM, res=" + res);
		return getResource().isSameRM(res);
	}

	public synchronized int prepare(Xid xid) throws XAException
	{
		debug("prepare, xid =" + xid.toString());
		return getResource().prepare(xid);
	}

	public synchronized Xid[] recover(int flags) throws XAException
	{
		debug("recover, flags=" + flags);
		return getResource().recover(flags);
	}

	public synchronized void rollback(Xid xid) throws XAException
	{
		debug("rollback, xid =" + xid.toString());

		getResource().rollback(xid);
	}

	public synchronized boolean setTransactionTimeout(int to) throws XAException
	{
		debug("setTransactionTimeout, time=" + to);
		return getResource().setTransactionTimeout(to);
	}

	public synchronized void start(Xid xid, int flags) throws XAException
	{
		// A local transaction that is still flagged blocks a global start; the error is reported
		// as XAER_PROTO through RAUtils.toXAException.
		if (m_inLocalTx.test())
		{
			// someone is starting a global transaction,
			// while a local transaction is underway.  illegal
			RAUtils.toXAException(
					"Cannot start Global transaction while Local transaction is active",
					XAException.XAER_PROTO);
		}

		debug("start, xid =" + xid.toString() +
							", flags=" + flags +	", oldXid =" +
							(m_currXid != null
									? m_currXid.toString()
									: "null"));

		getResource().start(xid, flags);
		// Recorded only after the resource's start returns, so a failed start leaves the previous
		// Xid in place.
		m_currXid = xid;
	}

	// ------------------------------------------------------------
	// Local transactions

	public synchronized void begin() throws ResourceException
	{
		debug("LocalTransaction.begin");

		// Rejects begin while either a local flag or a current Xid is present.
		if (isInTransaction())
		{
			throw new LocalTransactionException(
					"Cannot start new local transaction while in an active transaction");
		}

		// just set a boolean, no need to have an xid,
		// in reality we just call commit or rollback on the underlying
		// session when this local txn gets completed
		m_inLocalTx.set(true);
	}

	public synchronized void commit() throws ResourceException
	{
		debug("LocalTransaction.commit ENTRY");

		// unlike xa, commit is allowed even when not in a transaction

		RAUtils.doJMSOp("JMS session commit", new JMSOp()
											{
												public Object run() throws Exception
												{
													// Runs on the managed connection's XA session. If it
													// throws, cleanupLocal is skipped and both local
													// flags stay set.
													getSession().commit();
													return null;
												}
											});

		cleanupLocal();

		debug("LocalTransaction.commit EXIT");
	}

	public synchronized void rollback() throws ResourceException
	{
		debug("LocalTransaction.rollback ENTRY");

		// unlike xa, rollback is allowed even when not in a transaction

		RAUtils.doJMSOp("JMS session rollback", new JMSOp()
											{
												public Object run() throws Exception
												{
													getSession().rollback();
													return null;
												}
											});

		cleanupLocal();

		debug("LocalTransaction.rollback EXIT");
	}

	// ------------------------------------------------------------
	// misc

	// return true if in a local txn
	public boolean isInLocalTransaction()
	{
		return m_inLocalTx.test();
	}

	// return true if in global transaction
	public boolean isInGlobalTransaction()
	{
		return (m_currXid != null);
	}

	public boolean isInTransaction()
	{
		return (isInLocalTransaction() || isInGlobalTransaction());
	}

	public boolean isInAppLocalTransaction()
	{
		return isInLocalTransaction() &&
				m_appControlledTxn.test();
	}

	protected void appTxnBegin() throws ResourceException
	{
		debug("appTxn.begin");

		// Reuses an already-begun local transaction instead of calling begin, which would throw on
		// a second begin.
		if (isInLocalTransaction() == false)
		{
			begin();
		}

		// set local-transaction-started-by-user flag
		m_appControlledTxn.set(true);
	}

	protected void cleanup()
	{
		// Clears only the global Xid; local flags are reset by cleanupLocal.
		m_currXid = null;
	}

	protected void cleanupLocal()
	{
		m_appControlledTxn.set(false);
		m_inLocalTx.set(false);
	}

	// ------------------------------------------------------------
	// private stuff

	private Session getSession() throws ResourceException
	{
		// MUST have MC .. local transactions not a valid non-contained operation
		RAUtils.assertNotNull(m_mc);

		// The session is fetched fresh from the managed connection on each call and must not be
		// null.
		Session sess = (Session) RAUtils.doJMSOp("TxWrapper.getSession()",
												new JMSOp()
												{
													public Object	run() throws Exception
													{
														return m_mc.getJMSXASession();
													}
												});

		RAUtils.assertNotNull(sess);
		return sess;
	}

	private XAResource getResource() throws XAException
	{
		// A resource supplied at construction always takes precedence over the session's.
		if (m_res != null){
			return m_res;
		}
		try{
			return ((XASession)getSession()).getXAResource();
		}
		catch(ResourceException re){
			RAUtils.toXAException("Cannot get XAResource -- Not set??",
									XAException.XAER_PROTO, re);
			return null;	// can't get here, exc thrown
		}
	}

	private void debug(String msg)
	{
		if (m_mc != null)
		{
			m_mc.debug("TransactionWrapper::", msg);
		}
		else
		{
			// Without a managed connection there is no shared debug routine, so output goes to
			// standard out.
			System.out.println("TransactionWrapper::" + msg);
		}
	}

	// variables
	private final ManagedConnectionImpl m_mc;
	private final XAResource m_res;

	private Tset	m_inLocalTx = new Tset(false);
	private Tset	m_appControlledTxn = new Tset(false);
	private Xid		m_currXid = null;

}
