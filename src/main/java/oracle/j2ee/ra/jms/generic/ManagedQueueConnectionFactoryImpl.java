package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for queue connections.
 */
public final class ManagedQueueConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedQueueConnectionFactoryImpl() {
      super(JMSTYPE_QUEUE);
   }
}
