/*
 * Checks the managed connection's side of the contract with the server. It checks the events sent
 * to a listener, that only one handle is open at a time, and that cleanup and destroy each do
 * their own work. It also checks that closed JMS objects, or a session used in the wrong messaging
 * domain, raise javax.jms.IllegalStateException.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;

import org.apache.activemq.ActiveMQConnection;
import org.junit.Test;

public class ServerContractTest extends JmsTestSupport
{
  @Test
  public void handlesEventsCleanupAndDestroy() throws Exception
  {
    Server server = new Server();
    CommonManagedConnectionFactoryImpl f = mcf(new ManagedQueueConnectionFactoryImpl(), "CF");
    final ManagedConnectionImpl mc = (ManagedConnectionImpl)f.createManagedConnection(null, null);
    mc.addConnectionEventListener(server);

    ConnectionWrapper h1 = (ConnectionWrapper)mc.getConnection(null, null);
    // A second handle is refused while h1 is still open.
    expect(ResourceException.class, () -> mc.getConnection(null, null));
    h1.close();
    // Closing a handle is reported to the listener as the first event.
    assertEquals(new Integer(ConnectionEvent.CONNECTION_CLOSED), server.events.get(0));

    ConnectionWrapper h2 = (ConnectionWrapper)mc.getConnection(null, null);
    // A provider error delivered through the handle's exception listener becomes the second event,
    // CONNECTION_ERROR_OCCURRED.
    h2.getExceptionListener().onException(new JMSException("provider failed"));
    assertEquals(new Integer(ConnectionEvent.CONNECTION_ERROR_OCCURRED), server.events.get(1));
    mc.getLocalTransaction().begin();
    // Cleanup must both close the outstanding handle h2 and end the local transaction begun just
    // before.
    mc.cleanup();
    assertTrue(h2.isClosed());
    assertFalse(mc.isInTransaction());

    // A handle is left open on purpose, so that destroy must close the underlying ActiveMQ
    // connection on its own.
    mc.getConnection(null, null);
    mc.destroy();
    assertTrue(((ActiveMQConnection)mc.getJMSConnection()).isClosed());
  }

  @Test
  public void closedObjectsAndTheWrongDomainAreRefused() throws Exception
  {
    final QueueConnection con = ((QueueConnectionFactory)mcf(new ManagedQueueConnectionFactoryImpl(), "CF")
      .createConnectionFactory(new Server())).createQueueConnection();
    final QueueSession s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    final MessageProducer p = s.createSender(queue("Q1"));
    s.close();
    // The producer is refused once its session is closed, even though the producer itself was
    // never closed.
    expect(javax.jms.IllegalStateException.class, () -> p.send(null));
    expect(javax.jms.IllegalStateException.class, () -> s.createTextMessage());
    con.close();
    expect(javax.jms.IllegalStateException.class, () -> con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE));

    final TopicSession ts = ((TopicConnectionFactory)mcf(new ManagedTopicConnectionFactoryImpl(), "CF")
      .createConnectionFactory()).createTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    // The topic session can be cast to QueueSession, but creating a receiver is refused with a
    // domain-mismatch message.
    Throwable t = expect(javax.jms.IllegalStateException.class, () -> ((QueueSession)ts).createReceiver(queue("Q1")));
    assertTrue(t.getMessage(), t.getMessage().contains("JMS Domain mismatch"));
  }
}
