// Stub of the outside com.talbero.xpscache library: hook that refreshes a registered node before each heartbeat, written from its callers.
package com.talbero.xpscache.cache;

/** Called by an active {@link NetworkNodeCacheManager} on each heartbeat, before the node is written back. */
public interface INetworkNodeUpdater {
  void updateNode(NetworkNode inNode);
}
