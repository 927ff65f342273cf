package com.talbero.bridged.bridge2.session.networknodesinterface;

import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * This is the event Listener on NetworkNodes.
 * Changes to nodes of its scope or the global scope that come from N4 or ECN4
 * are passed on to the NetworkNodesCacheSession, which notifies the clients.
 */
public class NetworkNodesListener
{
  public NetworkNodesListener(@NotNull final NetworkNodesCacheSession inSession, @NotNull final String inScopeName)
  {
    _session = inSession;
    _scopeName = inScopeName;
  }

  //
  //        These are the cluster event Listeners /////////////////////////////////////////
  //
  public void nodeInserted(NetworkNode inNetworkNode)
  {
    handleChange(null, inNetworkNode);
  }

  public void nodeUpdated(NetworkNode inOldNetworkNode, NetworkNode inNewNetworkNode)
  {
    handleChange(inOldNetworkNode, inNewNetworkNode);
  }

  public void nodeDeleted(NetworkNode inOldNetworkNode)
  {
    handleChange(inOldNetworkNode, null);
  }


  /**
   * Inserts carry only a new value, deletes only an old one; the one that is present decides scope
   * and origin.
   */
  private void handleChange(@Nullable final NetworkNode inOldValue, @Nullable final NetworkNode inNewValue)
  {
    final NetworkNode updateValue = inNewValue == null ? inOldValue : inNewValue;

    if (updateValue == null)
    {
      // Both values null means there is nothing to report.
      return;
    }

    // Check to see if the node is from our scope or a global scope.
    if (updateValue.hasScope(_scopeName) || updateValue.hasGlobalScope())
    {
      // As an extra sanity check, confirm that this Node entry came from either N4 or ECN4.
      if (isNodeFromN4Side(updateValue) || isNodeFromECN4Side(updateValue))
      {
        final Travelogue travelogue = new Travelogue("NetworkNodesListener.handleChange");
        // The old and new values are passed unchanged, so clients can tell an insert, update or
        // delete apart by which one is null.
        _session.notifyClients(inOldValue, inNewValue, updateValue, travelogue);
      }
    }
  }

  private static boolean isNodeFromN4Side(@NotNull final NetworkNode inNode)
  {
    return inNode.isNodeFromN4Side();
  }

  /**
   * Checks whether the node is an ECN4 service node.
   */
  private static boolean isNodeFromECN4Side(@NotNull final NetworkNode inNode)
  {
    String nodeType = inNode._type;
    // ECN4 is recognised only by these two service types.
    return "Ecn4BentoServerService".equals(nodeType) || "ECN4WebService".equals(nodeType);
  }

  public String getScopeName()
  {
    return _scopeName;
  }

  private final NetworkNodesCacheSession _session;
  private final String _scopeName;


}
