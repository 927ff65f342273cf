// Stub of the outside com.talbero.xpscache library: one service entry of the network node cache, written from its callers.
package com.talbero.xpscache.cache;

import com.talbero.framework.SystemField;
import com.talbero.framework.portal.FieldChanges;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * A service entry (type, name, state, address, times, ...) within a scope. Scopes are paths such as
 * "/OPR/CPX/FAC/YRD"; "/" is the global scope. Keys: a scope singleton is keyed
 * "&lt;scope&gt;/&lt;type&gt;" (one entry per type and scope, whatever its name), a named non-unique
 * entry "&lt;scope&gt;/&lt;type&gt;/&lt;name&gt;"; in the global scope "/&lt;type&gt;".
 */
public class NetworkNode implements Serializable {

  private static final long serialVersionUID = 1L;

  public String _key;
  public String _scope;
  public String _type;
  public String _name;
  public NodeStatus _state = NodeStatus.UNKNOWN;
  public String _ipAddress = "";
  public int _port = -1;
  public String _version;
  public String _info;
  /** Epoch ms, 0 = not known. */
  public long _startupTime;
  public long _heartbeatTime;
  public long _activityTime;
  public long _shutdownTime;
  public String _userName;
  /** Bytes, -1 = not known. */
  public long _memoryUsed = -1;
  public long _memoryMax = -1;
  /** True for the entries of this JVM's own services: their user and memory come from this process. */
  private transient boolean _ownProcess;

  public NetworkNode() {
  }

  public NetworkNode(NetworkNode inOther) {
    _key = inOther._key;
    _scope = inOther._scope;
    _type = inOther._type;
    _name = inOther._name;
    _state = inOther._state;
    _ipAddress = inOther._ipAddress;
    _port = inOther._port;
    _version = inOther._version;
    _info = inOther._info;
    _startupTime = inOther._startupTime;
    _heartbeatTime = inOther._heartbeatTime;
    _activityTime = inOther._activityTime;
    _shutdownTime = inOther._shutdownTime;
    _userName = inOther._userName;
    _memoryUsed = inOther._memoryUsed;
    _memoryMax = inOther._memoryMax;
    _ownProcess = inOther._ownProcess;
  }

  public static String calculateScopeSingletonNodeKey(String inScope, String inType) {
    return (inScope.endsWith("/") ? inScope : inScope + "/") + inType;
  }

  public static String calculateNodeKey(boolean inIsSingleton, String inScope, String inType, String inName) {
    String key = calculateScopeSingletonNodeKey(inScope, inType);
    return inIsSingleton ? key : key + "/" + inName;
  }

  /** @param inOwnProcess true when the node describes a service of this process */
  public static NetworkNode newScopeSingletonNode(boolean inOwnProcess, String inScope, String inType, String inName) {
    return newNode(inOwnProcess, true, inScope, inType, inName);
  }

  /** @param inOwnProcess true when the node describes a service of this process */
  public static NetworkNode newScopeNamedNonUniqueNode(boolean inOwnProcess, String inScope, String inType,
                                                       String inName) {
    return newNode(inOwnProcess, false, inScope, inType, inName);
  }

  private static NetworkNode newNode(boolean inOwnProcess, boolean inIsSingleton, String inScope, String inType,
                                     String inName) {
    NetworkNode node = new NetworkNode();
    node._key = calculateNodeKey(inIsSingleton, inScope, inType, inName);
    node._scope = inScope;
    node._type = inType;
    node._name = inName;
    node._ownProcess = inOwnProcess;
    if (inOwnProcess) {
      node._userName = System.getProperty("user.name");
      node.readMemory();
    }
    return node;
  }

  public boolean hasScope(String inScope) {
    return inScope != null && inScope.equals(_scope);
  }

  public boolean hasGlobalScope() {
    return hasScope("/");
  }

  /** N4 publishes its own services under types starting with "N4" (N4BentoService, N4GateService, ...). */
  public boolean isNodeFromN4Side() {
    return _type != null && _type.startsWith("N4");
  }

  /**
   * Heartbeat: stamps the heartbeat time (and, for this process's own services, the memory use).
   *
   * @return the node's cluster service status, see {@link #getClusterServiceFieldChanges()}
   */
  public FieldChanges refresh() {
    _heartbeatTime = System.currentTimeMillis();
    if (_ownProcess) {
      readMemory();
    }
    return getClusterServiceFieldChanges();
  }

  /** @return the state name, service name and service type under the {@link SystemField} CLUSTER_SERVICE_* ids */
  public FieldChanges getClusterServiceFieldChanges() {
    FieldChanges changes = new FieldChanges();
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_STATUS, _state.getName());
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_NAME, _name);
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_TYPE, _type);
    return changes;
  }

  /** Falls back to the loopback address when the host name does not resolve. */
  public void setIpAddressFromLocalHost() {
    try {
      _ipAddress = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      _ipAddress = InetAddress.getLoopbackAddress().getHostAddress();
    }
  }

  /** Sets the given fields; a null argument, or -1 for port and memory, leaves that field unchanged. */
  public void setSelectiveFields(NodeStatus inState, String inIpAddress, int inPort, String inVersion, String inInfo,
                                 Date inStartupTime, Date inHeartbeatTime, Date inActivityTime, Date inShutdownTime,
                                 String inUserName, long inMemoryUsed, long inMemoryMax) {
    _state = inState == null ? _state : inState;
    _ipAddress = inIpAddress == null ? _ipAddress : inIpAddress;
    _port = inPort == -1 ? _port : inPort;
    _version = inVersion == null ? _version : inVersion;
    _info = inInfo == null ? _info : inInfo;
    _startupTime = inStartupTime == null ? _startupTime : inStartupTime.getTime();
    _heartbeatTime = inHeartbeatTime == null ? _heartbeatTime : inHeartbeatTime.getTime();
    _activityTime = inActivityTime == null ? _activityTime : inActivityTime.getTime();
    _shutdownTime = inShutdownTime == null ? _shutdownTime : inShutdownTime.getTime();
    _userName = inUserName == null ? _userName : inUserName;
    _memoryUsed = inMemoryUsed == -1 ? _memoryUsed : inMemoryUsed;
    _memoryMax = inMemoryMax == -1 ? _memoryMax : inMemoryMax;
  }

  public void setStartupTimeNow() {
    _startupTime = System.currentTimeMillis();
  }

  public void setShutdownTimeNow() {
    _shutdownTime = System.currentTimeMillis();
  }

  public void setState(NodeStatus inState) {
    _state = inState;
  }

  private void readMemory() {
    Runtime runtime = Runtime.getRuntime();
    _memoryUsed = runtime.totalMemory() - runtime.freeMemory();
    _memoryMax = runtime.maxMemory();
  }

  @Override
  public String toString() {
    return "NetworkNode[" + _key + " " + _name + " " + _state + " " + _ipAddress + ":" + _port + " " + _version
        + (_info == null ? "" : " " + _info) + "]";
  }
}
