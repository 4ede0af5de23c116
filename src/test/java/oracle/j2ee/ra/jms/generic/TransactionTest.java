/*
 * Runs sends against the provider under three kinds of transaction and checks when messages become
 * visible there. A transacted session's commit, rollback and close drive local transactions, each
 * reported to the server as an event in order. An XAResource taken from the managed connection
 * drives two-phase commit and rollback. A LazyServer enlists the connection only on the first
 * send. The test also checks that local and XA transactions exclude each other, and that a non-XA
 * connection offers no XAResource.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TransactionInProgressException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XAQueueSession;
import javax.resource.NotSupportedException;
import javax.resource.spi.ConnectionEvent;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.junit.Test;

import appserver.XidImpl;

public class TransactionTest extends JmsTestSupport
{
  @Test
  public void localTransactionCommitsRollsBackAndRollsBackOnClose() throws Exception
  {
    Server server = new Server();
    QueueConnectionFactory qcf = (QueueConnectionFactory)mcf(new ManagedQueueConnectionFactoryImpl(), "CF").createConnectionFactory(server);
    QueueSession s = qcf.createQueueConnection().createQueueSession(true, Session.SESSION_TRANSACTED);
    QueueSender sender = s.createSender(queue("Q1"));

    sender.send(s.createTextMessage("committed"));
    // The first send inside a transacted session begins a local transaction on the managed
    // connection.
    assertTrue(server.mc().isInLocalTransaction());
    // Until commit the message is not visible to a plain consumer at the provider.
    assertNull(providerReceive("q1", 0));
    s.commit();
    assertFalse(server.mc().isInLocalTransaction());
    assertEquals("committed", ((TextMessage)providerReceive("q1", 5000)).getText());

    sender.send(s.createTextMessage("rolled back"));
    s.rollback();
    // This send is never committed. Closing the session rolls it back, so neither of the last two
    // messages arrives.
    sender.send(s.createTextMessage("closed"));
    s.close();
    assertNull(providerReceive("q1", 500));
    // Commit, explicit rollback and rollback on close give three events, in that order.
    assertEquals(new Integer(ConnectionEvent.LOCAL_TRANSACTION_COMMITTED), server.events.get(0));
    assertEquals(new Integer(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), server.events.get(1));
    assertEquals(new Integer(ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK), server.events.get(2));
  }

  @Test
  public void xaResourceCommitsAndRollsBackASend() throws Exception
  {
    Server server = new Server();
    XAQueueConnectionFactory f = (XAQueueConnectionFactory)mcf(new ManagedXAQueueConnectionFactoryImpl(), "XACF").createConnectionFactory(server);
    XAQueueConnection con = f.createXAQueueConnection();
    final XAQueueSession s = con.createXAQueueSession();
    QueueSender sender = s.getQueueSession().createSender(queue("Q1"));
    XAResource xa = server.mc().getXAResource();

    XidImpl xid = new XidImpl();
    xa.start(xid, XAResource.TMNOFLAGS);
    sender.send(s.createTextMessage("xa"));
    xa.end(xid, XAResource.TMSUCCESS);
    assertNull(providerReceive("q1", 0));
    // With prepare returning XA_OK, the commit with onePhase false completes the second phase.
    assertEquals(XAResource.XA_OK, xa.prepare(xid));
    xa.commit(xid, false);
    assertEquals("xa", ((TextMessage)providerReceive("q1", 5000)).getText());

    xid = new XidImpl();
    xa.start(xid, XAResource.TMNOFLAGS);
    sender.send(s.createTextMessage("xa rolled back"));
    xa.end(xid, XAResource.TMSUCCESS);
    xa.rollback(xid);
    assertNull(providerReceive("q1", 500));

    // An XA session refuses its own commit and rollback, here even with no branch active.
    expect(TransactionInProgressException.class, () -> s.commit());
    expect(TransactionInProgressException.class, () -> s.rollback());
    // Once a local transaction is open on the managed connection, starting an XA branch is a
    // protocol error, XAER_PROTO.
    server.mc().getLocalTransaction().begin();
    XAException xe = (XAException)expect(XAException.class, () -> xa.start(new XidImpl(), XAResource.TMNOFLAGS));
    assertEquals(XAException.XAER_PROTO, xe.errorCode);
    con.close();

    ((QueueConnectionFactory)mcf(new ManagedQueueConnectionFactoryImpl(), "CF").createConnectionFactory(server)).createQueueConnection();
    // server.mc() is now expected to be the managed connection made through the non-XA factory
    // just above, which has no XAResource to give.
    expect(NotSupportedException.class, () -> server.mc().getXAResource());
  }

  @Test
  public void lazyEnlistableServerIsAskedOnTheFirstSend() throws Exception
  {
    LazyServer server = new LazyServer();
    XAQueueConnectionFactory f = (XAQueueConnectionFactory)mcf(new ManagedXAQueueConnectionFactoryImpl(), "XACF").createConnectionFactory(server);
    XAQueueSession s = f.createXAQueueConnection().createXAQueueSession();
    QueueSender sender = s.getQueueSession().createSender(queue("Q1"));
    // No transaction id exists before the first send, because enlistment is lazy.
    assertNull(server.xid);
    sender.send(s.createTextMessage("lazy"));
    assertNotNull(server.xid);
    assertTrue(server.mc().isInGlobalTransaction());
    XAResource xa = server.mc().getXAResource();
    // The test ends the branch the server started and commits it in one phase, since the branch
    // was never prepared.
    xa.end(server.xid, XAResource.TMSUCCESS);
    xa.commit(server.xid, true);
    assertEquals("lazy", ((TextMessage)providerReceive("q1", 5000)).getText());
  }
}
