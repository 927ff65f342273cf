/*
 * Keeps the bridge's view of the network-node cache for one scope and relays node changes to
 * client sessions. The constructor creates a BridgeNetworkNodeInMemorySource whose
 * NetworkNodesListener points back at this session, then builds two NetworkNodeCacheManager
 * instances over that same source: a passive one used for reads and updates, and one that
 * registers the bridge's own service entries. Listener events come back through notifyClients as
 * NodeStatusUpdateAction objects posted to the router; actions handed to this session are run by
 * NodesCacheNodeActionProcessor. On terminate, bridge and XPS entries are written as SHUTDOWN, and
 * each write waits up to three seconds on a latch that acknowledgeShutdownMessage releases.
 */
package com.talbero.bridged.bridge2.session.networknodesinterface;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.networknodesinterface.actionprocessors.NodesCacheNodeActionProcessor;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.xpsmessage.INetworkNodeDataSource;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;

public class NetworkNodesCacheSession extends AbstractSession
{
  /**
   * The order of steps matters: _scopeName must be set before the listener and the registrations
   * use it, and the Mule context is given to the data source before either manager is created, so
   * the source has a MuleClient for its publish and N4 calls.
   */
  public NetworkNodesCacheSession(@NotNull final AbstractSession inRouter, @NotNull final Config inConfig, @NotNull final INetworkNodeUpdater inNodeUpdater, @NotNull MuleContext inMuleContext)
  {
    super("NODE-CACHE-SESSION", "NODES", inRouter, 1);


    _scopeName = inConfig._scopeName;

    //  Create the Node Cache manager ("passive" so it doesn't do anything else)
    final INetworkNodeDataSource networkNodeDataSource = new BridgeNetworkNodeInMemorySource(new NetworkNodesListener(this, _scopeName), inConfig.isTestMode());

    // Set mule context if the data source implements the IMuleContextAware interface
    if(networkNodeDataSource instanceof IMuleContextAware)
    {
      ((IMuleContextAware)networkNodeDataSource).setMuleContext(inMuleContext);
    }

    // Both managers wrap the same data source object, so entries registered through
    // _bridgeNodeManager are read back through _nodeCacheManager, for example by
    // registerBridgeServiceNodeShutdown.
    _nodeCacheManager = NetworkNodeCacheManager.initPassive(networkNodeDataSource);
    // This manager is responsible for maintaining a sense of our own status
    _bridgeNodeManager = NetworkNodeCacheManager.init(networkNodeDataSource);
    // Only the daemon entry gets the config and node updater and is kept in a field; the service
    // and control entries carry their listener ports and no updater.
    _bridgeDaemonNodeEntry = registerBridgeServiceNodeEntry(SERVICE_TYPE_BRIDGE_DAEMON, 0, inConfig, inNodeUpdater);
    registerBridgeServiceNodeEntry(SERVICE_TYPE_BRIDGE_SERVICE, inConfig._bridgeProtocolListenerPort, null, null);
    registerBridgeServiceNodeEntry(SERVICE_TYPE_BRIDGE_CONTROL, inConfig._commandLineListenerPort, null, null);

    // Runs after the bridge entries are registered; any XPS node of this scope still ACTIVE in the
    // cache is rewritten as FAILED.
    markXpsNetworkNodeEntriesFailed();

    // Client entries of this scope are removed last, so the cache starts with no SPARCSClient or
    // LiveViewClient nodes for this scope.
    removeClientNetworkNodeEntries();
  }


  @Override
  public void terminate()
  {
    LOGGER.info("Terminating.");
    // The session is terminated first; the heartbeat is then stopped before the bridge entries are
    // written as SHUTDOWN.
    super.terminate();



    _bridgeNodeManager.stopHeartbeat();

    // Each shutdown entry found can block for up to three seconds in waitTillMessageReached, so
    // terminate takes longer as more bridge and XPS entries exist.
    registerBridgeServicesShutdown();
    registerXpsServicesShutdown();


  }


  @Override
  public void handleNormalActions(@NotNull final List<Action> inActions)
  {
    LOGGER.trace(BridgeUtil.fmt(this, "handleNormalAction: " + inActions));
    // Normal and priority lists are handled the same way, one action at a time in list order.
    processActions(inActions);
  }


