// Stub of the outside com.talbero.framework UI library: a navigation node id keyed by name, written from its callers.
package com.talbero.framework.ulc.server.application.navigation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class NavigationId {

  private NavigationId(String inName) {
    _name = inName;
  }

  /** The id of that name; the same name always gives the same instance. */
  public static NavigationId getInstance(String inName) {
    return IDS.computeIfAbsent(inName, NavigationId::new);
  }

  @Override
  public String toString() {
    return _name;
  }

  private static final ConcurrentMap<String, NavigationId> IDS = new ConcurrentHashMap<>();
  private final String _name;
}
