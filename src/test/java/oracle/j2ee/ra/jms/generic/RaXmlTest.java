/*
 * Checks that META-INF/ra.xml on the test class path agrees with the compiled classes. Every class
 * the descriptor names must load and extend or implement the type it is declared for. The test
 * also checks how many connection definitions and admin objects there are, and that each owner
 * class has a public setter for each of its config properties. checkAll covers the type checks.
 * The loop over owners covers the setters, and its total count guards against properties being
 * added or dropped without the test noticing.
 */
package oracle.j2ee.ra.jms.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAdapter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RaXmlTest
{
  @Test
  public void everyNamedClassLoadsImplementsItsInterfaceAndTakesItsProperties() throws Exception
  {
    // getResourceAsStream gives null rather than throwing when the resource is absent, so the next
    // assert turns that case into a clear failure.
    InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/ra.xml");
    assertNotNull("META-INF/ra.xml on the class path", in);
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);

    checkAll(doc, "resourceadapter-class", ResourceAdapter.class, null);
    checkAll(doc, "managedconnectionfactory-class", ManagedConnectionFactory.class, null);
    checkAll(doc, "activationspec-class", ActivationSpec.class, null);
    // For these three tags no fixed interface applies, so the wanted type is read from a sibling
    // element of the same parent.
    checkAll(doc, "connectionfactory-impl-class", null, "connectionfactory-interface");
    checkAll(doc, "connection-impl-class", null, "connection-interface");
    checkAll(doc, "adminobject-class", null, "adminobject-interface");
    assertEquals(6, doc.getElementsByTagName("connection-definition").getLength());
    assertEquals(3, doc.getElementsByTagName("adminobject").getLength());
    // text searches the whole document, so only the first messagelistener-type and
    // credential-interface are checked.
    assertTrue(load(text(doc.getDocumentElement(), "messagelistener-type")).isInterface());
    load(text(doc.getDocumentElement(), "credential-interface"));

    String[][] owners = { { "resourceadapter", "resourceadapter-class" },
      { "connection-definition", "managedconnectionfactory-class" },
      { "activationspec", "activationspec-class" }, { "adminobject", "adminobject-class" } };
    int checked = 0;
    for (int o = 0; o < owners.length; o++) {
      NodeList parents = doc.getElementsByTagName(owners[o][0]);
      for (int i = 0; i < parents.getLength(); i++) {
        Element parent = (Element)parents.item(i);
        Class c = load(text(parent, owners[o][1]));
        // Only direct children are walked, so config-property elements nested deeper are not
        // counted here. For example, those of a connection-definition inside the resourceadapter
        // are counted only when their own owner is walked.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
          // The suffix match takes in both config-property and required-config-property.
          if (!n.getNodeName().endsWith("config-property")) continue;
          Element prop = (Element)n;
          String name = text(prop, "config-property-name");
          // required-config-property has no config-property-type element, so its setter is looked
          // up with a String argument.
          String type = prop.getTagName().equals("required-config-property") ? "java.lang.String" : text(prop, "config-property-type");
          // A property "userName" gives "setUserName". An empty name would throw here.
          String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
          // getMethod throws NoSuchMethodException when there is no such public setter, so a
          // missing setter fails the test through the exception.
          assertNotNull(c.getName() + "." + setter, c.getMethod(setter, new Class[] { load(type) }));
          checked++;
        }
      }
    }
    // Expects 28 checked properties: 2 on the resource adapter, 3 on each of 6 connection
    // definitions, 2 on the activation spec and 2 on each of 3 admin objects.
    assertEquals(2 + 6 * 3 + 2 + 3 * 2, checked);
  }

  private static void checkAll(Document doc, String implTag, Class itf, String itfTag) throws Exception
  {
    NodeList impls = doc.getElementsByTagName(implTag);
    assertTrue(implTag, impls.getLength() > 0);
    for (int i = 0; i < impls.getLength(); i++) {
      Class impl = load(impls.item(i).getTextContent().trim());
      // The interface element is looked up under the implementation element's own parent, so each
      // implementation is paired with its own definition.
      Class want = itf != null ? itf : load(text((Element)impls.item(i).getParentNode(), itfTag));
      assertTrue(impl.getName() + " implements " + want.getName(), want.isAssignableFrom(impl));
    }
  }

  private static String text(Element parent, String tag)
  {
    // A missing tag makes item(0) null and fails the test with a NullPointerException. The first
    // match among all descendants is used.
    return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  private static Class load(String name) throws ClassNotFoundException
  {
    return Class.forName(name);
  }
}
