// Stub of the outside com.talbero.xpscache library: network node cache over a node data source, with a heartbeat for owned nodes, written from its callers.
package com.talbero.xpscache.cache;

import com.talbero.xpscache.xpsmessage.INetworkNodeDataSource;
import com.talbero.xpscache.xpsmessage.NetworkNodeMemoryDataSource;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.log4j.Logger;

/**
 * Reads and writes network nodes through an {@link INetworkNodeDataSource}; managers made over the
 * same data source see the same entries. An active manager ({@link #init}) also heartbeats the nodes
 * registered through it: every {@link #HEARTBEAT_INTERVAL_MS} it calls the node's updater, stamps the
 * heartbeat ({@link NetworkNode#refresh()}) and writes the node back to the data source. A passive
 * manager has no heartbeat.
 */
public class NetworkNodeCacheManager {

  static final long HEARTBEAT_INTERVAL_MS = 5000;

  private static final Logger LOGGER = Logger.getLogger(NetworkNodeCacheManager.class);

  private final INetworkNodeDataSource _dataSource;
  /** Key to (node, updater or null) of the nodes this manager heartbeats; empty when passive. */
  private final Map<String, Map.Entry<NetworkNode, INetworkNodeUpdater>> _heartbeatNodes = new ConcurrentHashMap<>();
  /** Null when passive. */
  private final ScheduledExecutorService _heartbeat;

  private NetworkNodeCacheManager(INetworkNodeDataSource inDataSource, long inHeartbeatMillis) {
    _dataSource = inDataSource;
    if (inHeartbeatMillis > 0) {
      _heartbeat = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "NetworkNodeHeartbeat");
        thread.setDaemon(true);
        return thread;
      });
      _heartbeat.scheduleWithFixedDelay(this::heartbeat, inHeartbeatMillis, inHeartbeatMillis, TimeUnit.MILLISECONDS);
    } else {
      _heartbeat = null;
    }
  }

  public static NetworkNodeCacheManager init(INetworkNodeDataSource inDataSource) {
    return init(inDataSource, HEARTBEAT_INTERVAL_MS);
  }

  static NetworkNodeCacheManager init(INetworkNodeDataSource inDataSource, long inHeartbeatMillis) {
    return new NetworkNodeCacheManager(inDataSource, inHeartbeatMillis);
  }

  /** Passive manager over a new, empty in-memory data source. */
  public static NetworkNodeCacheManager initPassive() {
    return initPassive(new NetworkNodeMemoryDataSource());
  }

  public static NetworkNodeCacheManager initPassive(INetworkNodeDataSource inDataSource) {
    return new NetworkNodeCacheManager(inDataSource, 0);
  }

  /** @return the Implementation-Version of the manifest of the jar holding this class, or "unknown" */
  public static String getVersionStringFromManifest() {
    Package pkg = NetworkNodeCacheManager.class.getPackage();
    String version = pkg == null ? null : pkg.getImplementationVersion();
    return version == null ? "unknown" : version;
  }

  public INetworkNodeDataSource getNetworkNodeDataSource() {
    return _dataSource;
  }

  /**
   * Stores the node under its key. When an entry with that key exists it is kept unless inReplace.
   * An active manager heartbeats each node it stored, calling inUpdater (may be null) first.
   */
  public void registerNode(NetworkNode inNode, boolean inReplace, INetworkNodeUpdater inUpdater) {
    NetworkNode existing = _dataSource.getNetworkNode(inNode._key);
    if (existing == null) {
      _dataSource.newNetworkNode(inNode._key, inNode);
    } else if (inReplace) {
      _dataSource.updateNetworkNode(inNode._key, inNode);
    } else {
      return;
    }
    if (_heartbeat != null) {
      _heartbeatNodes.put(inNode._key, new AbstractMap.SimpleImmutableEntry<>(inNode, inUpdater));
    }
  }

  public void deregisterNode(String inKey) {
    _heartbeatNodes.remove(inKey);
    _dataSource.removeNetworkNode(inKey);
  }

  public void deregisterNode(NetworkNode inNode) {
    deregisterNode(inNode._key);
  }

  /** Writes the node (insert or update) under its key. */
  public void putNetworkNode(NetworkNode inNode) {
    _dataSource.updateNetworkNode(inNode._key, inNode);
  }

  /** @return the node stored under the key, or null */
  public NetworkNode getRegisteredNode(String inKey) {
    return _dataSource.getNetworkNode(inKey);
  }

  /** @return all nodes of all scopes as the data source gives them (which may load them first), nulls left out */
  public Collection<NetworkNode> getAllNodes() {
    List<NetworkNode> nodes = new ArrayList<>(_dataSource.getAllNodes());
    nodes.removeIf(Objects::isNull);
    return nodes;
  }

  /** @return a new, modifiable list of the stored nodes of exactly this scope */
  public Collection<NetworkNode> getNodesForScope(String inScope) {
    return select(node -> node.hasScope(inScope));
  }

  public Collection<NetworkNode> getNodesOfName(String inScope, String inName) {
    return select(node -> node.hasScope(inScope) && inName.equals(node._name));
  }

  public void removeAllNodesOfType(String inScope, String[] inTypes) {
    List<String> types = Arrays.asList(inTypes);
    for (NetworkNode node : select(node -> node.hasScope(inScope) && types.contains(node._type))) {
      deregisterNode(node);
    }
  }

  /** Stops the heartbeat and waits for a beat in progress to end, so no later beat overwrites the node. */
  public void stopHeartbeat() {
    if (_heartbeat != null) {
      _heartbeat.shutdown();
      try {
        _heartbeat.awaitTermination(HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private ArrayList<NetworkNode> select(Predicate<NetworkNode> inFilter) {
    ArrayList<NetworkNode> nodes = new ArrayList<>();
    for (NetworkNode node : _dataSource.getCache().values()) {
      if (inFilter.test(node)) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  private void heartbeat() {
    for (Map.Entry<NetworkNode, INetworkNodeUpdater> entry : _heartbeatNodes.values()) {
      NetworkNode node = entry.getKey();
      try {
        if (entry.getValue() != null) {
          entry.getValue().updateNode(node);
        }
        node.refresh();
        _dataSource.updateNetworkNode(node._key, node);
      } catch (RuntimeException e) {
        // A failing node must not end the periodic task for the others.
        LOGGER.error("Heartbeat failed for " + node, e);
      }
    }
  }
}
