// Stub of the outside com.talbero.framework UI library: a menu node id keyed by name, written from its callers.
package com.talbero.framework.ulc.server.application.menu;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MenuId {

  private MenuId(String inName) {
    _name = inName;
  }

  /** The id of that name; the same name always gives the same instance. */
  public static MenuId getInstance(String inName) {
    return IDS.computeIfAbsent(inName, MenuId::new);
  }

  @Override
  public String toString() {
    return _name;
  }

  private static final ConcurrentMap<String, MenuId> IDS = new ConcurrentHashMap<>();
  private final String _name;
}
