/*
 * Base for the adapter's JMS wrapper objects. Each one gets an ID from RAUtils.newID and an
 * optional parent whose type it inherits, keeps weak references to its children, and tracks an
 * open flag plus a per-thread user count. close() first clears the open flag and waits until no
 * users remain, then, guarded by m_closeDone, closes every child still reachable and runs the
 * localClose hook that subclasses override. finalize() calls close() and swallows any error.
 */
package oracle.j2ee.ra.jms.generic;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;

public class raObject extends JMStype
{
  protected raObject(String pfx) {
    this(pfx, null);
  } // END: ctor

  protected raObject(String pfx, int type) {
    this(pfx, null, type);
  } // END: ctor
 
  protected raObject(String pfx, raObject parent) {
    // Without a parent, the type defaults to 0.
    this(pfx, parent, (parent == null ? 0 : parent.getType()));
  } // END: ctor

  protected raObject(String pfx, raObject parent, int type)
  {
    super(type);
    m_id = RAUtils.newID(pfx);
    m_parent = parent;
  } // END: ctor




 protected void finalize() throws Throwable
  {
    try { close(); } catch (Throwable ex) {}
    super.finalize();
  } // END: finalize



  protected raObject getParent()
  {
    return m_parent;
  } // END: getParent



  final String getID()
  {
    return m_id;
  } // END: getID



  /**
   * Locks m_sync, then m_children. A closing object goes to RAUtils.assertClosed instead of
   * gaining a child. Children are held weakly, so a child that becomes unreachable is not kept
   * alive by its parent.
   */
  final void attach(raObject child) throws JMSException
  {
    synchronized(m_sync)
    {
      if (m_isOpen.test() == false) RAUtils.assertClosed(this, "attach");
      synchronized (m_children)
      {
        m_children.add(new WeakReference(child));
      } // END: m_children.add
    } // END: m_sync synch
  } // END: attach



  final int children()
  {
    int ret = 0;
    synchronized(m_children)
    {
      RAUtils.sync(m_children);
      ret = m_children.size();
    } // END: m_children synch
    return ret;
  } // END: children



  final raObject anyChild()
  {
    raObject ret = null;
    synchronized(m_children)
    {
      RAUtils.sync(m_children);
      if (m_children.size() > 0) 
      {
        ret = RAUtils.get(m_children.iterator());
      } // END: size
    } // END: m_children synch
    return ret;
  } // END: anyChild




  final boolean isOpen()
  {
    return  m_isOpen.test();
  } // END: isOpen




  final boolean isClosed()
  {
    boolean ret = false;
    synchronized(m_sync)
    {
      ret = (m_isOpen.test() == false && m_users.size() == 0);
    } // END: m_sync synch
    return ret;
  } // END: isClosed




  /**
   * Waits until m_users is empty, checking again every WAIT_POLL (1000 ms) through RAUtils.wait on
   * m_sync. The open flag is cleared first, so attach turns away new children during the wait.
   */
  final void closeWait()
  {
    synchronized(m_sync)
    {
      m_isOpen.set(false);
      while (m_users.size() > 0) 
      {
        printWaiters("user", m_users);
        RAUtils.wait(m_sync, WAIT_POLL);
      } // END: while users
    } // END: m_sync synch
  } // END: closeWait




  /**
   * Children that have already been collected are skipped, and one failing child does not stop the
   * others. All failures go together to RAUtils.toJMSException after the set is cleared.
   */
  final void closeAll() throws JMSException
  {
    List exList = new ArrayList();

    synchronized (m_children) 
    {
      Iterator iter = m_children.iterator();
      while (iter.hasNext()) 
      {
        raObject child = RAUtils.get(iter);
        if (child != null)
        {
          try { child.close(); } catch (Throwable ex) { exList.add(ex); }
        } // END: if child!=null
      } // END: while iter
      m_children.clear();
    } // END: m_children synch

    if (exList.size() > 0) RAUtils.toJMSException("close", exList);

  } // END: closeAll
  


  protected void localClose() throws JMSException
  {
    // NO OP
  } // END: localClose



  /**
   * closeWait runs outside the object lock. The synchronized block makes concurrent closes take
   * turns, and m_closeDone keeps children and localClose from being closed a second time.
   */
  public final void close() throws JMSException
  {
    closeWait();
    synchronized(this)
    {
      if (m_closeDone.testAndSet(true) == false)
      {
        closeAll();
        localClose();
      } // END: if m_closeDone
    } // END: synch this
  } // END: close




  /**
   * A per-thread reentrant counter: a thread added twice maps to 2.
   */
  private void add(
    String pfx,
    Map m,
    Thread t)
  {
    int count = 1;
    if (m.containsKey(t)) 
    {
      Integer i = (Integer)m.get(t);
      count = (i.intValue() + 1);
    } // END: m.containsKey
    m.put(t, new Integer(count));
  } // END: add




  /**
   * Reverses add. From 2 the count goes to 1, and from 1 the entry is removed; a thread without an
   * entry goes to RAUtils.toRuntimeException.
   */
  private void remove(
    String pfx,
    Map m,
    Thread t)
  {
    int count = 0;
    if (m.containsKey(t))
    {
      Integer i = (Integer)m.get(t);
      count = (i.intValue() - 1);
    } // END: if m.containsKey
    else {
      RAUtils.toRuntimeException("Invalid unlock " + getID());
    } // END: else

    if (count > 0) m.put(t, new Integer(count));
    else if (count == 0) m.remove(t);
    else if (count < 0) RAUtils.toRuntimeException("Invalid count " + count);
  } // END: remove




  private void printWaiters(String pfx, Map m)
  {
    // DEBUG_WAIT is false, so this returns at once.
    if (DEBUG_WAIT == false) return;
    Iterator iter = m.keySet().iterator();
    while(iter.hasNext())
    {
      Thread t = (Thread)iter.next();
      Integer i = (Integer)m.get(t);
      trace(pfx + " Waiting: " + t.getName() + ", ID: " + getID() + ", count: " + i); 
    }
  } // END: printWaiters




  /**
   * Depends on isClosed, which requires no active users as well as a cleared open flag.
   */
  protected void checkClosed(String func) throws JMSException
  {
    if (isClosed()) RAUtils.assertClosed(this, func);
  } // END: checkClosed




  private void trace(String str)
  {
    if (DEBUG_WAIT) System.out.println(str);
  } // END: trace




  // Constants
  private static final long WAIT_POLL = 1000L;
  private static final boolean DEBUG_WAIT = false;

  // Member Variables
  private final Object m_sync = new Object();
  private final String m_id;
  private final raObject m_parent;
  private final Tset m_isOpen = new Tset(true);
  private final Tset m_closeDone = new Tset(false);
  private final Set m_children = new HashSet();
  private final Map m_users = new HashMap();

} // CLASS: raObject
