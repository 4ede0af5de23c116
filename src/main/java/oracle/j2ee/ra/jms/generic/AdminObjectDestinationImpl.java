package oracle.j2ee.ra.jms.generic;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * Implementation of JMS Destination admin objects.
 * This class provides the common JMS Destination (Queue or Topic) details
 * used by the rest of this package.
 */
public
class AdminObjectDestinationImpl extends AdminObjectImpl implements Destination {
   /**
    * The no-argument form uses type 1, the generic code. Subclasses pass 2 for queues and 4 for
    * topics.
    */
   public AdminObjectDestinationImpl() { super(JMSTYPE_UNIFIED); }

   protected AdminObjectDestinationImpl(int type) { super(type); }

   protected AdminObjectDestinationImpl(int type, Destination dest) {
      super(type, dest);
   }
   
   /**
    * Returns the string representation of this object.
    */
   public synchronized String toString() {
      // Reading the name may trigger the lazy lookup. A failed lookup makes this return null
      // instead of throwing, and the name stays null if the object is neither a Queue nor a Topic.
      try {
	 String name = null;
	 Object obj = super.getAdminObject();

	 // Use the queue or topic name, depending on the destination kind.
	 if (obj instanceof Queue) {
	    name = ((Queue)obj).getQueueName();
	 } else if (obj instanceof Topic) {
	    name = ((Topic)obj).getTopicName();
	 }

	 return getClass().getName() + "["+name+"]";
      } catch (JMSException je) {
	 return null;
      }
   }
}
