package com.talbero.bridged.bridge2.session.networknodesinterface;

import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.xpsmessage.INetworkNodeDataSource;
import com.talbero.xpscache.xpsmessage.NetworkNodeMemoryDataSource;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;

/**
 * Wraps an in-memory node store: local changes are published to the cluster unless in test mode or
 * the node came from the N4 side, and every stored change is reported to the listener.
 */
public class BridgeNetworkNodeInMemorySource implements INetworkNodeDataSource, IMuleContextAware
{
  public BridgeNetworkNodeInMemorySource(@NotNull final NetworkNodesListener inNetworkNodesListener, boolean inIsTestMode)
  {
    _networkNodesListener = inNetworkNodesListener;

    // Strip a leading '/' from the scope name
    String scopeName = inNetworkNodesListener.getScopeName();
    // Throws on an empty scope name, and a null one fails before this; a name of "/" becomes the
    // empty string.
    if (scopeName.charAt(0) == '/')
    {
      scopeName = scopeName.substring(1);
    }
    _clientHelper = new ClientHelper(scopeName);
    // Test mode suppresses all publishing and the N4 load in getAllNodes, so no Mule client is
    // needed then.
    _isTestMode = inIsTestMode;
  }

  /**
   * Puts a new network node
   *
   * @param inKey
   * @param inNode
   */
  @Override
  public void newNetworkNode(String inKey, NetworkNode inNode)
  {
    try
    {
      //If testmode is enabled, don't publish the node changes
      if (!_isTestMode && !isNodeFromN4Side(inNode))
      {
        // Publishing happens before the memory store changes; if it throws, the node is neither
        // stored nor reported, and the error is only logged.
        publishNodeChanges(inNode);
      }

      // This store is written only after a successful publish, so a failed publish leaves memory
      // unchanged.
      _networkNodeMemoryDataSource.newNetworkNode(inKey, inNode);

      //Fire node inserted event
      _networkNodesListener.nodeInserted(inNode);
    }
    catch (Exception ignore)
    {
      LOGGER.error(ignore);
    }


  }

  /**
   * Updates an existing network node
   *
   * @param inKey
   * @param inNode
   */
  @Override
  public void updateNetworkNode(String inKey, NetworkNode inNode)
  {
    try
    {
      //If testmode is enabled, don't publish the node changes
      if (!_isTestMode && !isNodeFromN4Side(inNode))
      {
        // A null node throws here outside test mode, and the update is then dropped with a logged
        // error.
        publishNodeChanges(inNode);
      }

      // Retrieve the existing node first: the old value is passed to the listener,
      // and if it doesn't exist then it's a new node and an insert event is fired
      NetworkNode oldNode = _networkNodeMemoryDataSource.getNetworkNode(inKey);
      // The old value is read before it is overwritten, because the listener needs both old and
      // new.
      _networkNodeMemoryDataSource.updateNetworkNode(inKey, inNode);

      if(oldNode == null)
      {
        _networkNodesListener.nodeInserted(inNode);

        // If the new node is N4, then reset the JMS Group ID's so N4 can use them
        if(inNode != null && inNode.isNodeFromN4Side())
        {
          // Only an N4 node appearing for the first time triggers the reset; updates to a known N4
          // node do not.
          ClientHelper.resetJmsGroups();
          LOGGER.warn("Requesting JMS Group ID's reset to account for new N4 Node: " + inNode.toString());
        }
      }
      else
      {
        _networkNodesListener.nodeUpdated(oldNode, inNode);
      }
    }
    catch (Exception ignore)
    {
      LOGGER.error(ignore);
    }
  }

  private void publishNodeChanges(NetworkNode inNode) throws MuleException
  {
    _clientHelper.publishToGeneralClusterUpdateNode(_muleClient,inNode.getClusterServiceFieldChanges());
  }

