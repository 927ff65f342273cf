/*
 * Declares no members and cannot be instantiated from outside.
 */
package com.talbero.bridged.presentation.util;

public abstract class BridgedUserActions {

    /**
     * Prevents instantiation.
     */
    private BridgedUserActions() {
    }


}
