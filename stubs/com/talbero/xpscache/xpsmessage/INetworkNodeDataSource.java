// Stub of the outside com.talbero.xpscache library: store behind the network node cache, written from its callers.
package com.talbero.xpscache.xpsmessage;

import com.talbero.xpscache.cache.NetworkNode;

import java.util.Collection;
import java.util.Map;

/** Store of network nodes keyed by {@code NetworkNode._key}. */
public interface INetworkNodeDataSource {
  void newNetworkNode(String inKey, NetworkNode inNode);

  /** Upsert. */
  void updateNetworkNode(String inKey, NetworkNode inNode);

  void removeNetworkNode(String inKey);

  Collection<NetworkNode> getAllNodes();

  /** @return the node stored under the key, or null */
  NetworkNode getNetworkNode(String inKey);

  /** @return read-only view of the store, keyed by node key */
  Map<String, NetworkNode> getCache();
}
