/*
 * Exercises the outbound side of the adapter: each managed connection factory kind must yield its
 * own wrapper class, and sessions from those wrappers must send, receive, browse and publish with
 * admin-object destinations resolved through JmsTestSupport's naming. Other tests check how a
 * factory is configured (adapter required, JNDI location and class name exclusive) and that a
 * client id set on the managed factory reaches the connection and is released on close. The last
 * test checks that user credentials, given directly or in a Subject, reach a broker that checks
 * them.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.junit.Test;

public class OutboundTest extends JmsTestSupport
{
  /** A JMS factory configured by className: public, with a no-argument constructor. */
  public static class VmFactory extends ActiveMQConnectionFactory
  {
    public VmFactory() { super(URL); }
  }

  @Test
  public void eachManagedFactoryGivesItsWrapperOnceConfigured() throws Exception
  {
    // The two arrays are paired by index, so a new factory kind needs its wrapper class at the
    // same position.
    CommonManagedConnectionFactoryImpl[] mcfs = {
      new ManagedConnectionFactoryImpl(), new ManagedQueueConnectionFactoryImpl(),
      new ManagedTopicConnectionFactoryImpl(), new ManagedXAConnectionFactoryImpl(),
      new ManagedXAQueueConnectionFactoryImpl(), new ManagedXATopicConnectionFactoryImpl() };
    Class[] wrappers = {
      ConnectionFactoryWrapper.class, QueueConnectionFactoryWrapper.class,
      TopicConnectionFactoryWrapper.class, XAConnectionFactoryWrapper.class,
      XAQueueConnectionFactoryWrapper.class, XATopicConnectionFactoryWrapper.class };
    for (int i = 0; i < mcfs.length; i++) {
      // All six bind to XACF, whose ActiveMQ XA factory also implements the plain connection
      // factory interfaces.
      assertSame(wrappers[i], mcf(mcfs[i], "XACF").createConnectionFactory().getClass());
    }

    final ManagedQueueConnectionFactoryImpl bare = new ManagedQueueConnectionFactoryImpl();
    // Without an adapter creation is refused; with one but neither class name nor JNDI location it
    // is an invalid property.
    expect(javax.resource.spi.IllegalStateException.class, () -> bare.createConnectionFactory());
    bare.setResourceAdapter(new JMSResourceAdapter());
    expect(InvalidPropertyException.class, () -> bare.createConnectionFactory());
    bare.setClassName(VmFactory.class.getName());
    // Class name and JNDI location exclude each other: setting either after the other is rejected.
    expect(IllegalArgumentException.class, () -> bare.setJndiLocation("CF"));
    expect(IllegalArgumentException.class, () -> mcf(new ManagedQueueConnectionFactoryImpl(), "CF").setClassName("x"));
  }

  @Test
  public void queueSenderAndReceiverWithAdminObjectsAndReplyTo() throws Exception
  {
    QueueConnectionFactory qcf = (QueueConnectionFactory)mcf(new ManagedQueueConnectionFactoryImpl(), "CF").createConnectionFactory();
    QueueConnection con = qcf.createQueueConnection();
    con.start();
    QueueSession s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    AdminObjectQueueImpl q1 = queue("Q1");
    QueueSender sender = s.createSender(q1);
    TextMessage m = s.createTextMessage("to q1");
    // Reply-to is an admin object; on receipt it comes back as an AdminObjectQueueImpl whose queue
    // name is the provider's q1.
    m.setJMSReplyTo(q1);
    sender.send(m);

    QueueReceiver receiver = s.createReceiver(q1);
    // The receiver reports the same admin object it was created with, not the provider's queue.
    assertSame(q1, receiver.getQueue());
    Message got = receiver.receive(5000);
    assertEquals("to q1", ((TextMessage)got).getText());
    assertTrue(got.getJMSReplyTo() instanceof AdminObjectQueueImpl);
    assertEquals("q1", ((Queue)got.getJMSReplyTo()).getQueueName());
    // receiveNoWait returns null, showing the one message was consumed.
    assertNull(receiver.receiveNoWait());

    // NOPE has no binding, so resolving it fails as an invalid destination.
    expect(InvalidDestinationException.class, () -> s.createSender(queue("NOPE")));
    con.close();
  }

  @Test
  public void topicPublisherSubscribersAndConfiguredClientID() throws Exception
  {
    CommonManagedConnectionFactoryImpl f = mcf(new ManagedTopicConnectionFactoryImpl(), "CF");
    // The durable subscriber below needs a client id on the connection, which this setting
    // supplies.
    f.setClientId("outbound-client");
    TopicConnection con = ((TopicConnectionFactory)f.createConnectionFactory()).createTopicConnection();
    assertEquals("outbound-client", con.getClientID());
    con.start();
    TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    AdminObjectTopicImpl t1 = topic("T1");
    TopicSubscriber sub = s.createSubscriber(t1);
    TopicSubscriber durable = s.createDurableSubscriber(t1, "durable-sub");
    TopicPublisher pub = s.createPublisher(t1);
    pub.publish(s.createTextMessage("news"));
    assertEquals("news", ((TextMessage)sub.receive(5000)).getText());
    assertEquals("news", ((TextMessage)durable.receive(5000)).getText());
    assertSame(t1, sub.getTopic());
    // JMS requires the durable subscriber closed before unsubscribe removes its subscription.
    durable.close();
    s.unsubscribe("durable-sub");
    con.close();
  }

  @Test
  public void unifiedProducerConsumerBrowserAndTemporaryQueue() throws Exception
  {
    ConnectionFactory cf = (ConnectionFactory)mcf(new ManagedConnectionFactoryImpl(), "CF").createConnectionFactory();
    Connection con = cf.createConnection();
    con.start();
    Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
    AdminObjectQueueImpl q1 = queue("Q1");
    MessageProducer p = s.createProducer(q1);
    p.send(s.createTextMessage("unified"));

    QueueBrowser b = s.createBrowser(q1);
    Enumeration e = b.getEnumeration();
    // Browsing leaves the message on the queue, so the consumer below still receives it.
    assertEquals("unified", ((TextMessage)e.nextElement()).getText());
    b.close();
    MessageConsumer c = s.createConsumer(q1);
    assertEquals("unified", ((TextMessage)c.receive(5000)).getText());

    TemporaryQueue tq = s.createTemporaryQueue();
    s.createProducer(tq).send(s.createTextMessage("temp"));
    assertEquals("temp", ((TextMessage)s.createConsumer(tq).receive(5000)).getText());
    con.close();
  }

  @Test
  public void factoryByClassNameAndFactoryOfTheWrongKind() throws Exception
  {
    ManagedQueueConnectionFactoryImpl byClass = new ManagedQueueConnectionFactoryImpl();
    byClass.setResourceAdapter(new JMSResourceAdapter());
    // No JNDI location: the adapter builds the JMS factory from VmFactory's class name; the
    // message is read back from q1 past the adapter.
    byClass.setClassName(VmFactory.class.getName());
    QueueConnection con = ((QueueConnectionFactory)byClass.createConnectionFactory()).createQueueConnection();
    QueueSession s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    s.createSender(queue("Q1")).send(s.createTextMessage("by class"));
    assertEquals("by class", ((TextMessage)providerReceive("q1", 5000)).getText());
    con.close();

    // An XA managed factory pointing at the plain CF factory; creating a connection fails with the
    // cause text checked below.
    final QueueConnectionFactory notXA = (QueueConnectionFactory)mcf(new ManagedXAQueueConnectionFactoryImpl(), "CF").createConnectionFactory();
    // Two rounds show the failure repeats on a second call rather than only the first.
    for (int i = 0; i < 2; i++) {
      JMSException je = (JMSException)expect(JMSException.class, () -> notXA.createQueueConnection());
      assertTrue(je.getCause().getMessage(), je.getCause().getMessage().contains("does not point to a XAConnectionFactory"));
    }
  }

  @Test
  public void closedNonManagedConnectionFreesItsClientID() throws Exception
  {
    CommonManagedConnectionFactoryImpl f = mcf(new ManagedConnectionFactoryImpl(), "CF");
    f.setClientId("reused-client");
    ConnectionFactory cf = (ConnectionFactory)f.createConnectionFactory();
    // The first connection is closed before the second asks for the same client id, which the
    // broker allows on only one connection at a time.
    cf.createConnection().close();
    Connection con = cf.createConnection();
    assertEquals("reused-client", con.getClientID());
    con.close();
  }

  @Test
  public void credentialsReachTheProvider() throws Exception
  {
    BrokerService secure = new BrokerService();
    secure.setBrokerName("secure");
    secure.setPersistent(false);
    secure.setUseJmx(false);
    secure.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(java.util.Arrays.asList(new Object[] {
      new AuthenticationUser("app", "secret", "users"), new AuthenticationUser("ops", "pw", "users") })) });
    secure.start();
    try {
      final CommonManagedConnectionFactoryImpl f = mcf(new ManagedQueueConnectionFactoryImpl(), "SECURE");
      final QueueConnectionFactory qcf = (QueueConnectionFactory)f.createConnectionFactory();
      qcf.createQueueConnection("app", "secret").createQueueSession(false, Session.AUTO_ACKNOWLEDGE).close();
      // The test expects the wrong password to surface at createQueueSession.
      expect(JMSSecurityException.class, () -> qcf.createQueueConnection("app", "wrong").createQueueSession(false, Session.AUTO_ACKNOWLEDGE));

      // Credentials in a Subject: the PasswordCredential names f, so f uses it for the managed
      // connection.
      Subject app = subject(f, "app", "secret");
      ManagedConnection mc1 = f.createManagedConnection(app, null);
      ((QueueConnection)mc1.getConnection(app, null)).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      final Subject wrong = subject(f, "app", "wrong");
      expect(JMSSecurityException.class, () -> ((QueueConnection)f.createManagedConnection(wrong, null)
        .getConnection(wrong, null)).createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
      // A credential naming another managed factory is refused with a resource security exception.
      expect(javax.resource.spi.SecurityException.class,
             () -> f.createManagedConnection(subject(new ManagedQueueConnectionFactoryImpl(), "app", "secret"), null));

      Subject ops = subject(f, "ops", "pw");
      ManagedConnection mc2 = f.createManagedConnection(ops, null);
      Set set = new HashSet();
      set.add(mc1);
      set.add(mc2);
      // Matching picks the connection whose credentials equal the subject's, and none for a
      // password no connection was made with.
      assertSame(mc1, f.matchManagedConnections(set, app, null));
      assertSame(mc2, f.matchManagedConnections(set, ops, null));
      assertNull(f.matchManagedConnections(set, wrong, null));
      mc1.destroy();
      mc2.destroy();
    }
    finally {
      // Stopped in finally so a failed check does not leave the secure broker running for later
      // tests.
      secure.stop();
    }
  }

  /**
   * Binds a user and password to factory f inside a new Subject's private credentials, where a
   * managed factory looks for them.
   */
  static Subject subject(ManagedConnectionFactory f, String user, String pwd)
  {
    PasswordCredential pc = new PasswordCredential(user, pwd.toCharArray());
    pc.setManagedConnectionFactory(f);
    Subject s = new Subject();
    s.getPrivateCredentials().add(pc);
    return s;
  }
}