  @Override
  public void handlePriorityActions(@NotNull final List<Action> inActions)
  {
    LOGGER.trace(BridgeUtil.fmt(this, "handlePriorityAction: " + inActions));
    processActions(inActions);
  }

  /**
   * Method to send a message to all of the clients (in this scope) about a network (cache) change.
   *
   * @param inOldValue
   * @param inNewValue
   * @param inUpdateValue
   *
   */
  public void notifyClients(@Nullable final NetworkNode inOldValue, @Nullable final NetworkNode inNewValue, @NotNull final NetworkNode inUpdateValue,
                            @NotNull final Travelogue inTravelogue
  )
  {
    // The action goes to the router's priority queue rather than being handled here, so this
    // returns before any client is notified.
    final Action action = new NodeStatusUpdateAction(this, inOldValue, inNewValue, inUpdateValue, inTravelogue);
    _router.postPriority(action);
  }


  @NotNull
  public NetworkNode getBridgeNodeEntry()
  {
    return _bridgeDaemonNodeEntry;
  }


  @NotNull
  public NetworkNodeCacheManager getNodeCacheManager()
  {
    return _nodeCacheManager;
  }


  @NotNull
  public Collection<NetworkNode> getAllNetworkNodes()
  {
    // Nodes of this scope come first, followed by the nodes of the global scope "/".
    final Collection<NetworkNode> nodes = _nodeCacheManager.getNodesForScope(_scopeName);

    // Add the nodes of the global scope
    final Collection<NetworkNode> globalNodes = _nodeCacheManager.getNodesForScope("/");
    nodes.addAll(globalNodes);

    return nodes;
  }


  /**
   * Register a scope singleton service entry in the node cache.
   *
   * @param inType         Service type
   * @param inName         Service name
   * @param inIpAddress    Service IP address
   * @param inPortNumber   Service port
   * @param inState        Service state
   * @param inVersion      Service version
   */
  public void publishScopeSingletonServiceEntry(
      @NotNull final String inType, @NotNull final String inName,
      @NotNull final String inIpAddress, final int inPortNumber, @NotNull final String inState,
      @NotNull final String inVersion
  )
  {
    //  Make a "Scope Singleton" node entry for the specified service
    final NetworkNode node = NetworkNode.newScopeSingletonNode(false, _scopeName, inType, inName);

    // The caller's fields overwrite the defaults of the new singleton node before it is
    // registered.
    node._ipAddress = inIpAddress;
    node._port = inPortNumber;
    // The state string is turned into a NodeStatus through NodeStatus.get.
    node._state = NodeStatus.get(inState);
    node.setStartupTimeNow();
    node._version = inVersion;

    // false is passed here, as in publishServiceUpdate, where the same argument is marked replace;
    // the bridge's own entries pass true.
    _nodeCacheManager.registerNode(node, false, null);
  }


  /**
   * Send the status of all known nodes of this scope or the global scope to the given client (session)
   */
  public void sendAllNodeStatus(@NotNull final AbstractSession inToSession)
  {
    // All cached nodes are scanned and filtered here, instead of asking for the nodes of one
    // scope.
    final Collection<NetworkNode> nodes = _nodeCacheManager.getAllNodes();

    for (final NetworkNode node : nodes)
    {
      if (node.hasGlobalScope() || node.hasScope(_scopeName))
      {
        final Travelogue travelogue = new Travelogue("NetworkNodesCacheSession.sendAllNodeStatus");
        // The old value is null and the node is both the new and the update value, so the
        // receiving session sees each node as an insert.
        final Action action = new NodeStatusUpdateAction(this, null, node, node, travelogue);
        inToSession.postPriority(action);
      }
    }
  }


  private void processActions(@NotNull final List<Action> inActions)
  {
    for (final Action action : inActions)
    {
      processOneAction(action);
    }
  }


  private void processOneAction(@NotNull final Action inAction)
  {
    // The factory returns null for any kind it does not handle, and such actions are logged and
    // dropped without an exception.
    final ActionProcessor processor = processorFactory(inAction);
    if (processor == null)
    {
      LOGGER.error(BridgeUtil.fmt(this, "processAction: No processor found for action: " + inAction));
    }
    else
    {
      processor.process();
    }
  }


