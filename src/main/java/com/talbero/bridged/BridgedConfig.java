package com.talbero.bridged;

/**
 * This is just an example.
 */
public class BridgedConfig   {

    /**
     * Private constructor, so this class is never instantiated; it declares no members.
     */
    private BridgedConfig() {
    }

}
