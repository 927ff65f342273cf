package com.talbero.xpscache.cache;

import com.talbero.xpscache.xpsmessage.INetworkNodeDataSource;
import com.talbero.xpscache.xpsmessage.NetworkNodeMemoryDataSource;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

public class NetworkNodeCacheManagerTest {

  private static final String SCOPE = "/O/C/F/Y";

  private final INetworkNodeDataSource _source = new NetworkNodeMemoryDataSource();
  private final NetworkNodeCacheManager _passive = NetworkNodeCacheManager.initPassive(_source);

  private static NetworkNode node(String inScope, String inType, String inName) {
    return NetworkNode.newScopeNamedNonUniqueNode(false, inScope, inType, inName);
  }

  @Test
  public void replaceDecidesWhetherAnExistingEntryIsKept() {
    NetworkNode first = NetworkNode.newScopeSingletonNode(false, SCOPE, "XPSDaemon", "xps");
    NetworkNode second = new NetworkNode(first);
    _passive.registerNode(first, false, null);
    _passive.registerNode(second, false, null);
    assertSame(first, _passive.getRegisteredNode(first._key));
    _passive.registerNode(second, true, null);
    assertSame(second, _passive.getRegisteredNode(first._key));
  }

  @Test
  public void scopeQueriesRemovalAndSharingBetweenManagers() {
    NetworkNodeCacheManager active = NetworkNodeCacheManager.init(_source);
    try {
      NetworkNode client = node(SCOPE, "SPARCSClient", "c1");
      active.registerNode(client, true, null);
      _passive.registerNode(node(SCOPE, "XPSDaemon", "xps"), false, null);
      _passive.registerNode(node("/", "N4BentoService", "n4"), false, null);
      assertSame(client, _passive.getRegisteredNode(client._key));
      assertEquals(3, active.getAllNodes().size());

      Collection<NetworkNode> scoped = _passive.getNodesForScope(SCOPE);
      assertEquals(2, scoped.size());
      scoped.clear();
      assertEquals(1, _passive.getNodesOfName(SCOPE, "xps").size());

      _passive.removeAllNodesOfType(SCOPE, new String[]{"SPARCSClient", "LiveViewClient"});
      assertNull(active.getRegisteredNode(client._key));
      assertEquals(1, _passive.getNodesForScope(SCOPE).size());
      _passive.deregisterNode(_passive.getNodesOfName(SCOPE, "xps").iterator().next());
      assertTrue(active.getNodesForScope(SCOPE).isEmpty());
    } finally {
      active.stopHeartbeat();
    }
  }

  @Test
  public void heartbeatCallsTheUpdaterAndWritesTheNode() throws Exception {
    NetworkNodeCacheManager active = NetworkNodeCacheManager.init(_source, 10);
    CountDownLatch beat = new CountDownLatch(1);
    NetworkNode own = NetworkNode.newScopeSingletonNode(true, SCOPE, "BridgeDaemon", "bridge");
    active.registerNode(own, true, n -> {
      n._info = "inq#1";
      _source.removeNetworkNode(n._key); // the beat must write it back
      beat.countDown();
    });
    assertTrue(beat.await(5, TimeUnit.SECONDS));
    active.stopHeartbeat();
    NetworkNode stored = _passive.getRegisteredNode(own._key);
    assertEquals("inq#1", stored._info);
    assertTrue(stored._heartbeatTime > 0);
  }
}
