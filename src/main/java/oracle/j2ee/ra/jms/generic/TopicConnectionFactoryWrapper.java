/*
 * Topic-domain connection factory handed to applications. Each create method passes credentials
 * and a domain constant to CommonFactoryWrapper.localCreateConnection, which builds the
 * connection. The no-argument forms pass null user and password. Topic-specific calls request
 * JMSTYPE_TOPIC and cast the result, while the generic createConnection calls request
 * JMSTYPE_UNIFIED.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.resource.spi.ConnectionManager;

public final class TopicConnectionFactoryWrapper extends	CommonFactoryWrapper
													implements TopicConnectionFactory
{

	public TopicConnectionFactoryWrapper(
								CommonManagedConnectionFactoryImpl cmf,
								ConnectionManager cm,
								Object fact)
	{
		// The factory object is cast here, so a non-topic factory fails at construction rather
		// than at first use.
		super(cmf, cm, (TopicConnectionFactory) fact);
	}

	public synchronized TopicConnection createTopicConnection() throws JMSException
	{
		debug("createTopicConnection()");
		return (TopicConnection) localCreateConnection(null, null, JMSTYPE_TOPIC);
	}

	public synchronized TopicConnection createTopicConnection(String user, String pwd)
		throws JMSException
	{
		debug("createTopicConnection(u,p)");
		return (TopicConnection) localCreateConnection(user, pwd, JMSTYPE_TOPIC);
	}

	public synchronized Connection createConnection() throws JMSException
	{
		debug("createConnection()");
		return localCreateConnection(null, null, JMSTYPE_UNIFIED);
	}

	public synchronized Connection createConnection(String user, String pwd) throws JMSException
	{
		debug("createConnection(u,p)");
		return localCreateConnection(user, pwd, JMSTYPE_UNIFIED);
	}

	private void debug(String msg)
	{
		// Prefixes messages with this class name before handing them to the shared debug routine.
		super.debug("TopicConnectionFactoryWrapper::", msg);
	}

}
