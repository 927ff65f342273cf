/*
 * Holds the shared XPS originator constant; the class cannot be instantiated.
 */
package com.talbero.bridged.bridgedaemon.process;

import com.talbero.xpscache.Originator;

public class XpsOriginators {
    /**
     * Prevents instantiation.
     */
    private XpsOriginators() {
    }

    public static final Originator XPS = Originator.valueOf("XPS");


}
