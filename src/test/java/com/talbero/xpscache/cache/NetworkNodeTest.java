package com.talbero.xpscache.cache;

import com.talbero.framework.SystemField;
import com.talbero.framework.portal.FieldChanges;

import org.junit.Test;

import static org.junit.Assert.*;

public class NetworkNodeTest {

  private static final String SCOPE = "/OPERATOR/COMPLEX/FACILITY/YARD";

  @Test
  public void singletonKeysAgreeAndIgnoreTheName() {
    String key = NetworkNode.newScopeSingletonNode(false, SCOPE, "BridgeDaemon", "bridge")._key;
    assertEquals(SCOPE + "/BridgeDaemon", key);
    assertEquals(key, NetworkNode.calculateNodeKey(true, SCOPE, "BridgeDaemon", "other"));
    assertEquals(key, NetworkNode.calculateScopeSingletonNodeKey(SCOPE, "BridgeDaemon"));
    assertEquals("/BridgeDaemon", NetworkNode.calculateScopeSingletonNodeKey("/", "BridgeDaemon"));
  }

  @Test
  public void nonUniqueKeysDifferByName() {
    String a = NetworkNode.newScopeNamedNonUniqueNode(false, SCOPE, "SPARCSClient", "a")._key;
    assertEquals(a, NetworkNode.calculateNodeKey(false, SCOPE, "SPARCSClient", "a"));
    assertNotEquals(a, NetworkNode.calculateNodeKey(false, SCOPE, "SPARCSClient", "b"));
    assertNotEquals(a, NetworkNode.calculateScopeSingletonNodeKey(SCOPE, "SPARCSClient"));
  }

  @Test
  public void scopes() {
    NetworkNode node = NetworkNode.newScopeSingletonNode(false, SCOPE, "XPSDaemon", "xps");
    assertTrue(node.hasScope(SCOPE));
    assertFalse(node.hasScope("/OPERATOR/COMPLEX/FACILITY"));
    assertFalse(node.hasGlobalScope());
    assertTrue(NetworkNode.newScopeSingletonNode(false, "/", "N4BentoService", "n4").hasGlobalScope());
  }

  @Test
  public void refreshStampsHeartbeatAndGivesClusterServiceStatus() {
    NetworkNode node = NetworkNode.newScopeSingletonNode(true, SCOPE, "BridgeDaemon", "bridge");
    node.setState(NodeStatus.SHUTDOWN);
    FieldChanges changes = node.refresh();
    assertTrue(node._heartbeatTime > 0);
    assertEquals(NodeStatus.SHUTDOWN,
                 NodeStatus.get((String) changes.getFieldChange(SystemField.CLUSTER_SERVICE_STATUS).getNewValue()));
    assertEquals("bridge", changes.getFieldChange(SystemField.CLUSTER_SERVICE_NAME).getNewValue());
    assertEquals("BridgeDaemon", changes.getFieldChange(SystemField.CLUSTER_SERVICE_TYPE).getNewValue());
  }

  @Test
  public void selectiveFieldsLeaveNullAndMinusOneUnchanged() {
    NetworkNode node = NetworkNode.newScopeSingletonNode(false, SCOPE, "XPSDaemon", "xps");
    node.setSelectiveFields(NodeStatus.ACTIVE, "10.0.0.1", 13005, "v1", null, null, null, null, null, "u", 5, 9);
    NetworkNode copy = new NetworkNode(node);
    copy.setSelectiveFields(null, null, -1, null, "info", null, null, null, null, null, -1, 7);
    assertEquals(NodeStatus.ACTIVE, copy._state);
    assertEquals("10.0.0.1", copy._ipAddress);
    assertEquals(13005, copy._port);
    assertEquals(5, copy._memoryUsed);
    assertEquals(7, copy._memoryMax);
    assertEquals("info", copy._info);
    assertNull(node._info);
  }

  @Test
  public void nodeStatusNamesRoundTrip() {
    for (NodeStatus status : NodeStatus.values()) {
      assertSame(status, NodeStatus.get(status.getName()));
    }
  }
}
