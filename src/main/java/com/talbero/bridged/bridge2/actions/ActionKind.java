package com.talbero.bridged.bridge2.actions;

/**
 * The different kinds of actions that can be received and processed by the bridge.
 */
public enum ActionKind {
    /**
     * Kinds are used to tell action subclasses apart; each subclass passes its own kind.
     */
    NODE_STATUS_UPDATE,
    BRIDGE_PROTOCOL_MESSAGE,
    TRANSACTION,
    EXTEND_STATUS_UPDATE,
    TELNET_COMMAND;
}
