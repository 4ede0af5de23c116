/*
 * Translates exceptions between JMS, connector (JCA) and XA types, and supplies shared helpers for
 * the resource adapter: JNDI lookup, credential resolution, JMS domain checks, message wrapping,
 * ID generation and pruning of weakly held handle sets. Every translator builds its target
 * exception reflectively through make, which sets the source as cause and reuses the source itself
 * when it already has the target class. doJMSOp and doJCAOp run a JMSOp and send any failure
 * through the matching translator. IDs join a static prefix, fixed when the class loads, with a
 * counter that only the synchronized newID advances.
 */
package oracle.j2ee.ra.jms.generic;

import com.evermind.server.ThreadState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;

public class RAUtils {

   /**
    * Host name plus an RMI UID, computed once during class initialization; every newID result
    * begins with it.
    */
   private static final String s_pfx = getHostTimePrefix();
   /**
    * Advanced only inside the synchronized newID, so concurrent callers never receive the same
    * number.
    */
   private static long         s_cnt = 0;




      private RAUtils() {
   }


   public static void assertNotNull(Object obj) throws ResourceException {

      if (obj == null) {

         throw new ResourceException("Object is null");
      }
   }

   /**
    * Returns op's result. Any Exception goes to toResourceException, which always throws, so this
    * method returns null only when op itself returned null.
    */
   public static Object doJMSOp(String func, JMSOp op) throws ResourceException {

      Object ret = null;
        try {
              ret = op.run();
      }
      catch (Exception ex) {

         toResourceException(func, ex);
      }

      return ret;
   }


   /**
    * Mirror of doJCAOp's sibling for the JMS side: failures are rethrown as a JMSException by
    * toJMSException, so the return line is reached only when op succeeds.
    */
   public static Object doJCAOp(String func, JMSOp op) throws JMSException {

      Object ret = null;
        try {
              ret = op.run();
      }
      catch (Exception ex) {

        toJMSException(func, ex);
      }

      return ret;
   }


   /**
    * Always throws. When the cause of ex is a JMSException, the result has the cause's own class,
    * or is a plain JMSException when that class has no public (String) constructor.
    * Otherwise the connector exception subtype picks the JMS subtype. The cause test comes first,
    * so it wins over the subtype mapping.
    */
   public static void toJMSException(String msg, Exception ex)

           throws JMSException {

           JMSException je = null;

           Throwable causedbyex = ex.getCause();

           if (causedbyex!=null && causedbyex instanceof JMSException)

                   je = (JMSException)make(causedbyex.getClass(), msg, ex);

           /*

            * Otherwise map the connector exception type to the

            * matching JMS exception type.

             */

           else

                    if ( ex instanceof javax.resource.spi.SecurityException)

                       je = (JMSException)make(JMSSecurityException.class, msg, ex);

                    else

                       if ( ex instanceof javax.resource.spi.IllegalStateException)

                               je = (JMSException)make(javax.jms.IllegalStateException.class, msg, ex);

                               else

                                 if ( ex instanceof ResourceAllocationException )

                                    je = (JMSException)make(javax.jms.ResourceAllocationException.class, msg, ex);

                                 else

                           je = (JMSException)make(JMSException.class, msg, ex);

           if (je==null) je = (JMSException)make(JMSException.class, msg, ex);

           throw je;

   }



   /**
    * Builds a JMSException carrying msg and hangs exlist on it as a cause chain in list order;
    * with a null or empty list the bare exception is thrown.
    */
   public static void toJMSException(String msg, List exlist) throws JMSException {

      throw  (JMSException)chain(make(JMSException.class, msg), exlist);
   }

   public static Object lookupUsingResourceProvider(String func, String rpname, String name) throws ResourceException {

                String jndiname;

                // For example, rpname "rp1" and name "QCF" give "java:comp/resource/rp1/QCF"; a
                // null rpname uses name unchanged as the JNDI name.
                if ( rpname != null )
                       jndiname = "java:comp/resource/"
                               + rpname + "/" + name;
                else
                    jndiname = name;

          Object fact = null;

          try {
                InitialContext ctx = new InitialContext();

                try {
                   System.out.println( func + "(): Looking up: " + jndiname );
                   fact = ctx.lookup(jndiname);
                   System.out.println( func + "(): Looked up: " + jndiname );
                   ctx.close();
                }
                catch(NamingException ne) {
                   // On failure the first context is closed and the lookup is retried once against
                   // ThreadState.ctx. A NamingException from that retry or from close reaches the
                   // outer handler, which wraps it with the original as linked exception.
                   ctx.close();
                   fact = ThreadState.ctx.lookup(jndiname);
                }
          }
          catch(NamingException ne) {
                 ResourceAdapterInternalException rie = new ResourceAdapterInternalException("Looking up" + jndiname);
                 rie.setLinkedException(ne);
                 throw rie;
          }
          return fact;
   }

