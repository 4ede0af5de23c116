package oracle.j2ee.ra.jms.generic;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * BrowserWrapper provides a wrapper over the QueueBrowser interface. This object is used
 * to get an enumeration of the queue entries on a specified Queue.
 */
public final class BrowserWrapper extends raObject implements QueueBrowser {
   private final QueueBrowser m_brow;
   private final Queue m_que;

   /**
    * Takes the session's type code and registers with the session through attach, after both
    * fields are set.
    */
   public BrowserWrapper(QueueBrowser browser, SessionWrapper session, Queue queue) throws JMSException {
      super("BrowserW", session.getType());
      m_brow = browser;
      m_que = queue;
      session.attach(this);
   }

   /**
    * Closing goes straight to the browser and skips the RAUtils.assertClosed check that the other
    * calls go through.
    */
   protected void localClose() throws JMSException {
      unwraponly().close();
   }

   public synchronized Enumeration getEnumeration() throws JMSException {
      return unwrap().getEnumeration();
   }

   /**
    * Returns the queue given at construction without the closed check, so it still answers after
    * close.
    */
   public synchronized Queue getQueue() throws JMSException {
      return m_que;
   }

   public synchronized String getMessageSelector() throws JMSException {
      return unwrap().getMessageSelector();
   }

   //////////////////// Internal methods ////////////////////
   private QueueBrowser unwraponly() { return m_brow; }

   private QueueBrowser unwrap() throws JMSException {
      RAUtils.assertClosed(this, "Browser");
      return unwraponly();
   }
}
