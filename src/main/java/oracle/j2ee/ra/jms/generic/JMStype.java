package oracle.j2ee.ra.jms.generic;

/** 
    This class captures all of the information about what classes
    are available within this JMS provider.<br>
    Certain JMS providers may only implement XA-Unified.  Some
    implement only XA-Queue, while others implement XA-Queue
    and XA-Topic.<br>
    This class may be sub-classed by vendor implementations.    
*/
class JMStype
{
    JMStype()
    {
    }

    JMStype(int typ)
    {
      setType(typ);
    }

    boolean isXAUnified()
    {
      return isXA() && isUnified();
    }

    boolean isXAQueue()
    {
      return isXA() && isQueue();
    }

    boolean isXATopic()
    {
      return isXA() && isTopic();
    }

    boolean isXA()
    {
      // m_type is a bit mask: one kind bit (unified 1, queue 2, topic 4) plus optional flags XA 16
      // and lazy-enlistable 32. For example, JMSTYPE_XAQUEUE is 16|2 = 18, for which isXA() and
      // isQueue() are true and isUnified() is false.
      return (m_type & JMSTYPE_XA) != 0;
    }

    boolean isQueue()
    {
      return (m_type & JMSTYPE_QUEUE) != 0;
    }

    boolean isTopic()
    {
      return (m_type & JMSTYPE_TOPIC) != 0;
    }

    boolean isUnified()
    {
      return (m_type & JMSTYPE_UNIFIED) != 0;
    }

    void setType(int typ)
    {
       m_type = typ;
    }
  
    int getType()
    {
      return m_type;
    }
   
    public String toString()
    {
      // The kind is checked queue first, then topic. Anything else, including undefined 0, prints
      // "Unified". The lazy-enlistable bit is never shown.
      String outstr = "";
      if (isXA()) outstr += "XA ";
      if (isQueue()) outstr += "Queue";
      else if (isTopic()) outstr += "Topic";
      else outstr += "Unified";
      return outstr;
    }
  
    /**
     * Starts at 0, so every predicate is false until setType() is called.
     */
    private int m_type = JMSTYPE_UNDEFINED;
    static final int JMSTYPE_UNDEFINED = 0;
    static final int JMSTYPE_UNIFIED = 1;
    static final int JMSTYPE_QUEUE = 2;
    static final int JMSTYPE_TOPIC = 4;
    static final int JMSTYPE_XA = 16;
    static final int JMSTYPE_LAZY_ENLISTABLE = 32;
    static final int JMSTYPE_XAUNIFIED = JMSTYPE_XA | JMSTYPE_UNIFIED;
    static final int JMSTYPE_XAQUEUE = JMSTYPE_XA | JMSTYPE_QUEUE;
    static final int JMSTYPE_XATOPIC = JMSTYPE_XA | JMSTYPE_TOPIC;
}