   public static PasswordCredential getPasswordCredential( ManagedConnectionFactory mcf, final Subject subject, ConnectionRequestInfo info ) throws ResourceException {

           // mcf must be a CommonManagedConnectionFactoryImpl, because its debug method is used on
           // both paths.
           CommonManagedConnectionFactoryImpl cmcf = (CommonManagedConnectionFactoryImpl)mcf;

           if (subject == null) {

                        cmcf.debug( "getPasswordCredential()", "Fetching credentials from ConnectionRequestInfo" );

                   if (info!=null && info instanceof ConnectionRequestInfoImpl) {

                      ConnectionRequestInfoImpl myinfo = (ConnectionRequestInfoImpl)info;

                      // A user without a password, or a password without a user, yields no
                      // credential rather than an error.
                      if (myinfo.getUser() == null || myinfo.getPassword() == null)

                                            return null;

                                    char[] pwd = myinfo.getPassword().toCharArray();

                                    PasswordCredential pc = new PasswordCredential(myinfo.getUser(), pwd);

                                    pc.setManagedConnectionFactory(mcf);

                                    return pc;

                                 }



                                 // Reached when info is null or is some other
                                 // ConnectionRequestInfo type; the caller then gets null.
                                 return null;

                       }

                       else {

                           cmcf.debug( "getPasswordCredential()", "Fetching credentials from Subject" );

                       // getPrivateCredentials is run privileged so the security manager checks
                       // this code's protection domain rather than that of every caller on the
                       // stack.
                       Set creds = (Set)AccessController.doPrivileged( new PrivilegedAction() {

                           public Object run() {return subject.getPrivateCredentials(PasswordCredential.class);}

                       });



                       PasswordCredential pc = null;

                       Iterator  it = creds.iterator();

                       while (it.hasNext()) {

                               pc = (PasswordCredential) it.next();

                               // Only a credential bound to this exact factory, by equals, is
                               // accepted; the first match in set iteration order wins.
                               if (pc.getManagedConnectionFactory().equals(mcf)) return pc;

                       }



                       // Unlike the request-info path, the Subject path never returns null: a
                       // Subject holding no matching credential is treated as a security failure.
                       throw new  javax.resource.spi.SecurityException("No password credentials specified");

                   }



        }



        /**
         * Null-safe string equality: two nulls are equal, a null and a non-null are not.
         */
        protected static boolean isEqual(String s1, String s2) {

                 if (s1==null) {

                    return (s2==null);

                 }

                 return  s1.equals(s2);

        }



        /*

        Individual properties within the PasswordCredential are determined

        to be equal or not equal.

         */

        protected static boolean isEqual(PasswordCredential pc1, PasswordCredential pc2) {

          // Covers the same instance and the case where both are null.
          if (pc1==pc2) return  true;

          if (pc1==null && pc2!=null || pc1!=null && pc2==null) return false;

          if (!isEqual(pc1.getUserName(), pc2.getUserName())) return false;

          // The password arrays are copied into Strings so their contents, not array identity, are
          // compared.
          String  pwd1  = (pc1.getPassword()!=null) ? new String(pc1.getPassword()) : null;

          String  pwd2  = (pc2.getPassword()!=null)  ? new String(pc2.getPassword()) : null;

          return isEqual(pwd1, pwd2);

         }



        /* ************************

         *  JMS Domain Assertions *

         ************************ */



        protected static void assertQueue(JMStype obj) throws JMSException {

                // Throws javax.jms.IllegalStateException when the object's domain is not Queue;
                // assertTopic and assertUnified follow the same pattern.
                if (!obj.isQueue()) domainMismatch("Queue", obj);

        }



        protected static void assertTopic(JMStype obj) throws JMSException {

               if (!obj.isTopic()) domainMismatch("Topic", obj);

        }



        protected static void assertUnified(JMStype obj) throws JMSException {

               if (!obj.isUnified()) domainMismatch("Unifed", obj);

        }



