/*
 * Forwards one network node status change to the ESB session. A null new value is sent as a delete
 * built from the update, and anything else is sent as the new node. Travelogue events bracket the
 * send, and the collected trail is logged at debug level at the end.
 */
package com.talbero.bridged.bridge2.session.bridgeesbinterface.actionprocessors;

import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.BridgeEsbSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.cache.NetworkNode;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeEsbNodeStatusUpdateProcessor extends ActionProcessor {

	public BridgeEsbNodeStatusUpdateProcessor( @NotNull NodeStatusUpdateAction inAction, @NotNull BridgeEsbSession inSession ) {
		super( inAction );

		_updateAction = inAction;
		_session = inSession;
	}

	@Override
	public void process( ) {
		Travelogue tg = _action.getSafeTravelogue( );
		tg.recordEvent( "BridgeEsbNodeStatusUpdateProcessor.process: begin." );

		final NetworkNode newValue = _updateAction.getNew( );

		LOGGER.debug( BridgeUtil.fmt( _session, "BridgeEsbNodeStatusUpdateProcessor.process " + ( newValue == null ? "delete: " : "update: " ) + _updateAction ) );

		// The same null test picks both the wording of the log line above and the message sent
		// here; the delete is keyed by getUpdate() because there is no new node to send.
		if( newValue == null ) {
			_session.sendDeleteNetworkNode( _updateAction.getUpdate( ) );
		} else {
			_session.sendNetworkNode( newValue );
		}

		tg.recordEvent( "BridgeEsbNodeStatusUpdateProcessor.process: complete." );
		tg.log( "BridgeEsbNodeStatusUpdateProcessor.process", BridgeEsbNodeStatusUpdateProcessor.LOGGER, Level.DEBUG );
	}

	private NodeStatusUpdateAction _updateAction;
	private BridgeEsbSession _session;

	private static final Logger LOGGER = Logger.getLogger( BridgeEsbNodeStatusUpdateProcessor.class );
}
