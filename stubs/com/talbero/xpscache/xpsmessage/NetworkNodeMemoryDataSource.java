// Stub of the outside com.talbero.xpscache library: plain in-memory network node store, written from its callers.
package com.talbero.xpscache.xpsmessage;

import com.talbero.xpscache.cache.NetworkNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe map store; it publishes nothing. */
public class NetworkNodeMemoryDataSource implements INetworkNodeDataSource {

  private final Map<String, NetworkNode> _nodes = new ConcurrentHashMap<>();

  @Override
  public void newNetworkNode(String inKey, NetworkNode inNode) {
    _nodes.put(inKey, inNode);
  }

  @Override
  public void updateNetworkNode(String inKey, NetworkNode inNode) {
    _nodes.put(inKey, inNode);
  }

  @Override
  public void removeNetworkNode(String inKey) {
    _nodes.remove(inKey);
  }

  /** @return a snapshot */
  @Override
  public Collection<NetworkNode> getAllNodes() {
    return new ArrayList<>(_nodes.values());
  }

  @Override
  public NetworkNode getNetworkNode(String inKey) {
    return _nodes.get(inKey);
  }

  @Override
  public Map<String, NetworkNode> getCache() {
    return Collections.unmodifiableMap(_nodes);
  }
}
