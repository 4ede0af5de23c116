package oracle.j2ee.ra.jms.generic;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Implementation of JMS Topic (destination) admin objects.
 * This class provides the actual details (the topic name) for JMS
 * Topic admin objects.
 */
public final
class AdminObjectTopicImpl extends AdminObjectDestinationImpl implements Topic {
   /**
    * Type 4 marks a topic admin object.
    */
   public AdminObjectTopicImpl() { super(JMSTYPE_TOPIC); }
   protected AdminObjectTopicImpl(Topic t) {
      super(JMSTYPE_TOPIC, t);
   }

   /**
    * Gets the topic name for this admin object.
    *
    * @return topic name
    */
   public synchronized String getTopicName() throws JMSException {
      // Delegates to the destination, which is looked up on first use. The cast throws
      // ClassCastException if the JNDI name resolves to something other than a Topic.
      return ((Topic)getAdminObject()).getTopicName();
   }

   /**
    * Returns the string representation of this object.
    */
   public synchronized String toString() {
      // Returns null rather than throwing when the lookup or name read fails.
      try {
	 String name = getTopicName();
	 return getClass().getName() + "["+name+"]";
      } catch (JMSException je) {
	 return null;
      }
   }
}
