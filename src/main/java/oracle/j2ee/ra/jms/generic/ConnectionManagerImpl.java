package oracle.j2ee.ra.jms.generic;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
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
      return mcf.createManagedConnection (null, in).getConnection (null, in);
   }
}
