package appserver;

import java.lang.reflect.Method;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpoint;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * STAND-IN for the application server's message endpoint factory (the container of a
 * message-driven bean), which cannot be had here: its endpoints hand each message to the given
 * MessageListener. When delivery is transacted, each delivery runs in an XA transaction on the
 * XAResource given to createEndpoint: started in beforeDelivery, ended and committed in
 * afterDelivery, or rolled back when onMessage threw; afterDelivery with no open transaction does
 * nothing. It counts the endpoints it has handed out and not yet got back through release().
 * Used by the tests and the example only.
 */
public class EndpointFactoryImpl implements MessageEndpointFactory
{
    public EndpointFactoryImpl(MessageListener listener, boolean transacted)
    {
        m_listener = listener;
        m_transacted = transacted;
    }

    public MessageEndpoint createEndpoint(XAResource xares)
    {
        m_live.incrementAndGet();
        return new Endpoint(xares);
    }

    public int getLiveEndpoints()
    {
        return m_live.get();
    }

    public boolean isDeliveryTransacted(Method method)
    {
        return m_transacted;
    }

    private class Endpoint implements MessageEndpoint, MessageListener
    {
        Endpoint(XAResource xares)
        {
            m_xares = xares;
        }

        public void beforeDelivery(Method method) throws ResourceException
        {
            if (!m_transacted || m_xares == null) return;
            Xid xid = new XidImpl();
            try {
                m_xares.start(xid, XAResource.TMNOFLAGS);
            }
            catch (XAException xe) {
                throw new ResourceException("start failed, XA code " + xe.errorCode, xe);
            }
            m_xid = xid;
            m_failed = false;
        }

        public void onMessage(Message msg)
        {
            try {
                m_listener.onMessage(msg);
            }
            catch (RuntimeException re) {
                m_failed = true;
                throw re;
            }
        }

        public void afterDelivery() throws ResourceException
        {
            if (m_xid == null) return;
            Xid xid = m_xid;
            m_xid = null;
            try {
                m_xares.end(xid, m_failed ? XAResource.TMFAIL : XAResource.TMSUCCESS);
                if (m_failed) m_xares.rollback(xid);
                else m_xares.commit(xid, true);
            }
            catch (XAException xe) {
                throw new ResourceException("end or completion failed, XA code " + xe.errorCode, xe);
            }
        }

        public void release()
        {
            m_live.decrementAndGet();
        }

        private final XAResource m_xares;
        private Xid m_xid = null;
        private boolean m_failed = false;
    }

    private final MessageListener m_listener;
    private final boolean m_transacted;
    private final java.util.concurrent.atomic.AtomicInteger m_live = new java.util.concurrent.atomic.AtomicInteger();
}
