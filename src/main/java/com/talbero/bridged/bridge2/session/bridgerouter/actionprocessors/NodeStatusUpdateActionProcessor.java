/*
 * Routes a network node status update from the router session. Every update is posted with
 * priority to the network nodes cache sessions. Bridge protocol and ESB sessions receive it only
 * if the node's service type is in their own list and the update changes state, address or port.
 * Each post passes the action's source session along.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;

//------------------------------------------------------------------------------------------------
public class NodeStatusUpdateActionProcessor extends ActionProcessor
//------------------------------------------------------------------------------------------------
{
	private final NodeStatusUpdateAction _updateAction;
	private final BridgeRouterSession _routerSession;

	public NodeStatusUpdateActionProcessor(@NotNull NodeStatusUpdateAction inAction,
											@NotNull BridgeRouterSession inSession)
	//----------------------------------------------------------------------------------------------
	{
		super(inAction);
		_updateAction = inAction;
		_routerSession = inSession;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		// The network nodes cache sessions always see this action.
		_routerSession.postPriorityToAllNodesCacheSessions(_updateAction, _action.getSource());

		// The type check runs first, so a node of any other type never reaches bridge protocol
		// sessions, however much it changed.
		if (xpsWantsUpdate())
		{
			_routerSession.postPriorityToAllBridgeProtocolSessions(_updateAction, _action.getSource());
		}

		if (esbWantsUpdate()){
			_routerSession.postPriorityToAllEsbSessions(_updateAction, _action.getSource());
		}

	}
	//----------------------------------------------------------------------------------------------

	private boolean nodesCacheWantsUpdate()
			//-----------------------------
	{
		// Always post to the NetworkNodesCacheSessions
		return true;
	}
	//-----------------------------

	private boolean xpsWantsUpdate() // bridge protocol sessions only get updates for these service types
			//------------------------------
	{
		NetworkNode updateValue = _updateAction.getUpdate();
		// The type is read from getUpdate(), while the change test below compares getOld() and
		// getNew().
		final String type = updateValue._type;
		if ("ECN4WebService".equals(type) ||
				"Ecn4BentoServerService".equals(type) ||
				"N4BentoService".equals(type) ||
				"N4ApexMessageService".equals(type)) {
			return hasUsefulStateChange();
		}
		return false;
	}


	//-----------------------------
	private boolean esbWantsUpdate() // ESB sessions only get updates for these service types
			//------------------------------
	{
		// N4BentoService is in both this list and the bridge protocol one, so its updates can
		// reach both kinds of session.
		NetworkNode updateValue = _updateAction.getUpdate();
		final String type = updateValue._type;
		if ("ExpertDeckerService".equals(type) ||
				"XPSMessageService".equals(type) ||
				"N4BentoService".equals(type)) {
			return hasUsefulStateChange();
		}
		return false;
	}

	private boolean hasUsefulStateChange()// only updates where state, address or port changed are worth posting
	//----------------------------
	{
		// Example: old and new both present with equal state and ipAddress and port 80 on both
		// sides gives false; a port change to 81, or a null old value for a newly seen node, gives
		// true.
		NetworkNode oldValue = _updateAction.getOld();
		NetworkNode newValue = _updateAction.getNew();

		// already exists, and state, address and port are unchanged
		if (oldValue != null && newValue != null && // either side may be null
				oldValue._state.equals(newValue._state)	&&
				oldValue._ipAddress.equals(newValue._ipAddress) &&
				oldValue._port == newValue._port)
		{
			return false;
		}
		// A missing old or new value counts as a change, so nodes that appear or disappear are
		// posted.
		return true;
	}

}
