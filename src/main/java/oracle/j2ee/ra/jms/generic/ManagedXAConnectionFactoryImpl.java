package oracle.j2ee.ra.jms.generic;

/**
 * Managed connection factory for XA connections of every kind.
 */
public final class ManagedXAConnectionFactoryImpl extends CommonManagedConnectionFactoryImpl {
   public ManagedXAConnectionFactoryImpl() {
      super(JMSTYPE_XAUNIFIED);
   }
}
