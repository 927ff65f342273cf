/*
 * Turns a PUT message into a transaction and sends it out. It deserializes one XpsObject, drops it
 * if its table is not implemented in N4, and picks an update or insert element depending on
 * whether the router's cache already holds the object's meta. The resulting TransactionAction is
 * posted to the bridge-protocol, ESB and N4 sessions. A deserialization failure is logged at info
 * level and dropped with no reply to the client.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class    BridgeProtocolPutProcessor
    extends     ActionProcessor
{
    private BridgeProtocolMessageAction _messageAction;
    private BridgeRouterSession         _routerSession;

    public BridgeProtocolPutProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession )
    {
        super( inAction );
        _messageAction = inAction;
        _routerSession = inSession;
    }

    @Override
    public void process()
    {
        XpsObject obj;
        try
        {
            obj = XpsObject.newFromReadExternalClientStream( _messageAction.getMessage() );
        }
        catch ( IOException e )
        {
            LOGGER.info( BridgeUtil.fmt( _routerSession, "Exception deserializing object stream." ), e );
            return;
        }

        int tableId = obj.getTableId();
        // Unsupported tables are logged and ignored; the sender is not told.
        if ( ! XpsDbManagerId.isTableImplementedInN4( tableId) )
        {
            LOGGER.info( BridgeUtil.fmt( _routerSession,
                XpsDbManagerId.getTableName( tableId ) + " not yet implemented in N4. Ignoring." ) );
            return;
        }

        // The choice between update and insert depends on the cache's contents at this moment.
        boolean objectExists = _routerSession.objectExistsInCache( obj.meta() );
        TransactionAction transaction = new TransactionAction( _routerSession,
                objectExists ? TransactionElement.newUpdateElement( obj )
                             : TransactionElement.newInsertElement( obj ),
                _messageAction.getSafeTravelogue() );

        LOGGER.debug( BridgeUtil.fmt( _routerSession,
                "process PUT for " + (objectExists ? "update" : "insert") + ": " + obj ) );
        // The sending session is passed to the bridge-protocol broadcast, while the ESB and N4
        // broadcasts below get null.
        _routerSession.postToAllBridgeProtocolSessions( transaction, _action.getSource() );
        _routerSession.postToAllEsbSessions( transaction, null );
        _routerSession.postToAllN4Sessions( transaction, null );
    }

    private static final    Logger      LOGGER  = Logger.getLogger( BridgeProtocolPutProcessor.class );
}
