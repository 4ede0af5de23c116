package appserver;

import javax.transaction.xa.Xid;

/**
 * STAND-IN for a transaction id of the application server's transaction manager, which cannot be
 * had here: each new XidImpl has a global id of its own in this JVM.
 */
public class XidImpl implements Xid
{
    public XidImpl()
    {
        synchronized (XidImpl.class) {
            m_gtrid = (PREFIX + (++s_count)).getBytes();
        }
    }

    public int getFormatId()
    {
        return FORMAT_ID;
    }

    public byte[] getGlobalTransactionId()
    {
        return m_gtrid;
    }

    public byte[] getBranchQualifier()
    {
        return BRANCH;
    }

    public String toString()
    {
        return "Xid[" + new String(m_gtrid) + "]";
    }

    private static final int FORMAT_ID = 0x4A4D53;
    private static final String PREFIX = "stub-" + System.currentTimeMillis() + "-";
    private static final byte[] BRANCH = "1".getBytes();
    private static long s_count = 0;
    private final byte[] m_gtrid;
}
