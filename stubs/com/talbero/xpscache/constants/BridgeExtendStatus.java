// Stub of the outside com.talbero.xpscache library: names of the extend (N4 center link) status codes, written from its callers.
package com.talbero.xpscache.constants;

/** Status of the link to the N4 center as carried by STATUS (id 12): 0 failure, 1 active, 2 resync. */
public final class BridgeExtendStatus {

  private BridgeExtendStatus() {
  }

  public static String toString(int inStatus) {
    switch (inStatus) {
      case 0:
        return "NETWORK_FAILURE";
      case 1:
        return "ACTIVE";
      case 2:
        return "NETWORK_RESYNC";
      default:
        return "UNKNOWN(" + inStatus + ")";
    }
  }
}
