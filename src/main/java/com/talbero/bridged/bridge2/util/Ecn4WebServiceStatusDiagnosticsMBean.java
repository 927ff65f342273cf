package com.talbero.bridged.bridge2.util;

import org.jetbrains.annotations.NotNull;

/**
 * this is the interface for ecn4 web services.
 *
 */
public interface Ecn4WebServiceStatusDiagnosticsMBean {

    /**
     * The JMX object name is built from the implementing class name.
     */
    default String getMBeanName() {
        return this.getClass().getCanonicalName() + ":type=Ecn4WebStatistics";
    }

    @NotNull
    String ecn4WebBuildVersion();

    /**
     * Used for doing a check of the status of the ECN4 web service node.
     *
     * @return 0 if it is not healthy.  1 if it is healthy.
     */
    int ping();

    @NotNull
    String fetchECN4WebServiceNodeStatus();

}
