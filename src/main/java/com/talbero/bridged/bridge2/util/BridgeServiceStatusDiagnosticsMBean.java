package com.talbero.bridged.bridge2.util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * this is the interface for the bridge diagnostics
 *
 */
public interface BridgeServiceStatusDiagnosticsMBean {

    /**
     * The JMX object name is built from the implementing class, so every implementation gets its
     * own name.
     */
    default String getMBeanName() {
        return this.getClass().getCanonicalName() + ":type=BridgeStatistics";
    }

    @NotNull
    String bridgeBuildVersion() throws IOException;

    /**
     * Used for doing a check of the status of the whole Bridge.
     *
     * @return 0 if it is not healthy.  1 if it is healthy.
     */
    int ping();

    @NotNull
    String fetchBridgeDaemonStatus();

    @NotNull
    String fetchBridgeServiceStatus();

    @NotNull
    String fetchBridgeControlServiceStatus();


    /**
     * The Bridge Service name can be "BridgeDaemon", "BridgeService", or "BridgeControl"
     *
     * @param inServiceName is the name of the service we are trying to get the status of.
     *
     * @return a non-null String
     */
    @NotNull
    String fetchBridgeServiceStatusByName(@NotNull String inServiceName);

}
