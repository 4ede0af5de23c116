package oracle.j2ee.ra.jms.generic;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Implementation of JMS Queue (destination) admin objects.
 * This class provides the actual details (the queue name) for JMS
 * Queue admin objects.
 */
public final
class AdminObjectQueueImpl extends AdminObjectDestinationImpl implements Queue {
   /**
    * Type 2 marks a queue admin object.
    */
   public AdminObjectQueueImpl() { super(JMSTYPE_QUEUE); }

   protected AdminObjectQueueImpl(Queue q) {
      super(JMSTYPE_QUEUE, q);
   }

   /**
    * Gets the queue name for this admin object.
    *
    * @return queue name
    */
   public synchronized String getQueueName() throws JMSException {
      // Delegates to the destination, which is looked up on first use. The cast throws
      // ClassCastException if the JNDI name resolves to something other than a Queue.
      return ((Queue)getAdminObject()).getQueueName();
   }

   /**
    * Returns the string representation of this object.
    */
   public synchronized String toString() {
      // Returns null rather than throwing when the lookup or name read fails.
      try {
	 String qname = getQueueName();
	 return getClass().getName() + "["+qname+"]";
      } catch (JMSException je) {
	 return null;
      }
   }
}
