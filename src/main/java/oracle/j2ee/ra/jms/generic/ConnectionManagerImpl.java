package oracle.j2ee.ra.jms.generic;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Provides the basic connection management contracts.
 *
 * This class provides the connection manager implementation needed to handle
 * non-managed environment for a resource adapter. Connections are created
 * directly by the managed connection factory, without pooling.
 *
 * This class is thread safe for all methods.
 */
public final class ConnectionManagerImpl implements ConnectionManager {
   public synchronized Object allocateConnection
      (ManagedConnectionFactory mcf, ConnectionRequestInfo in) 
      throws ResourceException {
      // No subject is passed, so credentials can only come from the request info. Every call
      // creates a new managed connection, with no pooling or matching, and hands out its handle.
      // When that handle closes, the managed connection is destroyed; other events need nothing.
      final ManagedConnection mc = mcf.createManagedConnection (null, in);
      mc.addConnectionEventListener (new ConnectionEventListener () {
         public void connectionClosed (ConnectionEvent ev) {
            try {
               mc.destroy ();
            } catch (ResourceException ex) {
               // The handle is closed already; a provider that fails to close is left as it is.
            }
         }
         public void localTransactionStarted (ConnectionEvent ev) {}
         public void localTransactionCommitted (ConnectionEvent ev) {}
         public void localTransactionRolledback (ConnectionEvent ev) {}
         public void connectionErrorOccurred (ConnectionEvent ev) {}
      });
      return mc.getConnection (null, in);
   }
}
