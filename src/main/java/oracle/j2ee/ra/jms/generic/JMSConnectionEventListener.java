/*
 * Turns JMS connection failures and managed-connection notifications into ConnectionEvent
 * callbacks on a set of ConnectionEventListeners. The owning ManagedConnection creates one
 * instance and registers it as the JMS ExceptionListener. Container listeners are added and
 * removed through addListener and removeListener. Both onException and the owner's own sendEvent
 * calls go through sendEvent, which builds one event with the owner as source and passes it to
 * every listener according to its type. Every method that touches the listener set synchronizes on
 * this object, so registration and dispatch never interleave.
 */
package oracle.j2ee.ra.jms.generic;

import java.util.HashSet;
import java.util.Iterator;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ManagedConnection;

/** This is our system event listener implementation.  It forwards
    connection events to the registered listeners.  JMS exceptions
    reported on the connection are forwarded as a CONNECTION_ERROR_OCCURRED.
*/
public final class JMSConnectionEventListener implements ExceptionListener
{
    public synchronized void onException(JMSException je)
    {
        // Provider errors arrive with no connection handle, so the event carries only the
        // JMSException as its cause.
        sendEvent(ConnectionEvent.CONNECTION_ERROR_OCCURRED, je, null);
    }

    protected synchronized void sendEvent(int evtype, Exception ex, Object conhandle)
    {
        debug("sendEvent ENTRY, typ:"+evtype+", mc: "+m_mc);
        ConnectionEvent ev = null;
        // With no exception the two-argument constructor is used, so no exception is set on the
        // event.
        if (ex == null) {
          ev = new ConnectionEvent(m_mc, evtype);
        }
        else {
          ev = new ConnectionEvent(m_mc, evtype, ex);
        }
        if (conhandle != null) {
          ev.setConnectionHandle(conhandle);
        }
        
        // The type check runs inside the loop, so an unknown type throws IllegalArgumentException
        // only when at least one listener is registered; with an empty set it passes silently. A
        // listener that throws stops delivery to the listeners after it.
        for (Iterator it = m_listeners.iterator(); it.hasNext();) {
            ConnectionEventListener cel = (ConnectionEventListener)it.next();
            switch (evtype) {
            case ConnectionEvent.CONNECTION_CLOSED:
                debug("sending a CLOSE event");
                cel.connectionClosed(ev);
                break;
            case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
                debug("sending a TXSTART event");
                cel.localTransactionStarted(ev);
                break;
            case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
                debug("sending a TXCOMMIT event");
                cel.localTransactionCommitted(ev);
                break;
            case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
                debug("sending a TXROLLBACK event");
                cel.localTransactionRolledback(ev);
                break;
            case ConnectionEvent.CONNECTION_ERROR_OCCURRED:
                debug("sending a ERROR event");
                cel.connectionErrorOccurred(ev);
                break;
            default:
                debug("Invalid event type: "+evtype);
                throw new IllegalArgumentException("JMSConnectionEventListener got bad event, type: "+evtype);
            }
        }
        debug("sendEvent EXIT");
    }

    protected synchronized void addListener(ConnectionEventListener cel)
    {
        m_listeners.add(cel);
    }

    protected synchronized void removeListener(ConnectionEventListener cel)
    {
        m_listeners.remove(cel);
    }
   
    protected JMSConnectionEventListener(ManagedConnection mc)
    {
        m_mc = mc;
        // A HashSet keeps one copy of a listener added twice, so that listener gets each event
        // once.
        m_listeners = new HashSet();
    }

    private void debug(String str)
    {
      // Output goes to the managed connection's log writer, or nowhere when it has none; a failure
      // to get the writer is ignored.
      try {
        if (m_mc.getLogWriter() != null) {
          m_mc.getLogWriter().println("JMSConnectionEventListener::"+str);
        }
      }
      catch (ResourceException re) {
      }
    }

    private final ManagedConnection m_mc;
    private HashSet       m_listeners;
}
