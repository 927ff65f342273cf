package com.talbero.bridged.security;

import com.talbero.security.authorization.IPrivilege;
import com.talbero.security.authorization.PrivilegeFactory;

/**
 * This Class is a Place holder for all of the Bridged Specific Privileges that
 * we will create.
 */
public class BridgedPrivs {

  /**
   * Private constructor.
   */
  private BridgedPrivs() {

  }

  /**
   * Dummy privilege.
   */
  public static final IPrivilege DUMMY_PRIV = PrivilegeFactory
      .valueOf("DUMMY_PRIV"); // NOSONAR

}
