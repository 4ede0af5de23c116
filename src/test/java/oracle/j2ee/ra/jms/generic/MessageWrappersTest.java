/*
 * Sends one message of each JMS body kind through a session from the adapter's managed factory and
 * reads them back on the same session. It checks that the adapter wraps both what it creates and
 * what it receives, and that bodies and properties survive the broker.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

public class MessageWrappersTest extends JmsTestSupport
{
  @Test
  public void everyKindKeepsBodyAndPropertiesThroughTheAdapter() throws Exception
  {
    ConnectionFactory cf = (ConnectionFactory)mcf(new ManagedConnectionFactoryImpl(), "CF").createConnectionFactory();
    Connection con = cf.createConnection();
    con.start();
    Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue q = s.createQueue("wrappers");
    MessageProducer p = s.createProducer(q);
    MessageConsumer c = s.createConsumer(q);

    BytesMessage bm = s.createBytesMessage();
    bm.writeInt(42);
    bm.writeUTF("bytes");
    MapMessage mm = s.createMapMessage();
    mm.setString("k", "map");
    mm.setLong("n", 7L);
    StreamMessage sm = s.createStreamMessage();
    sm.writeString("stream");
    sm.writeDouble(1.5);
    // Order here matches the wrapper casts below: text, bytes, map, object, stream.
    Message[] sent = { s.createTextMessage("text"), bm, mm, s.createObjectMessage("object"), sm };
    for (int i = 0; i < sent.length; i++) {
      assertTrue(sent[i] instanceof MessageWrapper);
      // The idx property checks that properties pass through the wrapper and that the queue keeps
      // send order.
      sent[i].setIntProperty("idx", i);
      p.send(sent[i]);
    }

    Message[] got = new Message[sent.length];
    for (int i = 0; i < got.length; i++) {
      got[i] = c.receive(5000);
      assertEquals(i, got[i].getIntProperty("idx"));
    }
    // Each cast to a wrapper class fails with ClassCastException if the consumer handed back the
    // native message.
    assertEquals("text", ((TextMessageWrapper)got[0]).getText());
    BytesMessage rb = (BytesMessageWrapper)got[1];
    assertEquals(42, rb.readInt());
    assertEquals("bytes", rb.readUTF());
    MapMessage rm = (MapMessageWrapper)got[2];
    assertEquals("map", rm.getString("k"));
    assertEquals(7L, rm.getLong("n"));
    assertEquals("object", ((ObjectMessageWrapper)got[3]).getObject());
    StreamMessage rs = (StreamMessageWrapper)got[4];
    assertEquals("stream", rs.readString());
    // Stream values are read in the order written, string before double.
    assertEquals(1.5, rs.readDouble(), 0.0);
    con.close();
  }
}
