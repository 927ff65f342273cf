/*
 * Checks two things. Looking a name up through its factory must return the very instance held in
 * the declaring constant, so each identifier exists once per name. Two FooHbr objects must be
 * equal and hash alike exactly when their gkeys match.
 */
package com.talbero.bridged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.talbero.bridged.business.FooHbr;
import com.talbero.bridged.security.BridgedPrivs;
import com.talbero.bridged.ulc.server.application.navigation.BridgedNavigationNodes;
import com.talbero.bridged.web.BridgedGuiMetafield;
import com.talbero.bridged.zk.server.application.menu.BridgedZkMenuNodes;
import com.talbero.bridged.zk.server.application.navigation.BridgedZkNavigationNodes;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.ulc.server.application.menu.MenuId;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;
import com.talbero.security.authorization.PrivilegeFactory;

import org.junit.Test;

/** Job 21: the declarations resolve by name, and a FooHbr is identified by its gkey. */
public class DeclarationsTest {

  @Test
  public void theSameNameGivesTheSameId() {
    // assertSame compares references, so each check passes only if the factory hands back the one
    // shared instance for that name, not an equal copy.
    assertSame(BridgedGuiMetafield.FOO_DATE_TIME, MetafieldIdFactory.valueOf("fooDateTime"));
    assertSame(BridgedNavigationNodes.NODE_BRIDGED_FORMS, BridgedZkNavigationNodes.NODE_BRIDGED_FORMS);
    assertSame(BridgedZkMenuNodes.MENU_NODE_UNSECURED_FOR_DEFAULT_DENY,
        MenuId.getInstance("MENU_NODE_UNSECURED_FOR_DEFAULT_DENY"));
    assertSame(BridgedPrivs.DUMMY_PRIV, PrivilegeFactory.valueOf("DUMMY_PRIV"));
    // The lookup passes a format text of its own, yet the same instance must come back.
    assertSame(BridgedPropertyKeys.BRIDGED_MAIN_MESSAGE_FILE_GENERATED,
        PropertyKeyFactory.keyWithFormat("BRIDGED_MAIN_MESSAGE_FILE_GENERATED", "other text"));
  }

  @Test
  public void fooIdentityIsItsGkey() {
    Foo a = new Foo();
    Foo b = new Foo();
    // Before any gkey is set, two new objects must not be equal.
    assertNotEquals(a, b);
    a.setFooGkey(7L);
    b.setFooGkey(7L);
    // The differing name shows that fields other than the gkey play no part in equals or hashCode.
    b.setFooName("other");
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    b.setFooGkey(8L);
    assertNotEquals(a, b);
  }

  /**
   * An empty subclass, so FooHbr's equals and hashCode run on instances the test can make
   * directly.
   */
  private static class Foo extends FooHbr {
  }
}