        private static void domainMismatch(String typestr, JMStype obj) throws JMSException {

                // A fresh JMStype is built from the raw type so the message shows its textual
                // form.
                JMStype newtyp = new JMStype(obj.getType());

                throw new  javax.jms.IllegalStateException("JMS Domain mismatch, Expect: '"  + typestr +  "', Got: '" + newtyp.toString() + "'");

        }





        /* **************************

         *  Exception Debug Helpers *

         ************************** */



        protected static void warn(String str) {

                System.err.println(str);

        }



        protected static String toString(List exList) {

               // Returns null, not an empty block, for a null or empty list. Every element must be
               // a Throwable, and each is rendered with its linked exception.
               if (exList==null || exList.size()==0) return null;

               String ret = " Exception[] = {\n";

               Iterator iter = exList.iterator();

               while (iter.hasNext()) {

                       Throwable ex = (Throwable)iter.next();

                       ret = ret + pp(ex, true) + "\n";

               }

               ret = ret + "}";

               return ret;

        }



        protected static String toString(Throwable ex) {

               return pp(ex, true);

        }



        protected String pp(Throwable ex) {

               return pp(ex, false);

        }



        /**
         * Renders the full stack trace into a string; with doLinked, a JMSException's linked
         * exception trace is appended after its own.
         */
        static String pp(Throwable ex, boolean doLinked) {

               String ret="";

               try {

                       java.io.StringWriter swr = new java.io.StringWriter();

                       java.io.PrintWriter pwr = new java.io.PrintWriter(swr,true);

                       ex.printStackTrace(pwr);

                       if (doLinked) {

                            if (ex instanceof JMSException) {

                                    JMSException jex = (JMSException)ex;

                                    Exception lex = jex.getLinkedException();

                                    if (lex != null)

                                    lex.printStackTrace(pwr);

                        }

                }

                    ret = swr.toString();

                    pwr.close();

                    swr.close();

        } catch (Throwable nex) {

                     // If writing the trace fails for any reason, the one-line toString form is
                     // returned instead.
                     ret = ex.toString();

        }

        return ret;

        }



        private static Throwable chain(Throwable ex, List exList) {

                        // Links the list into a cause chain: chain(e, [a, b]) sets e's cause to a
                        // and a's cause to b, then returns e.
                        if (exList==null || exList.size()==0) return ex;

                Throwable pex = ex;

                Iterator iter = exList.iterator();

                        while (iter.hasNext()) {

                                Throwable nex = (Throwable)iter.next();

                // initCause accepts a cause only once, so each exception in the chain must not
                // already have one.
                pex.initCause(nex);

                pex = nex;

                        }

                        return ex;

        }



        /**
         * Calls the public (String) constructor reflectively; any failure, including a missing
         * constructor, yields null rather than an exception.
         */
        private static Throwable make(Class c, String msg) {

               Throwable ret = null;

               try {

                  Constructor ctor = c.getConstructor( new Class[] {String.class});

                  ret = (Exception)ctor.newInstance( new Object[]{msg} );

                } catch (Throwable nex) {}

                return ret;

        }



        protected static Throwable make(Class c, String msg, Throwable ex) {

                Throwable nex = make(c, msg);

                if (nex!=null) nex.fillInStackTrace();

                if (nex!=null && ex!=null) {

                   nex.initCause(ex);

                   // When the new object has the same class as ex, ex itself is returned with its
                   // own stack and cause, and the newly built one is dropped. For example,
                   // translating an XAException into an XAException rethrows the original.
                   if (nex==ex || nex.getClass().equals(ex.getClass())) nex = ex;

                }

                return nex;

        }



        public static void toXAException(String msg, int code) throws XAException {

                RAUtils.toXAException(msg, code, null);

        }



        /**
         * errorCode is a public field of XAException, so the caller's XA error code is set
         * directly on whichever instance make returned before it is thrown.
         */
        public static void toXAException(String msg, int code, Throwable ex) throws XAException {

                 XAException nex = (XAException)make(XAException.class, msg, ex);

         nex.errorCode = code;

                 throw nex;

        }



        public static void toResourceException(String msg) throws ResourceException {

                toResourceException(msg, null);

        }



        static void toRuntimeException(String msg) {

                 toRuntimeException(msg, null);

        }



        /**
         * Any failure is wrapped in an unchecked exception with ex as cause, for callers whose
         * signatures cannot declare checked exceptions.
         */
        static void toRuntimeException(String msg, Throwable ex) {

                 throw (RuntimeException)make(RuntimeException.class, msg, ex);

        }



