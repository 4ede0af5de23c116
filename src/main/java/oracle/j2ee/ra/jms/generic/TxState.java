package oracle.j2ee.ra.jms.generic;

/**
 * Read-only view of local, global and application-started transaction state.
 */
public interface TxState
{
	boolean	isInLocalTransaction();
	boolean	isInGlobalTransaction();
	boolean	isInTransaction();
	boolean	isInAppLocalTransaction();
}
