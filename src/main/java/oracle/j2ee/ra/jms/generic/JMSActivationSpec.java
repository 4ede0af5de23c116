package oracle.j2ee.ra.jms.generic;

import javax.jms.Session;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.InvalidPropertyException;
import javax.resource.spi.ResourceAdapter;

/**
 * The activation spec of a message endpoint: which connection factory and destination (both JNDI
 * names) the endpoint consumes from, and how. WorkConsumer and EndpointConsumer read it.
 */
public final class JMSActivationSpec implements ActivationSpec
{
  public JMSActivationSpec()
  {
  } // END: ctor




  /**
   * Refuses a spec without connectionFactoryJndiName or destinationName, and a durable one without
   * subscriptionName.
   */
  public void validate() throws InvalidPropertyException
  {
    if (m_connectionFactoryJndiName == null)
      throw new InvalidPropertyException("'connectionFactoryJndiName' must be specified");
    if (m_destinationName == null)
      throw new InvalidPropertyException("'destinationName' must be specified");
    if (isDestinationDurable() && m_subscriptionName == null)
      throw new InvalidPropertyException("A 'Durable' subscription needs 'subscriptionName'");
  } // END: validate




  public ResourceAdapter getResourceAdapter()
  {
    return m_resourceAdapter;
  } // END: getResourceAdapter

  public void setResourceAdapter(ResourceAdapter ra) throws ResourceException
  {
    m_resourceAdapter = ra;
  } // END: setResourceAdapter




  /**
   * The javax.jms.Session constant of acknowledgeMode: "Dups-ok-acknowledge" gives
   * DUPS_OK_ACKNOWLEDGE, anything else AUTO_ACKNOWLEDGE.
   */
  int getAckMode()
  {
    return DUPS_OK.equalsIgnoreCase(m_acknowledgeMode)
      ? Session.DUPS_OK_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE;
  } // END: getAckMode

  boolean isDestinationDurable()
  {
    return DURABLE.equalsIgnoreCase(m_subscriptionDurability);
  } // END: isDestinationDurable




  // JavaBean properties
  public String getConnectionFactoryJndiName() { return m_connectionFactoryJndiName; }
  public void setConnectionFactoryJndiName(String name) { m_connectionFactoryJndiName = name; }

  public String getDestinationName() { return m_destinationName; }
  public void setDestinationName(String name) { m_destinationName = name; }

  public String getDestinationType() { return m_destinationType; }
  public void setDestinationType(String type) { m_destinationType = type; }

  public String getMessageSelector() { return m_messageSelector; }
  public void setMessageSelector(String sel) { m_messageSelector = sel; }

  public String getAcknowledgeMode() { return m_acknowledgeMode; }
  public void setAcknowledgeMode(String mode) { m_acknowledgeMode = mode; }

  public String getSubscriptionDurability() { return m_subscriptionDurability; }
  public void setSubscriptionDurability(String dur) { m_subscriptionDurability = dur; }

  public String getSubscriptionName() { return m_subscriptionName; }
  public void setSubscriptionName(String name) { m_subscriptionName = name; }

  public String getClientId() { return m_clientId; }
  public void setClientId(String id) { m_clientId = id; }

  /**
   * Milliseconds that a worker waits for a message per delivery; it also counts as idle time.
   */
  public int getTransactionTimeout() { return m_transactionTimeout; }
  public void setTransactionTimeout(int ms) { m_transactionTimeout = ms; }




  // Constants
  private static final String DUPS_OK = "Dups-ok-acknowledge";
  private static final String DURABLE = "Durable";

  // Member Variables
  private ResourceAdapter m_resourceAdapter = null;
  private String m_connectionFactoryJndiName = null;
  private String m_destinationName = null;
  private String m_destinationType = null;
  private String m_messageSelector = null;
  private String m_acknowledgeMode = "Auto-acknowledge";
  private String m_subscriptionDurability = "NonDurable";
  private String m_subscriptionName = null;
  private String m_clientId = null;
  private int m_transactionTimeout = 1000;

} // CLASS: JMSActivationSpec
