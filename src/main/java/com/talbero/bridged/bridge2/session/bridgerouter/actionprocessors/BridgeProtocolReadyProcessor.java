/*
 * Replies to a READY message with an acknowledgement message (id 6) that carries no payload,
 * posted at priority back to the sending session; the incoming message itself is never read.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import org.jetbrains.annotations.NotNull;

public class    BridgeProtocolReadyProcessor
    extends     ActionProcessor
{
    /**
     * Only the router session is kept; the incoming action is reached through the inherited
     * _action field.
     */
    private BridgeRouterSession         _session;

    public BridgeProtocolReadyProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession )
    {
        super( inAction );
        _session = inSession;
    }

    @Override
    public void process()
    {
        BridgeProtocolMessage readyAckMessage = BridgeProtocolMessage.newWithMessageId( 6 );
        _action.getSource().postPriority( new BridgeProtocolMessageAction( _session, readyAckMessage ) );
    }
}
