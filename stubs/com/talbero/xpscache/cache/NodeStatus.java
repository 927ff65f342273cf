// Stub of the outside com.talbero.xpscache library: state of a service node in the node cache, written from its callers.
package com.talbero.xpscache.cache;

/**
 * State of a service node. The name ({@link #getName()}, also {@link #toString()}) is what travels in
 * Bento messages and cluster FieldChanges; {@link #get(String)} parses it back.
 */
public enum NodeStatus {
  UNKNOWN, STARTING, WAITING, RECOVERING, LOADING, ACTIVE, INACTIVE, FAILED, NETWORK_FAILURE, NETWORK_RESYNC,
  SHUTDOWN;

  public String getName() {
    return name();
  }

  /** @throws IllegalArgumentException for a name that is not one of the constants' names */
  public static NodeStatus get(String inName) {
    return valueOf(inName);
  }
}
