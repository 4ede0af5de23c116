package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for XA topic connections.
 */
public final class ManagedXATopicConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedXATopicConnectionFactoryImpl() {
      super(JMSTYPE_XATOPIC);
   }
}
