/*
 * Wraps a QueueConnectionFactory and sends every connection request to the inherited
 * localCreateConnection, passing user, password and a JMS type constant. Queue-style calls ask for
 * JMSTYPE_QUEUE and cast the result to QueueConnection; the generic calls ask for JMSTYPE_UNIFIED
 * and return it uncast.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.resource.spi.ConnectionManager;

/*
* QueueConnectionFactory implementation, delegating most method calls to the
* backing QueueConnectionFactory implementation instance.
*/
public final class QueueConnectionFactoryWrapper
        extends CommonFactoryWrapper
        implements QueueConnectionFactory
{
    public QueueConnectionFactoryWrapper(CommonManagedConnectionFactoryImpl cmf,
                                         ConnectionManager cm, Object fact)
    {
        // The cast throws ClassCastException if the supplied factory is not a
        // QueueConnectionFactory.
        super(cmf, cm, (QueueConnectionFactory) fact);
    }

    /*
        QueueConnectionFactory methods
    */
    public synchronized QueueConnection createQueueConnection()
            throws JMSException
    {
        debug("createQueueConnection()");
        // The no-argument form passes null for both user and password.
        return (QueueConnection) localCreateConnection(null, null, JMSTYPE_QUEUE);
    }

    public synchronized QueueConnection createQueueConnection(String user,
                                                              String pwd)
            throws JMSException
    {
        debug("createQueueConnection(u,p)");
        return (QueueConnection) localCreateConnection(user, pwd, JMSTYPE_QUEUE);
    }

    /*
        ConnectionFactory methods
    */
    public synchronized Connection createConnection()
            throws JMSException
    {
        debug("createConnection()");
        // Unified type, so the result is returned as a plain Connection with no cast.
        return localCreateConnection(null, null, JMSTYPE_UNIFIED);
    }

    public synchronized Connection createConnection(String user, String pwd)
            throws JMSException
    {
        debug("createConnection(u,p)");
        return localCreateConnection(user, pwd, JMSTYPE_UNIFIED);
    }

    private void debug(String message)
    {
        // Prefixes each message with this class's name before the shared debug output.
        super.debug("QueueConnectionFactoryWrapper::", message);
    }

}