        public static void toResourceException(String msg, Exception ex) throws ResourceException {

                ResourceException re = null;

                        // JMSSecurityException is tested first because it is itself a JMSException
                        // and would otherwise be mapped to EISSystemException.
                        if (ex instanceof JMSSecurityException)

                             re = (ResourceException)make(javax.resource.spi.SecurityException.class, msg, ex);

                        else

                if (ex instanceof JMSException)

                             re = (ResourceException)make(javax.resource.spi.EISSystemException.class, msg, ex);

                        else

                             re = (ResourceException)make(ResourceException.class, msg, ex);

                        throw  re;

        }

   protected static Destination getRealDestination( Destination d )
      throws JMSException
   {
      // Admin objects are unwrapped to the destination they hold, so provider calls receive a
      // destination they recognize.
      if ( d instanceof AdminObjectImpl ) {
         return ((AdminObjectImpl)d).getAdminObject();
      }

      return d;
   }


   protected static Message wrapmsg( Message nativemsg )
   {
      // Null and already wrapped messages pass through unchanged, so a message is never wrapped
      // twice.
      if ( nativemsg == null || nativemsg instanceof MessageWrapper ) {
           return nativemsg;
      }

      // The first matching interface decides the wrapper. A message that is none of the five
      // specific types gets the generic MessageWrapper.
      if ( nativemsg instanceof TextMessage )
         return new TextMessageWrapper((TextMessage)nativemsg);

      else if ( nativemsg instanceof BytesMessage )
         return new BytesMessageWrapper((BytesMessage)nativemsg);
      else if ( nativemsg instanceof StreamMessage )
         return new StreamMessageWrapper((StreamMessage)nativemsg);
      else if ( nativemsg instanceof ObjectMessage )
         return new ObjectMessageWrapper((ObjectMessage)nativemsg);
      else if ( nativemsg instanceof MapMessage )
         return new MapMessageWrapper((MapMessage)nativemsg);
      else
         return new MessageWrapper(nativemsg);
   }


   /**
    * Generic ID generation helpers.<br>
    **/

   private static String getHostTimePrefix() {

           // If the host name cannot be resolved, the failure is logged and "localhost" is kept as
           // the host part.
           String host = "localhost";

      String uid = new java.rmi.server.UID().toString();

          try {

        host = InetAddress.getLocalHost().getHostName();

          } catch(Throwable ex ) {

        System.err.println("getHostTimePrefix");

          }

          return host + "." + uid;
   }

   /**
    * Produces prefix, dot, counter; the first call after class load ends in ".1", the next in
    * ".2".
    */
   static synchronized String newID() {

          return s_pfx + "." + (++s_cnt);
   }

   static String newID(String pfx) {

          // Adds a fixed literal and the caller's pfx in front of the base ID, giving the form
          // literal.pfx.host.uid.n.
          return "OracleGJRA." + pfx + "." + newID();
   }



   /**
    *  JMS Handle Helpers.<br>
    **/

   static void assertClosed( raObject o ) throws JMSException {

          assertClosed(o,"");
   }



   static void assertClosed( raObject o, String str ) throws JMSException {

          // Throws when o is not open. For example, str "send" gives a message beginning "send():
          // Object [" followed by o's ID.
          if ( !o.isOpen() )
             throw new javax.jms.IllegalStateException(str + "(): Object [" + o.getID() + "] is CLOSED!!");

   }

   static raObject get(Iterator iter) {

          // Set elements are WeakReferences, so the result is null once the referenced object has
          // been garbage collected.
          WeakReference ref = (WeakReference)iter.next();

          return (raObject)ref.get();

   }



   static void sync(Set s) {

          if (s==null) return;

      // Iterates while holding the set's own lock, so removal does not race with other code that
      // synchronizes on the same set.
      synchronized(s) {

         Iterator iter = s.iterator();

         while (iter.hasNext()) {

            raObject c = get(iter);

            // Drops entries whose referent was collected or has been closed.
            if (c==null || c.isClosed()==true) iter.remove();

        }

      }

   }



   static void wait(Object o, long ms) {

          try {

        // The caller must already hold o's monitor, as Object.wait requires. An interrupt is
        // logged and the method simply returns.
        o.wait(ms);

          } catch (InterruptedException ex) {

        System.err.println("WARN: RAUtils.wait interrupted");

          }

   }


}// end of RAUtils class.
