package com.talbero.bridged.bridge2.session.bridgerouter;

/**
 * String constants for the different session types.
 *
 */
public interface SessionTypes  
{
    /**
     * Type name passed by the router to AbstractSession.
     */
    static final String ROUTER = "ROUTER";
    static final String XPS = "XPS";
    static final String ESB = "ESB";
    static final String N4 = "N4";
    static final String NODES = "NODES";
}
