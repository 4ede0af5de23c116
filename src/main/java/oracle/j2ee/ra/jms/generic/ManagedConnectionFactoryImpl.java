package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for connections of every kind (the unified JMS 1.1 API).
 */
public final class ManagedConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedConnectionFactoryImpl() {
      super(JMSTYPE_UNIFIED);
   }
}
