package oracle.j2ee.ra.jms.generic;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimerTask;

import javax.resource.ResourceException;
import javax.resource.spi.endpoint.MessageEndpointFactory;

/**
 * Owns the workers (WorkConsumer) that deliver the messages of one activated endpoint. Worker 0 is
 * started on activation; a queue whose workers stay busy gets more of them, up to MAX_WORKERS, and
 * those close themselves once idle for MAX_IDLE. When the last worker stops while the endpoint is
 * active, a new worker 0 is tried on the adapter's timer every RETRY_DELAY.
 */
public final class EndpointConsumer
{
  /**
   * A failure to create worker 0 fails the activation.
   */
  protected EndpointConsumer(
    JMSResourceAdapter ra,
    MessageEndpointFactory mepfact,
    JMSActivationSpec aspec)
    throws ResourceException
  {
    m_ra = ra;
    m_factory = mepfact;
    m_spec = aspec;
    startWorker(0);
  } // END: ctor




  protected JMSActivationSpec getActivationSpec()
  {
    return m_spec;
  } // END: getActivationSpec



  protected MessageEndpointFactory getEndpointFactory()
  {
    return m_factory;
  } // END: getEndpointFactory



  protected boolean isQueue()
  {
    return QUEUE_TYPE.equals(m_spec.getDestinationType());
  } // END: isQueue



  protected boolean isTopic()
  {
    return TOPIC_TYPE.equals(m_spec.getDestinationType());
  } // END: isTopic




  /**
   * Called by a worker for each message. A queue worker that has not had an empty poll for longer
   * than GROW_TIME starts one more worker while there are fewer than MAX_WORKERS; it then gets now
   * as its new last-idle time. A topic never grows: another subscriber would get every message again.
   */
  protected long workerBusy(WorkConsumer worker, long lastIdleTime)
  {
    long now = System.currentTimeMillis();
    if (!isQueue() || now - lastIdleTime <= GROW_TIME) return lastIdleTime;
    synchronized (m_workers)
    {
      if (!m_active || m_workers.size() >= MAX_WORKERS) return lastIdleTime;
      try
      {
        startWorker(++m_lastID);
      }
      catch (ResourceException re)
      {
        debug("workerBusy: cannot start worker " + m_lastID + ": " + re);
        return lastIdleTime;
      } // END: catch
    } // END: m_workers synch
    return now;
  } // END: workerBusy




  /**
   * The worker leaves the set. If it was the last one and the endpoint is still active, a new
   * worker 0 is tried on the timer.
   */
  protected void workerShutDown(String reason, WorkConsumer worker)
  {
    debug("worker " + worker.getID() + " shut down, reason: " + reason);
    boolean retry;
    synchronized (m_workers)
    {
      m_workers.remove(worker);
      retry = m_active && m_workers.isEmpty();
    } // END: m_workers synch
    if (retry) scheduleRetry();
  } // END: workerShutDown




  /**
   * Marks the endpoint inactive and releases every worker.
   */
  protected void close()
  {
    debug("close");
    synchronized (m_workers)
    {
      m_active = false;
      for (Iterator iter = m_workers.iterator(); iter.hasNext(); )
      {
        ((WorkConsumer)iter.next()).release();
      } // END: for workers
    } // END: m_workers synch
  } // END: close




  /**
   * The worker joins the set before it is scheduled, so that it can report its shutdown. A worker
   * made after close() is released at once: it runs only to close its JMS connection.
   */
  private void startWorker(int id) throws ResourceException
  {
    WorkConsumer worker = new WorkConsumer(this, id, MAX_IDLE);
    synchronized (m_workers)
    {
      m_workers.add(worker);
      if (!m_active) worker.release();
    } // END: m_workers synch
    m_ra.getBootContext().getWorkManager().scheduleWork(worker);
  } // END: startWorker




  private void scheduleRetry()
  {
    m_ra.getTimer().schedule(new TimerTask()
      {
        public void run()
        {
          if (!m_active) return;
          try
          {
            startWorker(0);
          }
          catch (ResourceException re)
          {
            debug("retry of worker 0 failed: " + re);
            scheduleRetry();
          } // END: catch
        } // END: run
      }, RETRY_DELAY);
  } // END: scheduleRetry




  private void debug(String msg)
  {
    System.out.println("EndpointConsumer::" + msg);
  } // END: debug




  // Constants
  private static final String QUEUE_TYPE = "javax.jms.Queue";
  private static final String TOPIC_TYPE = "javax.jms.Topic";
  private static final long MAX_IDLE = 5000L;
  private static final long GROW_TIME = 1000L;
  private static final int MAX_WORKERS = 4;
  private static final long RETRY_DELAY = 2000L;

  // Member Variables
  private final JMSResourceAdapter m_ra;
  private final MessageEndpointFactory m_factory;
  private final JMSActivationSpec m_spec;
  private final Set m_workers = new HashSet();
  private volatile boolean m_active = true;
  private int m_lastID = 0;

} // CLASS: EndpointConsumer
