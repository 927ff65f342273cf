/*
 * On each call, refreshes this bridge's own node entry and returns the resulting FieldChanges as
 * the outbound payload. The message is tagged with the session scope, the "NetworkNode" channel
 * and an UPDATE message kind. Until the BridgeRouterSession is registered and has a node-cache
 * session, the method returns null and publishes nothing.
 */
package com.talbero.bridged.bridge2.esb;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.framework.esb.listeners.callback.IJmsCallback;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.xpscache.esb.message.MessageKind;

import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;

public class PublishClusterHeartBeatComponent implements IJmsCallback {

	private static final Logger LOGGER = Logger.getLogger(PublishClusterHeartBeatComponent.class);
	
	@Override
	public Object onCall(MuleEventContext inMuleEventContext) throws Exception {
			ESBServerHelper.getCoordinateFromEnvironment();
		
		BridgeRouterSession bridgeRouterSession = 
				(BridgeRouterSession) inMuleEventContext.getMuleContext().getRegistry().get("BridgeRouterSession");
		
		if (bridgeRouterSession == null) {
			
			LOGGER.warn("Bridge Router Session is called before initialized");
			return null;
		}
		
		NetworkNodesCacheSession nodesCacheSession = bridgeRouterSession.getNetworkNodesCacheSession();
		if (nodesCacheSession == null) {
			
			return null;
		}
		
		// refresh() on the bridge node entry supplies the field changes that are returned below as
		// the heartbeat content.
		FieldChanges fcs = nodesCacheSession.getBridgeNodeEntry().refresh();
		
		MuleMessage message = inMuleEventContext.getMessage();
		// These three outbound properties carry the routing metadata for the payload: the scope it
		// belongs to, the channel, and the kind of change.
		message.setOutboundProperty("Sparcs_Scope", bridgeRouterSession.getScopeName());
		message.setOutboundProperty("Sparcs_MessageChannel", "NetworkNode");
		message.setOutboundProperty("Sparcs_MessageKind", MessageKind.UPDATE.name());
		
		return fcs;
	}

}
