package oracle.j2ee.ra.jms.generic;

/**
 * A thread-safe boolean flag.
 */
final class Tset
{
  Tset(boolean val)
  {
    m_val = val;
  } // END: ctor



  synchronized boolean test()
  {
    return m_val;
  } // END: test



  synchronized void set(boolean val)
  {
    m_val = val;
  } // END: set



  /**
   * Sets the value and returns the one before, so that only the first caller sees the old value.
   */
  synchronized boolean testAndSet(boolean val)
  {
    boolean old = m_val;
    m_val = val;
    return old;
  } // END: testAndSet



  // Member Variables
  private boolean m_val;

} // CLASS: Tset
