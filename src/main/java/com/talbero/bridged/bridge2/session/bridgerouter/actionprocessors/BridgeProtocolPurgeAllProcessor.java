/*
 * Answers a PURGE_ALL request by reading a table id and sending back a PREPARE message (id 4) for
 * that table with an object count of zero, the same header GET_ALL sends for an empty table; no
 * PUT_ALL messages follow. It runs on the caller's thread, and an IOException while reading or
 * writing is reported to the requester as an error action.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class    BridgeProtocolPurgeAllProcessor
    extends     ActionProcessor
{
    private BridgeProtocolMessageAction _messageAction;
    private BridgeRouterSession         _session;

    public BridgeProtocolPurgeAllProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession )
    {
        super( inAction );
        _messageAction = inAction;
        _session = inSession;
    }

    @Override
    public void process()
    {
        AbstractSession client = _action.getSource();
        String errorStage = "Unknown error.";
        try
        {
            errorStage = "Error reading GET_ALL message.";
            // Only the table id is read from the request; the id is echoed back unchanged.
            int tableID = _messageAction.getMessage().readInt();
            BridgeProtocolMessage prepareMessage = BridgeProtocolMessage.newWithMessageId( 4 );
            errorStage = "Error writing PREPARE message.";
            prepareMessage.writeInt( tableID );
            // The count is always zero here and no cache is consulted.
            prepareMessage.writeInt( 0 );
            client.postPriority( new BridgeProtocolMessageAction( _session, prepareMessage ) );
        }
        catch ( IOException e )
        {
            // If formErrorMessageAction returns null, the requester gets nothing.
            String fullErrorText = "Error in PURGE_ALL processing: " + errorStage;
            Action errorAction = client.formErrorMessageAction( _session, fullErrorText, e );
            if ( errorAction != null )
                client.postPriority( errorAction );
        }
    }

}
