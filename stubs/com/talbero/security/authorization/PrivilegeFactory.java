// Stub of the outside com.talbero.security library: interning factory of privileges, written from its callers.
package com.talbero.security.authorization;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class PrivilegeFactory {

  private PrivilegeFactory() {
  }

  /** The privilege of that id; the same id always gives the same instance. */
  public static IPrivilege valueOf(String inPrivilegeId) {
    return PRIVILEGES.computeIfAbsent(inPrivilegeId, id -> () -> id);
  }

  private static final ConcurrentMap<String, IPrivilege> PRIVILEGES = new ConcurrentHashMap<>();
}
