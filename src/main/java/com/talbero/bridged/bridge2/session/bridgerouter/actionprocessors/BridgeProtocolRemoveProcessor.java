/*
 * Handles a REMOVE message from a bridge protocol session. It reads object metadata from the
 * message and drops the message if the metadata's table is not implemented in N4. Otherwise it
 * wraps a single remove element in a TransactionAction that keeps the message's travelogue. That
 * transaction is posted to bridge protocol, ESB and N4 sessions through the router session, and a
 * deserialization failure is logged and the message dropped without posting anything.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeProtocolRemoveProcessor extends ActionProcessor
{
	private BridgeProtocolMessageAction _messageAction;
	private BridgeRouterSession _routerSession;

	//----------------------------------------------------------------------------------------------
	public BridgeProtocolRemoveProcessor(@NotNull BridgeProtocolMessageAction inAction,
										 @NotNull BridgeRouterSession inSession)
//----------------------------------------------------------------------------------------------
	{
		super(inAction);
		_messageAction = inAction;
		_routerSession = inSession;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		XpsObjectMetadata meta;
		try {
			// The whole message body is read as one metadata record; on IOException nothing has
			// been built yet, so returning here posts nothing.
			meta = XpsObjectMetadata.newFromReadExternalClientStream(_messageAction.getMessage());
		} catch (IOException e) {
			LOGGER.info(BridgeUtil.fmt(_routerSession, "Exception deserializing object stream."), e);
			return;
		}

		final int tableId = meta.getTableId();
		// Tables not implemented in N4 are ignored outright, so no session, bridge protocol ones
		// included, sees this remove.
		if (!XpsDbManagerId.isTableImplementedInN4(tableId)) {
			LOGGER.info(BridgeUtil.fmt(_routerSession, XpsDbManagerId.getTableName(tableId) + " not yet implemented in N4. Ignoring."));
			return;
		}

		TransactionAction transaction = new TransactionAction(_routerSession, TransactionElement.newRemoveElement(meta), _messageAction.getSafeTravelogue());

		LOGGER.debug(BridgeUtil.fmt(_routerSession, "process REMOVE for: " + meta));

		// Only the bridge protocol post is given the source session; the ESB and N4 posts pass
		// null instead.
		_routerSession.postToAllBridgeProtocolSessions(transaction, _action.getSource());
		_routerSession.postToAllEsbSessions(transaction, null);
		_routerSession.postToAllN4Sessions(transaction, null);
	}

	private static final Logger  LOGGER	= Logger.getLogger(BridgeProtocolRemoveProcessor.class);

}
