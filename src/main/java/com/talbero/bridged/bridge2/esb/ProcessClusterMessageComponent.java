/*
 * Handles cluster messages that arrive through a Mule callback and keeps this bridge's
 * network-node cache in step with the cluster, branching on the type of the original payload. A
 * single NetworkNode is written into the cache when it carries the session's scope or the global
 * scope. For a map of node collections keyed by scope name, only the entry for the session's scope
 * is applied. A FieldChanges payload whose cluster service status resolves to SHUTDOWN goes to
 * acknowledgeShutdownMessage. Every path returns null, and nothing happens until the
 * BridgeRouterSession is in the Mule registry and has a node-cache session.
 */
package com.talbero.bridged.bridge2.esb;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.framework.SystemField;
import com.talbero.framework.esb.listeners.callback.IJmsCallback;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.xpsmessage.INetworkNodeDataSource;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;

public class ProcessClusterMessageComponent implements IJmsCallback {
	
	private static final Logger LOGGER = Logger.getLogger(ProcessClusterMessageComponent.class);


	public Object onCall(MuleEventContext inMuleEventContext) throws Exception {
		MuleMessage msg = inMuleEventContext.getMessage();
		Object payload = msg.getOriginalPayload();
		
		// The session is looked up by name on every message rather than held in a field, so a
		// message that arrives before it is registered is dropped by the null check below.
		BridgeRouterSession bridgeRouterSession = 
				(BridgeRouterSession) inMuleEventContext.getMuleContext().getRegistry().get("BridgeRouterSession");
		
		if (bridgeRouterSession == null) {
			
			return null;
		}
		if (payload instanceof NetworkNode) {
			
			NetworkNode node = (NetworkNode) payload;
			// A node whose scope is neither this session's nor global is ignored; the cache update
			// is keyed by the node's _key.
			if (node.hasScope(bridgeRouterSession.getScopeName()) || node.hasGlobalScope()) {
				
				NetworkNodesCacheSession nodesCacheSession = bridgeRouterSession.getNetworkNodesCacheSession();
				if (nodesCacheSession != null) {
					
					nodesCacheSession.getNodeCacheManager().getNetworkNodeDataSource().updateNetworkNode(node._key, node);
				}
			}
		} else if (payload instanceof FieldChanges) {
			
			NetworkNodesCacheSession nodesCacheSession = bridgeRouterSession.getNetworkNodesCacheSession();
			if (nodesCacheSession == null) {
				
				return null;
			}
			FieldChanges changes = (FieldChanges) payload;
			String status = null;
			// status stays null when the change set has no cluster service status entry, and such
			// messages end at the next check.
			if (changes.getFieldChange(SystemField.CLUSTER_SERVICE_STATUS) != null) {
				
				status = (String) changes.getFieldChange(SystemField.CLUSTER_SERVICE_STATUS).getNewValue();
			}
			if (status == null) {
				
				return null;
			}
			NodeStatus nodeStatus = NodeStatus.get(status);
			// Calling equals on the constant means an unrecognised string that NodeStatus.get maps
			// to null simply fails the test; any status other than SHUTDOWN is ignored.
			if (!NodeStatus.SHUTDOWN.equals(nodeStatus)) {
				
				return null;
			}
			acknowledgeShutdownMessage(nodesCacheSession, changes);
		} else if (payload instanceof Map) {
			
			// The cast is unchecked. Only the value stored under this session's scope name is
			// read, so collections for other scopes are skipped.
			Map<String, Collection<NetworkNode>> nodes = (Map<String, Collection<NetworkNode>>) payload;
			Collection<NetworkNode> scopeNodes = nodes.get(bridgeRouterSession.getScopeName());
			if (scopeNodes != null) {
				
				NetworkNodesCacheSession nodesCacheSession = bridgeRouterSession.getNetworkNodesCacheSession();
				if (nodesCacheSession != null) {
					
					INetworkNodeDataSource nodeDataSource = nodesCacheSession.getNodeCacheManager().getNetworkNodeDataSource();
					for (NetworkNode node : scopeNodes) {														
						
						nodeDataSource.updateNetworkNode(node._key, node);																	
					}
				}
			}
		}
		return null;
	}

	private void acknowledgeShutdownMessage(NetworkNodesCacheSession inNetworkNodesCacheSession, FieldChanges inChanges) {
		
		String name = null;
		if (inChanges.getFieldChange(SystemField.CLUSTER_SERVICE_NAME) != null) {
			
			name = (String) inChanges.getFieldChange(SystemField.CLUSTER_SERVICE_NAME).getNewValue();
		}
		// A missing name leaves name null, which fails both equals checks, so only changes naming
		// "bridge" or "xps" reach the acknowledgement.
		if (!"bridge".equals(name) && !"xps".equals(name)) {
			
			return;
		}
		String type = (String) inChanges.getFieldChange(SystemField.CLUSTER_SERVICE_TYPE).getNewValue();
		LOGGER.warn(BridgeUtil.fmt(inNetworkNodesCacheSession, "Shutdown message received for " + type));
		inNetworkNodesCacheSession.acknowledgeShutdownMessage(type);
	}

}
