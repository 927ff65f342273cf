/*
 * Handles an INIT message from a bridge-protocol client on the caller's thread. It reads a count
 * of service entries and publishes each as a scope singleton service in the network nodes cache,
 * then skips one string. If the client declares itself a writer, it hands the client's session to
 * the router. It then clears client network node entries, sends the full node status to the
 * client, and replies with an INIT response (id 1) holding the router's scope name. Any exception
 * sends an error action naming the stage reached.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.community.message.Message;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class    BridgeProtocolInitProcessor
    extends     ActionProcessor
{
    private BridgeProtocolMessageAction _messageAction;
    private BridgeRouterSession         _session;
    private NetworkNodesCacheSession    _nodesCacheSession;

    public BridgeProtocolInitProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession,
        @NotNull    NetworkNodesCacheSession    inNodesCacheSession)
    {
        super( inAction );
        _messageAction = inAction;
        _session = inSession;
        _nodesCacheSession = inNodesCacheSession;
    }

    @Override
    public void process()
    {
        AbstractSession client = _action.getSource();
        Message message = _messageAction.getMessage();
        String errorStage = "Unknown error.";
        
        try
        {
            errorStage = "Reading/posting service node information.";
            // Entries are read in sequence from one stream, so each publishServiceNodeEntry call
            // must consume exactly one entry's fields or every later read goes out of step.
            int numServiceEntries = message.readInt();
            for ( int i = 0; i < numServiceEntries; i++ )
                publishServiceNodeEntry( message );

            // Reading it keeps the stream aligned with the writer flag that follows.
            message.readString32();  // read and discarded
            
            boolean isWriter = message.readBoolean();
            if ( isWriter )
            {
                // The cast requires the message to come from a BridgeProtocolSession; any other
                // source throws ClassCastException, which is reported under the service-node stage
                // because errorStage has not changed yet.
                BridgeProtocolSession sourceSession = (BridgeProtocolSession) _messageAction.getSource();
                _session.handleBridgeProtocolInitMessageForWriter( sourceSession );
            }
            
            errorStage = "Sending all node status.";
            // Client entries are removed before the full status is sent, so the status the client
            // receives is taken after that removal.
            _nodesCacheSession.removeClientNetworkNodeEntries();
            _nodesCacheSession.sendAllNodeStatus( client );
            
            errorStage = "Forming INIT response.";
            BridgeProtocolMessage initResponse = BridgeProtocolMessage.newWithMessageId( 1 );
            // The INIT response is sent last, after the node status, and carries only the router's
            // scope name.
            initResponse.writeString32( _session.getScopeName() );
            client.postPriority( new BridgeProtocolMessageAction( _session, initResponse ) );
            
        }
        catch ( Exception ex )
        {
            String fullErrorText = "Error in INIT processing: " + errorStage;
            Action errorAction = client.formErrorMessageAction( _session, fullErrorText, ex );
            if ( errorAction != null )
                client.postPriority( errorAction );
        }
    }

    private void publishServiceNodeEntry( @NotNull Message inMessage )
        throws  IOException
    {
        // The read order defines one entry's wire layout: type, name, address and port as an int,
        // then state and version.
        String type = inMessage.readString32();
        String name = inMessage.readString32();
        String ipAddress = inMessage.readString32();
        int portNumber = inMessage.readInt();
        String state = inMessage.readString32();
        String version = inMessage.readString32();
        
        _nodesCacheSession.publishScopeSingletonServiceEntry( type, name, ipAddress, portNumber, 
                state, version );
    }
}
