/*
 * Passes setText and getText of a JMS text message to the wrapped native TextMessage, each call
 * locked on the wrapper; the constructor accepts only a TextMessage, which is what unwrap casts
 * back to.
 */
package oracle.j2ee.ra.jms.generic;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/*
    Wraps a native JMS TextMessage; the body methods are passed to it.
*/
public class TextMessageWrapper extends MessageWrapper implements TextMessage
{

    public TextMessageWrapper(TextMessage msg)
    {
        super(msg);
    }

    public synchronized void setText(String string)
            throws JMSException
    {
        unwrap().setText(string);
    }

    public synchronized String getText()
            throws JMSException
    {
        return unwrap().getText();
    }

    private TextMessage unwrap()
    {
        return (TextMessage) unwrapmsg();
    }
}
