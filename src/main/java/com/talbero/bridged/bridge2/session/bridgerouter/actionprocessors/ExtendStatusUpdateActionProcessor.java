/*
 * Applies an extend status change. The raw integer status is mapped to a NodeStatus and stored on
 * the bridge node entry of the network nodes cache session, then the raw status is broadcast with
 * priority to bridge protocol sessions as message id 12. The ESB broadcast step sends nothing.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.ExtendStatusUpdateAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.cache.NodeStatus;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExtendStatusUpdateActionProcessor extends ActionProcessor
{
	private final ExtendStatusUpdateAction _statusAction;
	private final BridgeRouterSession _routerSession;
	private final NetworkNodesCacheSession _nodesCacheSession;

	public ExtendStatusUpdateActionProcessor(@NotNull ExtendStatusUpdateAction inAction, @NotNull BridgeRouterSession inSession, @NotNull NetworkNodesCacheSession inNodesCacheSession)
	{
		super(inAction);
		_statusAction = inAction;
		_routerSession = inSession;
		_nodesCacheSession = inNodesCacheSession;
	}

	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		// The cache state is set before broadcasting, so it changes even if forming the status
		// message fails below.
		_nodesCacheSession.getBridgeNodeEntry().setState(extendStatusToNodeStatus(_statusAction.getStatus()));

		broadcastToBridgeProtocolSessions();
		broadcastToEsbSessions();
	}
//----------------------------------------------------------------------------------------------

	private void broadcastToBridgeProtocolSessions() {
		// status message: id 12, one int field holding the status
		BridgeProtocolMessage statusMessage = BridgeProtocolMessage.newWithMessageId(12);
		try
		{
			statusMessage.writeInt(1);
			// The raw integer is sent, not the mapped NodeStatus, so receivers see values outside
			// 0 to 2 as they are rather than as UNKNOWN.
			statusMessage.writeInt(_statusAction.getStatus());

			BridgeProtocolMessageAction action = new BridgeProtocolMessageAction(_statusAction.getSource(), statusMessage);
			_routerSession.postPriorityToAllBridgeProtocolSessions(action, null);
		} catch (IOException e) {
			// On failure the error is only logged and no status message is posted.
			LOGGER.error("Error forming Status message : ", e);
		}
	}

	private void broadcastToEsbSessions() {
		// Nothing is sent to ESB sessions.
	}


	@NotNull
	private static NodeStatus extendStatusToNodeStatus(int inExtendStatus) {
		// Example: 1 gives ACTIVE, 0 gives NETWORK_FAILURE, 2 gives NETWORK_RESYNC, and any other
		// value, say 5 or -1, gives UNKNOWN, so the result is never null.
		switch(inExtendStatus) {
			case 1:
				return NodeStatus.ACTIVE;
			case 0:
				return NodeStatus.NETWORK_FAILURE;
			case 2:
				return NodeStatus.NETWORK_RESYNC;
			default:
				return NodeStatus.UNKNOWN;
		}
	}

	private static final Logger LOGGER = Logger.getLogger(ExtendStatusUpdateActionProcessor.class);
}
