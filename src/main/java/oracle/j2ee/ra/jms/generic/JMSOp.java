package oracle.j2ee.ra.jms.generic;

/**
 * One JMS or JCA operation, run by RAUtils.doJMSOp or RAUtils.doJCAOp, which turn what it throws
 * into the exception type of the caller's side.
 */
public interface JMSOp
{
  Object run() throws Exception;
} // INTERFACE: JMSOp
