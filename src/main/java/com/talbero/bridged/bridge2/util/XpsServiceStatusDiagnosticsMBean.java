package com.talbero.bridged.bridge2.util;

import org.jetbrains.annotations.NotNull;

public interface XpsServiceStatusDiagnosticsMBean {
    /*
    get mbean name
    */
    default String getMBeanName(){
        // The name is built from the runtime class, so each implementing class registers under its
        // own canonical name with the same type key.
        return getClass().getCanonicalName() + ":type=XPSStatistics";
    }

    /*
     * Get the current xps version of esb
     */
    @NotNull
    String xpsBuildVersion();

    int ping();
    /**
     * get the xps daemon service status info
     */
    @NotNull
    String fetchXPSDaemonServiceNodeStatus();


    /**
     * get the xps control service status info
     */
    @NotNull
    String fetchXPSControlServiceNodeStatus();


    /**
     * get the xps message service status info
     */
    @NotNull
    String fetchXPSMessageServiceNodeStatus();

    /**
     * Looks up a single service node's status by the given name; the result is never null.
     */
    @NotNull
    String fetchXpsServiceNodeStatusByName(@NotNull String inServiceName);


}
