/*
 * Manages the inbound message-endpoint side of the adapter. It holds two JavaBean settings, the
 * lookup method and the resource provider name, and checks them in start(). start() also keeps the
 * BootstrapContext and a timer it creates, which other code reaches through the protected
 * accessors. Each endpointActivation builds an EndpointConsumer for the factory and its
 * JMSActivationSpec and stores it in a map keyed by the factory; endpointDeactivation removes that
 * consumer and closes it. start() must run before either call, because the map is only created
 * there.
 */
package oracle.j2ee.ra.jms.generic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Timer;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.UnavailableException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.transaction.xa.XAResource;

/** The JMSResourceAdapter class is used to support javax.resource.spi.endpoint 
    inbound connections.  ConnectionFactories (ManagedConnectionFactories)
    are part of the outbound connection model.  ActivationSpecs are part of
    the inbound connection model.
*/
public final class JMSResourceAdapter implements Serializable, ResourceAdapter
{
    public JMSResourceAdapter() 
    {
      System.out.println("JMSResourceAdapter ctor");
    }

    ////////////////////////////////////////////////
    // ResourceAdapter Java-Bean JavaBean properties
    ////////////////////////////////////////////////
    public void setLookupMethod(String meth)
    {
        // The value is not checked here; start() compares it, ignoring case, against
        // "resourceProvider".
        m_lookupMethod = meth;
    }

    public String getLookupMethod()
    {
        return m_lookupMethod;
    }

    public void setResourceProviderName(String name)
    {
      m_resProviderName = name;
    }

    public String getResourceProviderName()
    {
      return m_resProviderName;
    }

    ////////////////////////////////
    // ResourceAdapter Java methods
    ////////////////////////////////
    public void endpointActivation(MessageEndpointFactory mepfact, ActivationSpec aspec) 
       throws ResourceException
    {
        debug("endpointActivation() ENTER");
        // The ActivationSpec must be a JMSActivationSpec, or the cast throws ClassCastException
        // before anything is stored; activating the same factory again replaces its map entry.
        EndpointConsumer ec = new EndpointConsumer(this, mepfact, (JMSActivationSpec)aspec);
        synchronized(m_activeEndpointMap) {
          m_activeEndpointMap.put(mepfact, ec);
        }
        debug("endpointActivation() EXIT");
    }

    public void endpointDeactivation(MessageEndpointFactory mepfact, ActivationSpec aspec) 
    {
        debug("endpointDeactivation() ENTER");
        synchronized(m_activeEndpointMap) {
          // The map is guarded by its own lock because activation and deactivation are not
          // synchronized methods; an unknown factory gives null, which is only logged.
          EndpointConsumer ec = (EndpointConsumer)m_activeEndpointMap.remove(mepfact);
          if (ec != null) 
            ec.close();
          else
            debug("FATAL: cannot find endpointfactory in active map");
        }
        debug("endpointDeactivation() EXIT");
    }

    public synchronized XAResource[] getXAResources(ActivationSpec[] aspecs) 
        throws ResourceException
    {
        debug("getXAResources()");
        // An empty array reports no resources for XA recovery.
        return new XAResource[0];
    }

    public synchronized void start(BootstrapContext bootctx) 
        throws ResourceAdapterInternalException
    {
        debug("start() ENTER");
        // For example, the default method "resourceProvider" with no provider name set fails here,
        // while "className" skips the check; toResourceAdapterInternalException always throws, so
        // start() ends at that point.
        if (m_lookupMethod.equalsIgnoreCase(LOOKUP_USING_RESPROVIDER) &&
            m_resProviderName == null) {
          toResourceAdapterInternalException(
            "When lookup method is 'resourceProvider', property 'resourceProviderName' must be specified",
            null);
        }
        
        debug("start(), lookupMethod: "+m_lookupMethod+", resourceProviderName: "+m_resProviderName);
        // A new map on each start() means a repeated start drops any endpoints recorded before it.
        m_activeEndpointMap = new HashMap();

        m_bootContext = bootctx;

        // Create the timer
        try {
            // The timer comes from the container's BootstrapContext; if it is unavailable, the
            // UnavailableException becomes the cause of the thrown internal exception.
            m_timer = bootctx.createTimer();
        } catch (UnavailableException uex) {
            toResourceAdapterInternalException("createTimer", uex);
        }
        debug("start() EXIT");
    }

    public synchronized void stop()
    {
        // Nothing is closed here; active consumers stay until they are deactivated.
        debug("stop()");
    }

    /////////////////////////////////////////////////
    // accessors
    /////////////////////////////////////////////////
    protected BootstrapContext getBootContext()
    {
      return m_bootContext;
    }

    protected Timer getTimer()
    {
      return m_timer;
    }

    /////////////////////////////////////////////////
    // private stuff
    /////////////////////////////////////////////////
    private void debug(String str)
    {
      System.out.println("JMSResourceAdapter::"+str);
    }

    /**
     * Always throws, so callers use it as a statement; the exception is built by RAUtils.make from
     * the message and the optional cause.
     */
    private void toResourceAdapterInternalException(String msg, Exception ex)
      throws ResourceAdapterInternalException
    {
      throw (ResourceAdapterInternalException)
             RAUtils.make(ResourceAdapterInternalException.class, msg, ex);
    }

    ////////
    // ----- JavaBean properties
    ////////
    private String        m_lookupMethod = LOOKUP_USING_RESPROVIDER;
    private String        m_resProviderName = null;
    ////////

    private HashMap       m_activeEndpointMap = null;
    private BootstrapContext m_bootContext = null;
    private Timer         m_timer = null;
    /**
     * Also the default value of m_lookupMethod.
     */
    private static final String LOOKUP_USING_RESPROVIDER = "resourceProvider";
    private static final String LOOKUP_USING_CLASSNAME = "className";
    public static final String RESOURCEADAPTER_NAME = "OracleGJRA";
}
