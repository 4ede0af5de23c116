/*
 * Sets up, once per test class, an embedded non-persistent ActiveMQ broker reached over the vm
 * transport, a naming context holding the factories and destinations the adapter looks up, and
 * helpers the tests share. startBroker must run before anything resolves a name, since it assigns
 * ThreadState.ctx; the open s_provider connection keeps the vm broker alive between tests. Server
 * and LazyServer play the part of an application server's connection manager, recording each
 * managed connection and event.
 */
package oracle.j2ee.ra.jms.generic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQXAConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.jndi.ReadOnlyContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import appserver.XidImpl;
import com.evermind.server.ThreadState;

/**
 * The embedded broker, the server's naming (ThreadState.ctx) and a connection manager that plays
 * the server's part, shared by the tests.
 */
public abstract class JmsTestSupport
{
  /**
   * The vm transport creates the broker on first connection; with persistence off, messages and
   * durable subscriptions live only while it runs.
   */
  static final String URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";
  static final String RP = "RP";

  static ActiveMQConnectionFactory s_cf;
  static Connection s_provider;     // keeps the vm:// broker up, and reads queues past the adapter

  @BeforeClass
  public static void startBroker() throws Exception
  {
    s_cf = new ActiveMQConnectionFactory(URL);
    s_provider = s_cf.createConnection();
    s_provider.start();
    Map b = new HashMap();
    // The tests name these by their last part together with provider RP, as in mcf(f, "CF") and
    // queue("Q1").
    b.put("java:comp/resource/RP/CF", s_cf);
    b.put("java:comp/resource/RP/XACF", new ActiveMQXAConnectionFactory(URL));
    b.put("java:comp/resource/RP/Q1", new ActiveMQQueue("q1"));
    b.put("java:comp/resource/RP/T1", new ActiveMQTopic("t1"));
    // create=false makes this factory connect only to an already running broker named secure,
    // which OutboundTest starts for its credentials test.
    b.put("java:comp/resource/RP/SECURE", new ActiveMQConnectionFactory("vm://secure?create=false"));
    // Plain names for the activation specs: redelivery at once and one message prefetched a worker.
    b.put("InCF", inbound(new ActiveMQConnectionFactory(URL)));
    b.put("InXACF", inbound(new ActiveMQXAConnectionFactory(URL)));
    String[] queues = { "in.job", "in.retry", "in.xa", "in.grow" };
    // Activation specs name destinations directly, so each inbound queue and topic is bound under
    // its own name.
    for (int i = 0; i < queues.length; i++) b.put(queues[i], new ActiveMQQueue(queues[i]));
    b.put("in.topic", new ActiveMQTopic("in.topic"));
    ThreadState.ctx = new ReadOnlyContext(null, b);
  }

  @AfterClass
  public static void stopBroker() throws Exception
  {
    s_provider.close();
  }

  private static ActiveMQConnectionFactory inbound(ActiveMQConnectionFactory f)
  {
    // A negative maximum means no redelivery limit, so the retry test's eleven failures never
    // exhaust it; the zero delays keep those retries quick.
    f.getRedeliveryPolicy().setInitialRedeliveryDelay(0);
    f.getRedeliveryPolicy().setRedeliveryDelay(0);
    f.getRedeliveryPolicy().setMaximumRedeliveries(-1);
    f.getPrefetchPolicy().setQueuePrefetch(1);
    return f;
  }

  static CommonManagedConnectionFactoryImpl mcf(CommonManagedConnectionFactoryImpl f, String jndi)
    throws ResourceException
  {
    // Each call makes its own adapter carrying provider RP and ties it to the factory along with
    // the JNDI name.
    JMSResourceAdapter ra = new JMSResourceAdapter();
    ra.setResourceProviderName(RP);
    f.setResourceAdapter(ra);
    f.setJndiLocation(jndi);
    return f;
  }

  static AdminObjectQueueImpl queue(String jndiName)
  {
    AdminObjectQueueImpl q = new AdminObjectQueueImpl();
    q.setResourceProviderName(RP);
    q.setJndiName(jndiName);
    return q;
  }

  static AdminObjectTopicImpl topic(String jndiName)
  {
    AdminObjectTopicImpl t = new AdminObjectTopicImpl();
    t.setResourceProviderName(RP);
    t.setJndiName(jndiName);
    return t;
  }

  /** Receives from a queue straight from the provider, past the adapter. */
  static Message providerReceive(String queue, long timeout) throws Exception
  {
    Session s = s_provider.createSession(false, Session.AUTO_ACKNOWLEDGE);
    try {
      MessageConsumer c = s.createConsumer(new ActiveMQQueue(queue));
      // A timeout of 0 must go to receiveNoWait, since receive(0) in JMS waits without end; null
      // means nothing arrived.
      return timeout == 0 ? c.receiveNoWait() : c.receive(timeout);
    }
    finally {
      // Closing the session in finally also closes the consumer; a message it received under auto
      // acknowledge counts as consumed.
      s.close();
    }
  }

  interface Op { void run() throws Exception; }

  /** Runs op, which must throw an exception of class c (or a subclass); returns it. */
  static Throwable expect(Class c, Op op)
  {
    try {
      op.run();
    }
    catch (Throwable t) {
      // Any other Throwable, assertion failures included, becomes an AssertionError carrying it as
      // cause.
      if (c.isInstance(t)) return t;
      throw new AssertionError("expected " + c.getName() + ", got " + t, t);
    }
    throw new AssertionError("expected " + c.getName() + ", nothing thrown");
  }

  /**
   * The server's connection manager: it makes each managed connection, listens to its events and
   * hands out its handle.
   */
  static class Server implements ConnectionManager, ConnectionEventListener
  {
    /**
     * Managed connections in creation order; mc() returns the newest, and throws if none was
     * allocated.
     */
    final List mcs = new ArrayList();
    final List events = new ArrayList();

    public Object allocateConnection(ManagedConnectionFactory f, ConnectionRequestInfo info)
      throws ResourceException
    {
      ManagedConnection mc = f.createManagedConnection(null, info);
      mc.addConnectionEventListener(this);
      mcs.add(mc);
      // The listener is registered before the handle is returned, so events from the handle's
      // first use are recorded.
      return mc.getConnection(null, info);
    }

    ManagedConnectionImpl mc() { return (ManagedConnectionImpl)mcs.get(mcs.size() - 1); }

    public void connectionClosed(ConnectionEvent e) { events.add(new Integer(e.getId())); }
    public void localTransactionStarted(ConnectionEvent e) { events.add(new Integer(e.getId())); }
    public void localTransactionCommitted(ConnectionEvent e) { events.add(new Integer(e.getId())); }
    public void localTransactionRolledback(ConnectionEvent e) { events.add(new Integer(e.getId())); }
    public void connectionErrorOccurred(ConnectionEvent e) { events.add(new Integer(e.getId())); }
  }

  /** A server that enlists lazily: it starts a global transaction when asked. */
  static class LazyServer extends Server implements LazyEnlistableConnectionManager
  {
    XidImpl xid;

    public void lazyEnlist(ManagedConnection mc) throws ResourceException
    {
      // A new Xid on every enlist; the field keeps the latest so a test can end or commit the
      // branch it started.
      xid = new XidImpl();
      try {
        mc.getXAResource().start(xid, XAResource.TMNOFLAGS);
      }
      catch (Exception ex) {
        throw new ResourceException("lazyEnlist", ex);
      }
    }
  }
}