  @Nullable
  private ActionProcessor processorFactory(@NotNull final Action inAction)
  {
    switch (inAction.getKind())
    {
      // NODE_STATUS_UPDATE is the only kind this session processes; the processor gets this
      // session and the passive manager.
      case NODE_STATUS_UPDATE:
        return new NodesCacheNodeActionProcessor((NodeStatusUpdateAction) inAction, this, _nodeCacheManager);
      default:
        return null;
    }
  }


  /**
   * Register the singleton service status node entry in the node cache.
   *
   * @param inBridgeServiceType Service type
   * @param inPort              TCP Port
   * @param inConfig            Configuration
   * @param inNodeUpdater       Node updater
   */
  @NotNull
  private NetworkNode registerBridgeServiceNodeEntry(
      @NotNull final String inBridgeServiceType, final int inPort,
      @Nullable final Config inConfig,
      @Nullable final INetworkNodeUpdater inNodeUpdater
  )
  {

    // The version is "Bridge2 " followed by whatever version string the manifest gives.
    final String version = "Bridge2 " + NetworkNodeCacheManager.getVersionStringFromManifest();
    //  Make a "Scope Singleton" node entry for the bridge service
    final NetworkNode bridgeServiceEntry = NetworkNode.newScopeSingletonNode(true, _scopeName, inBridgeServiceType, SERVICE_NAME_BRIDGE);

    // The bridge daemon starts as STARTING, the other bridge services as ACTIVE
    if (SERVICE_TYPE_BRIDGE_DAEMON.equals(inBridgeServiceType))
    {
      // The daemon entry starts as STARTING, while the service and control entries go straight to
      // ACTIVE.
      bridgeServiceEntry._state = NodeStatus.STARTING;
    }
    else
    {
      bridgeServiceEntry._state = NodeStatus.ACTIVE;
    }
    // The IP address is taken from the local host, and the port is 0 for the daemon entry.
    bridgeServiceEntry.setIpAddressFromLocalHost();
    bridgeServiceEntry._port = inPort;
    bridgeServiceEntry._version = version;
    bridgeServiceEntry.setStartupTimeNow();

    // Register this node in the cache
    _bridgeNodeManager.registerNode(bridgeServiceEntry, true, inNodeUpdater);
    return bridgeServiceEntry;
  }

  // Delete existing SPARCS and LiveView clients from cache
  public final void removeClientNetworkNodeEntries()
  {
    // Removal is limited to this scope and to the two listed node types.
    _nodeCacheManager.removeAllNodesOfType(_scopeName, new String[]{"SPARCSClient", "LiveViewClient"});
  }

  // Mark the active XPS nodes of this scope as failed
  private void markXpsNetworkNodeEntriesFailed()
  {
    final Collection<NetworkNode> nodes = _nodeCacheManager.getNodesForScope(_scopeName);
    for (NetworkNode networkNode : nodes)
    {
      // Only nodes named xps that are ACTIVE change; a node already FAILED or SHUTDOWN is left
      // unchanged and not rewritten.
      if (SERVICE_NAME_XPS.equals(networkNode._name) && NodeStatus.ACTIVE.equals(networkNode._state))
      {
        networkNode._state = NodeStatus.FAILED;
        _nodeCacheManager.putNetworkNode(networkNode);
      }
    }
  }

  private void registerBridgeServiceNodeShutdown(@NotNull final String inBridgeServiceType)
  {
    // The key depends only on scope and service type, so it matches the key the constructor's
    // singleton entries were created with.
    final String key = NetworkNode.calculateScopeSingletonNodeKey(_scopeName, inBridgeServiceType);
    final NetworkNode bridgeServiceEntry = _nodeCacheManager.getRegisteredNode(key);
    // If the entry was never registered or has already been removed, nothing is published and no
    // wait happens.
    if (bridgeServiceEntry != null)
    {
      registerShutdown(bridgeServiceEntry);
    }
  }


