/*
 * Forwards an action unchanged from the router session to every bridge protocol, ESB and N4
 * session, with no decoding or filtering. It works for any Action type, since it reads nothing but
 * the action's source.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;

import org.jetbrains.annotations.NotNull;

public class RouterPostingActionProcessor extends ActionProcessor
{
	private final BridgeRouterSession _routerSession;

	//----------------------------------------------------------------------------------------------
	public RouterPostingActionProcessor(@NotNull Action inAction,
										@NotNull BridgeRouterSession inSession)
//----------------------------------------------------------------------------------------------
	{
		super(inAction);
		_routerSession = inSession;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		// Unlike the update and remove processors, which pass null for ESB and N4, this passes the
		// original source session to all three posts.
		AbstractSession sourceSession = _action.getSource();
		_routerSession.postToAllBridgeProtocolSessions(_action, sourceSession);
		_routerSession.postToAllEsbSessions(_action, sourceSession);
		_routerSession.postToAllN4Sessions(_action, sourceSession);
	}
}
