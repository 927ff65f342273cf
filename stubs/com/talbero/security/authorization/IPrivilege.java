// Stub of the outside com.talbero.security library: a privilege id, written from its callers.
package com.talbero.security.authorization;

/** A privilege; obtain through {@link PrivilegeFactory#valueOf(String)}. */
public interface IPrivilege {

  String getPrivilegeId();
}
