/*
 * Hands the body of a JMS object message to the wrapped native message, with each call locked on
 * the wrapper; the cast in unwrap holds because the only constructor accepts an ObjectMessage.
 */
package oracle.j2ee.ra.jms.generic;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/*
    Wraps a native JMS ObjectMessage; the body methods are passed to it.
*/
public class ObjectMessageWrapper extends MessageWrapper implements ObjectMessage
{

    public ObjectMessageWrapper(ObjectMessage msg)
    {
        super(msg);
    }

    public synchronized void setObject(Serializable object)
            throws JMSException
    {
        unwrap().setObject(object);
    }

    public synchronized Serializable getObject()
            throws JMSException
    {
        return unwrap().getObject();
    }

    private ObjectMessage unwrap()
    {
        return (ObjectMessage) unwrapmsg();
    }
}