  public void publishServiceUpdate(
      boolean inIsSingleton,
      @NotNull String inServiceType, @NotNull String inServiceName,
      @Nullable String inState, @Nullable String inIpAddress, int inPort,
      @Nullable String inVersion, @Nullable String inInfo, @Nullable Date inStartTime, @Nullable Date inHeartbeatTime, @Nullable Date inActivityTime, @Nullable Date inShutdownTime,
      @Nullable String inUserName, long inMemoryUsed, long inMemoryMax
  )
  {
    //  Get the node key for the service entry
    final String serviceKey = NetworkNode.calculateNodeKey(inIsSingleton, _scopeName, inServiceType, inServiceName);
    // An unknown service is first created and registered, as a singleton or as a named non-unique
    // node depending on inIsSingleton, and then updated like an existing one.
    NetworkNode node = _nodeCacheManager.getRegisteredNode(serviceKey);
    if (node == null)
    {
      node = inIsSingleton ? NetworkNode.newScopeSingletonNode(false, _scopeName, inServiceType, inServiceName) : NetworkNode
          .newScopeNamedNonUniqueNode(false, _scopeName, inServiceType, inServiceName);
      _nodeCacheManager.registerNode(node, false /*replace */, null);
    }

    //  Update selective fields
    node.setSelectiveFields(inState == null ? null : NodeStatus.get(inState), inIpAddress, inPort, inVersion, inInfo, inStartTime, inHeartbeatTime, inActivityTime,
                            inShutdownTime, inUserName
        , inMemoryUsed, inMemoryMax
    );

    // Put it back to the cache
    try
    {
      // A failed put is logged and swallowed, so the caller never sees the error even though the
      // fields were already set on the node.
      _nodeCacheManager.putNetworkNode(node);
    } catch(Exception ex)
    {
      LOGGER.error(BridgeUtil.fmt(this, "Error processing CONTROL/service-status-update message. Coherence ConnectionException."));
      // Just swallow for now
    }
  }

  @NotNull
  public NetworkNode xpsBentoToNetworkNode(@NotNull final BentoNode inRequest, @Nullable final NetworkNode inExistingNode)
  {
    final boolean isSingleton = inRequest.getBoolean("service-is-singleton");
    final String serviceType = inRequest.getString("service-type");
    final String serviceName = inRequest.getString("service-name");
    // An existing node is copied with the copy constructor, so the caller's node is not changed by
    // the field updates below.
    NetworkNode newNode = inExistingNode == null ?
        (isSingleton ? NetworkNode.newScopeSingletonNode(false, _scopeName, serviceType, serviceName)
            : NetworkNode.newScopeNamedNonUniqueNode(false, _scopeName, serviceType, serviceName))
        : new NetworkNode(inExistingNode);

    // Get fields

    final String state = inRequest.getString("state", null);
    final String ipAddress = inRequest.getString("ip-address", null);
    // A missing port becomes -1, and missing strings and times become null, before they are handed
    // to setSelectiveFields.
    final int port = inRequest.getInteger("port-number", -1);
    final String version = inRequest.getString("version", null);
    final String info = inRequest.getString("info", null);
    final Date startTime = inRequest.getInstant("start-time", null);
    final Date heartbeatTime = inRequest.getInstant("heartbeat-time", null);
    final Date activityTime = inRequest.getInstant("activity-time", null);
    final Date shutdownTime = inRequest.getInstant("shutdown-time", null);
    final String userName = inRequest.getString("user-name", null);
    long memoryUsed = inRequest.getLong("memory-used", -1L);  //  Default value of -1 means ignore
    long memoryMax = inRequest.getLong("memory-max", -1L);    //  Default value of -1 means ignore

    //  Update selective fields
    newNode.setSelectiveFields(state == null ? null : NodeStatus.get(state), ipAddress, port, version, info, startTime, heartbeatTime, activityTime, shutdownTime, userName
        , memoryUsed, memoryMax
    );

    // The node is only built and returned; nothing here writes it to the cache.
    return newNode;
  }


  public void removeService(boolean inIsSingleton, @NotNull String inServiceType, @NotNull String inServiceName)
  {
    // The key is built the same way as in publishServiceUpdate, so the same arguments remove the
    // entry that method created.
    final String serviceKey = NetworkNode.calculateNodeKey(inIsSingleton, _scopeName, inServiceType, inServiceName);
    _nodeCacheManager.deregisterNode(serviceKey);
  }


