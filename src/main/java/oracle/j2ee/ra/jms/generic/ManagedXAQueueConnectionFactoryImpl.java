package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for XA queue connections.
 */
public final class ManagedXAQueueConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedXAQueueConnectionFactoryImpl() {
      super(JMSTYPE_XAQUEUE);
   }
}
