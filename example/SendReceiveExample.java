/*
 * Starts an embedded, non-persistent ActiveMQ broker and publishes its connection factory and one
 * queue in a read-only naming context held in ThreadState.ctx. It then starts the resource
 * adapter, activates an endpoint whose listener prints each text and counts down a latch, and
 * sends the arguments through the adapter's managed queue connection factory. Every step depends
 * on the one before it: names before the adapter, adapter before activation and outbound use.
 * Shutdown runs in reverse order, and the exit status reports whether the latch reached zero.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ReadOnlyContext;

import appserver.BootstrapContextImpl;
import appserver.EndpointFactoryImpl;
import com.evermind.server.ThreadState;
import oracle.j2ee.ra.jms.generic.AdminObjectQueueImpl;
import oracle.j2ee.ra.jms.generic.JMSActivationSpec;
import oracle.j2ee.ra.jms.generic.JMSResourceAdapter;
import oracle.j2ee.ra.jms.generic.ManagedQueueConnectionFactoryImpl;

/**
 * Plays the application server's part, with the stand-ins of stubs/: it starts the adapter, lets a
 * message endpoint print what reaches a queue, and, as an application, sends each argument to that
 * queue through the adapter's outbound connection factory. Exits 0 when every message arrived.
 */
public class SendReceiveExample
{
    public static void main(String[] args) throws Exception
    {
        // Status 2 marks a usage error, apart from 1 (some texts missing) and 0 (all received).
        if (args.length == 0) {
            System.out.println("usage: SendReceiveExample <text>...   sends each text and waits for it to be received");
            System.exit(2);
        }

        // 1. The JMS provider, and the server's naming.
        BrokerService broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        ActiveMQConnectionFactory provider = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");
        ActiveMQQueue queue = new ActiveMQQueue("example.queue");
        // Each object is bound twice: under the prefix built from the resource provider name
        // "example", and under the bare names "QCF" and "Queue" that the spec and outbound objects
        // below are given.
        Map names = new HashMap();
        names.put("java:comp/resource/example/QCF", provider);
        names.put("java:comp/resource/example/Queue", queue);
        names.put("QCF", provider);
        names.put("Queue", queue);
        // The context is installed before the adapter starts and before any of these names is
        // passed to it.
        ThreadState.ctx = new ReadOnlyContext(null, names);

        // 2. The adapter.
        JMSResourceAdapter ra = new JMSResourceAdapter();
        ra.setResourceProviderName("example");
        ra.start(new BootstrapContextImpl());

        // 3. A message endpoint on the queue.
        final CountDownLatch pending = new CountDownLatch(args.length);
        EndpointFactoryImpl endpoint = new EndpointFactoryImpl(new MessageListener() {
            public void onMessage(Message m)
            {
                try {
                    System.out.println("received: " + ((TextMessage)m).getText());
                    pending.countDown();
                }
                catch (JMSException je) {
                    throw new RuntimeException(je);
                }
            }
        }, false);
        JMSActivationSpec spec = new JMSActivationSpec();
        spec.setConnectionFactoryJndiName("QCF");
        spec.setDestinationName("Queue");
        spec.setDestinationType("javax.jms.Queue");
        // Activation starts the first worker at once, and a failure to create it fails this call.
        ra.endpointActivation(endpoint, spec);

        // 4. The application: sends each argument through the adapter.
        ManagedQueueConnectionFactoryImpl mcf = new ManagedQueueConnectionFactoryImpl();
        mcf.setResourceAdapter(ra);
        mcf.setJndiLocation("QCF");
        // The result is the application-side factory. The cast fits because this managed factory
        // is the queue kind.
        QueueConnectionFactory qcf = (QueueConnectionFactory)mcf.createConnectionFactory();
        // The sender gets this admin object, named by provider and JNDI name, rather than the
        // ActiveMQ queue itself.
        AdminObjectQueueImpl dest = new AdminObjectQueueImpl();
        dest.setResourceProviderName("example");
        dest.setJndiName("Queue");
        QueueConnection con = qcf.createQueueConnection();
        // A non-transacted session with automatic acknowledgement.
        QueueSession session = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(dest);
        for (int i = 0; i < args.length; i++) {
            sender.send(session.createTextMessage(args[i]));
            System.out.println("sent: " + args[i]);
        }
        // Only the sending connection closes here. The endpoint receives through the adapter's own
        // workers, so waiting goes on after this.
        con.close();

        // 5. Wait, then shut down.
        boolean all = pending.await(30, TimeUnit.SECONDS);
        ra.endpointDeactivation(endpoint, spec);
        ra.stop();
        broker.stop();
        System.out.println(all ? "all " + args.length + " received" : pending.getCount() + " not received");
        System.exit(all ? 0 : 1);
    }
}
