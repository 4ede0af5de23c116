/*
 * Drives message-driven delivery end to end: each test starts a JMSResourceAdapter against the
 * embedded broker, activates an endpoint whose bean is a Recorder, and sends messages through the
 * provider connection. It then checks what the bean got, on which threads, and what stayed on the
 * queue. Deactivation is checked by joining the threads the Recorder saw, so a message must be
 * delivered before threads.get(0) is read. Tests that send use distinct destinations, so one
 * test's leftovers cannot reach another.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.resource.ResourceException;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapterInternalException;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.Before;
import org.junit.Test;

import appserver.BootstrapContextImpl;
import appserver.EndpointFactoryImpl;

public class InboundTest extends JmsTestSupport
{
  /** The bean: records what it gets and on which thread; fails while failures is above 0. */
  static class Recorder implements MessageListener
  {
    /**
     * Unbounded, so onMessage never blocks adding; next returns null from poll once ms pass with
     * nothing queued.
     */
    final BlockingQueue texts = new LinkedBlockingQueue();
    /**
     * Synchronized because worker threads append while the test thread reads; one entry per call,
     * failed calls included, so its size counts deliveries.
     */
    final List threads = Collections.synchronizedList(new ArrayList());
    volatile int failures = 0;
    volatile long sleep = 0;

    public void onMessage(Message m)
    {
      threads.add(Thread.currentThread());
      // The thread is recorded before failing, so a thrown delivery still counts; with failures at
      // 11, calls one to eleven throw and the twelfth records text.
      if (failures > 0) {
        failures--;
        throw new RuntimeException("listener failed");
      }
      try {
        Thread.sleep(sleep);
        // Redelivered messages get the suffix, so a test can tell the text came from a retry
        // rather than a first delivery.
        texts.add(((TextMessage)m).getText() + (m.getJMSRedelivered() ? " again" : ""));
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    Object next(long ms) throws InterruptedException { return texts.poll(ms, TimeUnit.MILLISECONDS); }
  }

  JMSResourceAdapter ra;

  @Before
  public void startAdapter() throws Exception
  {
    ra = new JMSResourceAdapter();
    ra.setResourceProviderName(RP);
    // A fresh adapter per test; without the provider name start fails, as
    // incompleteConfigurationIsRefused shows.
    ra.start(new BootstrapContextImpl());
  }

  static JMSActivationSpec spec(String cf, String dest, String type)
  {
    JMSActivationSpec spec = new JMSActivationSpec();
    spec.setConnectionFactoryJndiName(cf);
    spec.setDestinationName(dest);
    spec.setDestinationType(type);
    spec.setTransactionTimeout(500);
    return spec;
  }

  static void send(Destination d, String text, String color) throws Exception
  {
    Session s = s_provider.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageProducer p = s.createProducer(d);
    TextMessage m = s.createTextMessage(text);
    m.setStringProperty("color", color);
    p.send(m);
    s.close();
  }

  @Test
  public void queueMessagesReachTheBeanUntilDeactivation() throws Exception
  {
    Recorder bean = new Recorder();
    EndpointFactoryImpl ef = new EndpointFactoryImpl(bean, false);
    JMSActivationSpec spec = spec("InCF", "in.job", "javax.jms.Queue");
    ra.endpointActivation(ef, spec);
    send(new ActiveMQQueue("in.job"), "one", null);
    send(new ActiveMQQueue("in.job"), "two", null);
    assertEquals("one", bean.next(5000));
    assertEquals("two", bean.next(5000));
    assertNull(providerReceive("in.job", 500));   // both committed

    // After deactivation the worker that took the first message must end, return its endpoint, and
    // leave later messages on the queue for the provider to read.
    ra.endpointDeactivation(ef, spec);
    Thread worker = (Thread)bean.threads.get(0);
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertEquals(0, ef.getLiveEndpoints());   // the worker gave its endpoint back
    send(new ActiveMQQueue("in.job"), "after", null);
    assertNull(bean.next(1000));
    assertEquals("after", ((TextMessage)providerReceive("in.job", 5000)).getText());
  }

  @Test
  public void failedDeliveriesAreRolledBackAndTheEleventhStopsTheWorker() throws Exception
  {
    Recorder bean = new Recorder();
    // Eleven throws in a row: the test expects them all on one worker thread, then the twelfth
    // delivery, marked redelivered, on a new thread.
    bean.failures = 11;
    EndpointFactoryImpl ef = new EndpointFactoryImpl(bean, false);
    JMSActivationSpec spec = spec("InCF", "in.retry", "javax.jms.Queue");
    ra.endpointActivation(ef, spec);
    send(new ActiveMQQueue("in.retry"), "retried", null);
    assertEquals("retried again", bean.next(15000));
    assertEquals(12, bean.threads.size());
    assertEquals(1, new HashSet(bean.threads.subList(0, 11)).size());
    assertNotSame(bean.threads.get(0), bean.threads.get(11));   // a new worker 0, started on the timer
    ra.endpointDeactivation(ef, spec);
  }

  @Test
  public void transactedDeliveryNeedsXAAndRunsInTheEndpointsTransaction() throws Exception
  {
    Recorder bean = new Recorder();
    bean.failures = 1;
    // With the second argument true, the test expects activation on the plain InCF factory to be
    // refused and on InXACF to succeed.
    EndpointFactoryImpl ef = new EndpointFactoryImpl(bean, true);
    ResourceException re = (ResourceException)expect(ResourceException.class,
      () -> ra.endpointActivation(ef, spec("InCF", "in.xa", "javax.jms.Queue")));
    assertTrue(re.getMessage(), re.getMessage().contains("is not a XA Connection factory"));

    JMSActivationSpec spec = spec("InXACF", "in.xa", "javax.jms.Queue");
    ra.endpointActivation(ef, spec);
    send(new ActiveMQQueue("in.xa"), "xa", null);
    // The one failure rolls the delivery back inside the transaction, so the text arrives marked
    // as redelivered.
    assertEquals("xa again", bean.next(10000));
    assertNull(providerReceive("in.xa", 1000));   // committed
    ra.endpointDeactivation(ef, spec);
  }

  @Test
  public void topicSelectorAndDurableSubscriptionDeliverOnlyTheirs() throws Exception
  {
    ActiveMQTopic topic = new ActiveMQTopic("in.topic");
    Recorder reds = new Recorder();
    EndpointFactoryImpl redsEf = new EndpointFactoryImpl(reds, false);
    JMSActivationSpec redSpec = spec("InCF", "in.topic", "javax.jms.Topic");
    // Only messages whose color property is red reach this bean; the blue send and the later green
    // send must not.
    redSpec.setMessageSelector("color = 'red'");
    ra.endpointActivation(redsEf, redSpec);

    Recorder durable = new Recorder();
    EndpointFactoryImpl durableEf = new EndpointFactoryImpl(durable, false);
    JMSActivationSpec durableSpec = spec("InCF", "in.topic", "javax.jms.Topic");
    // A durable subscription needs a client id and subscription name; on reactivation with the
    // same pair the broker hands over messages kept while no worker was subscribed.
    durableSpec.setSubscriptionDurability("Durable");
    durableSpec.setClientId("inbound-durable");
    durableSpec.setSubscriptionName("sub");
    ra.endpointActivation(durableEf, durableSpec);

    send(topic, "blue", "blue");
    send(topic, "red", "red");
    assertEquals("red", reds.next(5000));
    assertEquals("blue", durable.next(5000));
    assertEquals("red", durable.next(5000));
    assertNull(reds.next(500));

    ra.endpointDeactivation(durableEf, durableSpec);
    ((Thread)durable.threads.get(0)).join(5000);
    send(topic, "while away", "green");
    // The green message misses the red selector, so the non-durable bean gets nothing.
    assertEquals(null, reds.next(1000));
    ra.endpointActivation(durableEf, durableSpec);
    assertEquals("while away", durable.next(5000));
    ra.endpointDeactivation(durableEf, durableSpec);
    ra.endpointDeactivation(redsEf, redSpec);
  }

  @Test
  public void aBusyQueueGrowsAndIdleExtraWorkersClose() throws Exception
  {
    Recorder bean = new Recorder();
    // Each delivery takes 150 ms, so 30 messages back up on the queue; with prefetch 1 set in
    // JmsTestSupport the backlog is left for extra workers to take.
    bean.sleep = 150;
    EndpointFactoryImpl ef = new EndpointFactoryImpl(bean, false);
    JMSActivationSpec spec = spec("InCF", "in.grow", "javax.jms.Queue");
    ra.endpointActivation(ef, spec);
    for (int i = 0; i < 30; i++) send(new ActiveMQQueue("in.grow"), "m" + i, null);
    for (int i = 0; i < 30; i++) assertTrue(bean.next(10000) != null);

    Thread worker0 = (Thread)bean.threads.get(0);
    HashSet extra = new HashSet(bean.threads);
    extra.remove(worker0);
    assertFalse("no second worker", extra.isEmpty());
    // Extra workers must end once the queue drains, while worker 0 stays alive until deactivation.
    for (Object t : extra) {
      ((Thread)t).join(15000);
      assertFalse(((Thread)t).isAlive());
    }
    assertTrue(worker0.isAlive());
    ra.endpointDeactivation(ef, spec);
  }

  @Test
  public void incompleteConfigurationIsRefused() throws Exception
  {
    // No provider name is set, so start must fail; then a spec without connection factory or
    // destination, and a durable one without subscription name, must fail validate.
    expect(ResourceAdapterInternalException.class, () -> new JMSResourceAdapter().start(new BootstrapContextImpl()));
    expect(InvalidPropertyException.class, () -> spec(null, "in.job", null).validate());
    expect(InvalidPropertyException.class, () -> spec("InCF", null, null).validate());
    JMSActivationSpec durable = spec("InCF", "in.topic", "javax.jms.Topic");
    durable.setSubscriptionDurability("Durable");
    expect(InvalidPropertyException.class, () -> durable.validate());
    durable.setSubscriptionName("sub");
    durable.validate();
  }
}