  /**
   * Removes an existing network node
   *
   * @param inKey
   */
  @Override
  public void removeNetworkNode(String inKey)
  {
    try
    {
      // Removing an unknown key is not an error; nothing is stored or reported, but the removal
      // can still be published.
      NetworkNode oldNode = _networkNodeMemoryDataSource.getNetworkNode(inKey);
      if(oldNode != null){

        _networkNodeMemoryDataSource.removeNetworkNode(inKey);

        //Fire node deleted event
        _networkNodesListener.nodeDeleted(oldNode);
      }

      //Publish the removal after updating memory (done above)
      //When testmode is enabled, don't call functions in ClientHelper class.
      if (!_isTestMode && (oldNode == null || !isNodeFromN4Side(oldNode)))
      {
        _clientHelper.publishToGeneralClusterRemoveNode(_muleClient, inKey);
      }
    }
    catch (Exception ignore)
    {
      LOGGER.error(ignore);
    }
  }

  /**
   * Gets All the Network Nodes; on first call (outside test mode) they are loaded from N4
   *
   * @return Collection - All the Network Nodes
   */
  @Override
  public Collection<NetworkNode> getAllNodes()
  {
    // This empty list is never returned; every path either returns the N4 result or the memory
    // store.
    Collection<NetworkNode> allNodes = Collections.EMPTY_LIST;
    if (!isInitialized() && !_isTestMode)
    {
      try
      {
        LogUtils.forceLogAtInfo(LOGGER, "Get network nodes info from N4");
        // The N4 result is returned as-is, null entries included, while only the non-null ones are
        // copied into memory.
        allNodes = _clientHelper.syncCallToN4GetAllNodes(_muleClient);
        for (NetworkNode node : allNodes)
        {
          if (node != null)
          {
            _networkNodeMemoryDataSource.updateNetworkNode(node._key, node);
          }
        }
        // Set only after a full load; a failed load leaves it false, so the next call tries N4
        // again.
        _isInitialized = true;
        return allNodes;
      }
      catch (Exception e)
      {
        LOGGER.error("Error while getting all nodes from N4! Please ensure N4 Center node is up and running.", e);
        // On failure whatever is already in memory is returned, which may be empty or partial.
        return _networkNodeMemoryDataSource.getAllNodes();
      }
    }
    else
    {
      return _networkNodeMemoryDataSource.getAllNodes();
    }
  }

  /**
   * Get the Network Node for the given key
   *
   * @param inKey Key of the Node
   * @return NetworkNode
   */
  @Override
  public NetworkNode getNetworkNode(String inKey)
  {
    return _networkNodeMemoryDataSource.getNetworkNode(inKey);
  }

  /**
   * Get the cache from the source
   *
   * @return Map - Key is scopeUniqueKey and Value is NetworkNode
   */
  @Override
  public Map<String, NetworkNode> getCache()
  {
    return _networkNodeMemoryDataSource.getCache();
  }

  public Serializable createOrUpdateNode(Long inScopeLevel, Long inScopeGkey, FieldChanges inChanges)
  {
    // Always throws; callers must not use it with this source.
    throw new UnsupportedOperationException("This method is not supported");
  }


  @Override
  public void setMuleContext(final MuleContext inMuleContext)
  {
    _muleContext = inMuleContext;
    // Must be called before any publish or N4 load outside test mode, or those calls use a null
    // client and fail.
    _muleClient = new DefaultLocalMuleClient(inMuleContext);
  }

  private static boolean isNodeFromN4Side(@NotNull NetworkNode inNode)
  {
    return inNode.isNodeFromN4Side();
  }

  public boolean isInitialized()
  {
    return _isInitialized;
  }

  private static final Logger LOGGER = Logger.getLogger(BridgeNetworkNodeInMemorySource.class);
  private boolean _isInitialized;
  private NetworkNodesListener _networkNodesListener;
  private ClientHelper _clientHelper;
  private MuleContext _muleContext;
  private MuleClient _muleClient;
  private boolean _isTestMode;
  private INetworkNodeDataSource _networkNodeMemoryDataSource = new NetworkNodeMemoryDataSource();
}