  public void postServiceNodeUpdate(
      @NotNull final String inServiceType, @NotNull final String inServiceName,
      @NotNull final String inServiceIpAddress, final int inServicePortNumber
  )
  {
    //Use a new active node for the service
    final NetworkNode serviceNode =
        NetworkNode.newScopeSingletonNode(false, _scopeName, inServiceType, inServiceName);
    // The node is always a fresh ACTIVE singleton and is put directly, without registerNode and
    // without copying fields from an existing entry.
    serviceNode._state = NodeStatus.ACTIVE;
    serviceNode._ipAddress = inServiceIpAddress;
    serviceNode._port = inServicePortNumber;

    _nodeCacheManager.putNetworkNode(serviceNode);
  }

  public void acknowledgeShutdownMessage(String inBridgeServiceType)
  {
    // Before the first registerShutdown the latch is null, so an early acknowledgement does
    // nothing.
    if (_shutdownLatch != null)
    {
      // The count goes down on whichever latch is current; registerShutdown replaces it for each
      // entry.
      _shutdownLatch.countDown();
      LOGGER.warn(BridgeUtil.fmt(this, "Shutting down " + inBridgeServiceType));
    }

  }


  private void registerBridgeServicesShutdown()
  {
    registerBridgeServiceNodeShutdown(SERVICE_TYPE_BRIDGE_DAEMON);
    registerBridgeServiceNodeShutdown(SERVICE_TYPE_BRIDGE_SERVICE);
    registerBridgeServiceNodeShutdown(SERVICE_TYPE_BRIDGE_CONTROL);
    registerBridgeServiceNodeShutdown(SERVICE_TYPE_BRIDGE_CONTROL);
  }


  /**
   * register all the XPS services as shutdown
   */
  private void registerXpsServicesShutdown()
  {

    final Collection<NetworkNode> xpsServices = _nodeCacheManager.getNodesOfName(_scopeName, SERVICE_NAME_XPS);
    if (!xpsServices.isEmpty())
    {
      for (final NetworkNode node : xpsServices)
      {
        registerShutdown(node);
      }
    }
  }


  private void registerShutdown(final NetworkNode inNode)
  {
    // State and shutdown time are set on the node before it is put, so the published entry already
    // carries SHUTDOWN.
    inNode._state = NodeStatus.SHUTDOWN;
    inNode.setShutdownTimeNow();

    try
    {
      LOGGER.warn(BridgeUtil.fmt(this, "Publish shutdown message for " + inNode._type));
      // The latch is created before the put, so an acknowledgement that arrives during the put
      // still releases this wait.
      _shutdownLatch = new CountDownLatch(1);
      _nodeCacheManager.putNetworkNode(inNode);  //put shutdown status of node
      waitTillMessageReached();
    }
    catch (Exception e)
    {
      //do nothing since we are shutting down anyway.
    }
  }


  // Wait up to 3 seconds for the shutdown message to be acknowledged
  private void waitTillMessageReached()
  {
    try
    {
      // The boolean returned by await is ignored, so a timeout and an acknowledgement both let
      // shutdown go on, after at most 3000 milliseconds.
      _shutdownLatch.await(3000, TimeUnit.MILLISECONDS);

    }
    catch (InterruptedException e)
    {
      // An interrupt ends the wait early and is only logged.
      LOGGER.error(e.getMessage());

    }
  }

  private final String _scopeName;

  /**
   * _bridgeNodeManager holds the bridge's own entries and its heartbeat, and _nodeCacheManager
   * serves every other read and write.
   */
  private final NetworkNodeCacheManager _bridgeNodeManager, _nodeCacheManager;
  /**
   * The daemon entry registered in the constructor, returned by getBridgeNodeEntry.
   */
  private final NetworkNode _bridgeDaemonNodeEntry;

  public final static String SERVICE_NAME_BRIDGE = "bridge";
  public final static String SERVICE_NAME_XPS = "xps";
  public final static String SERVICE_TYPE_BRIDGE_DAEMON = "BridgeDaemon";
  private final static String SERVICE_TYPE_BRIDGE_SERVICE = "BridgeService";
  private final static String SERVICE_TYPE_BRIDGE_CONTROL = "BridgeControl";


  private static final Logger LOGGER = Logger.getLogger(NetworkNodesCacheSession.class);
  /**
   * Replaced with a new single-count latch for each shutdown entry and counted down by
   * acknowledgeShutdownMessage.
   */
  private CountDownLatch _shutdownLatch;
}
