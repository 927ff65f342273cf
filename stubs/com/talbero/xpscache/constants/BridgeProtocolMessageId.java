// Stub of the outside com.talbero.xpscache library: names of the bridge-protocol message ids, written from its callers.
package com.talbero.xpscache.constants;

/** Names of the bridge-protocol message ids 1..20; 13, 16 and 17 are not used. */
public final class BridgeProtocolMessageId {

  private static final String[] NAMES = {null, "INIT", "GET_ALL", "PURGE_ALL", "PREPARE", "PUT_ALL", "READY", "PUT",
      "REMOVE", "SHUTDOWN", "DISCONNECT", "ERROR", "STATUS", null, "CONTROL", "UPDATE", null, null, "NODE_STATUS",
      "GET_CACHED_FILE", "CACHED_FILE"};

  private BridgeProtocolMessageId() {
  }

  /** @return the id's name, or "UNKNOWN(id)" */
  public static String toString(int inMessageId) {
    String name = inMessageId >= 0 && inMessageId < NAMES.length ? NAMES[inMessageId] : null;
    return name == null ? "UNKNOWN(" + inMessageId + ")" : name;
  }
}
