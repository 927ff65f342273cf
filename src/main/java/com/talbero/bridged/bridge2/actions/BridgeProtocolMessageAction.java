/*
 * Wraps a received Bridge Protocol message as an action of kind BRIDGE_PROTOCOL_MESSAGE, taking
 * the action's travelogue from the message itself rather than from a constructor argument.
 */
package com.talbero.bridged.bridge2.actions;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action that contains a Bridge Protocol message.
 */
public class BridgeProtocolMessageAction extends Action {
    private BridgeProtocolMessage _message;

    public BridgeProtocolMessageAction(@Nullable AbstractSession inSourceSession,
                                      @NotNull BridgeProtocolMessage inMessage) {
        super(ActionKind.BRIDGE_PROTOCOL_MESSAGE, inSourceSession);
        _message = inMessage;
        // No travelogue is passed to this constructor, so the message's own travelogue is copied
        // into the inherited field.
        _travelogue = inMessage.getSafeTravelogue();
    }

    @Override
    @NotNull
    public String toString() {
        // If the action came from no session, the source prints as "null".
        return _kind + " from " + _source +
                ": " + _message.toString();
    }

    public BridgeProtocolMessage getMessage() {
        return _message;
    }
}
