package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for topic connections.
 */
public final class ManagedTopicConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedTopicConnectionFactoryImpl() {
      super(JMSTYPE_TOPIC);
   }
}
