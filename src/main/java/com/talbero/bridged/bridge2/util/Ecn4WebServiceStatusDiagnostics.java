/*
 * Reports the health and build version of the ECN4 web service node found in the network-nodes
 * cache. All queries go through getNodeForGivenNodeName, which takes the current node collection
 * from the Bridge2 router's cache session and returns the first node whose _name is
 * "ECN4WebService". ping turns that node's status into 1 or 0. ecn4WebBuildVersion calls ping
 * first and then scans again to read the node's _version. Unlike the bridge and XPS diagnostics,
 * no whitelist of names is checked.
 */
package com.talbero.bridged.bridge2.util;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this class show the Network Node Status for ECN4 WEB services.
 *
 */
public class Ecn4WebServiceStatusDiagnostics implements Ecn4WebServiceStatusDiagnosticsMBean {

    private static final Logger LOGGER = Logger.getLogger(Ecn4WebServiceStatusDiagnostics.class);


    @Override
    public String ecn4WebBuildVersion() {
        // A node that is not ACTIVE gets the placeholder before any version is read.
        if (ping() == 0) {
            LOGGER.warn("ECN4 WEB is not connected to bridge... - ping() method returns zero");
            return "### UNDEFINED ###";
        }

        // This second scan runs after ping's scan, so the cache can change in between. The null
        // check covers a node that disappears during that gap.
        NetworkNode ecn4WebNode = getNodeForGivenNodeName("ECN4WebService");
        if (ecn4WebNode == null) {
            LOGGER.warn("ECN4 WEB node status is undefined...");
            return "### UNDEFINED ###";
        }

        return ecn4WebNode._version;
    }

    @Override
    public int ping() {
        // Returns 1 only when the node is found and its status is ACTIVE. A missing node or any
        // other status gives 0.
        boolean ecn4WebServiceNodeStatus = isNodeActiveForGivenNodeByName("ECN4WebService");
        if (!ecn4WebServiceNodeStatus) {

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format(
                    "ecn4WebServiceNodeStatus is:>%s< ",
                   ecn4WebServiceNodeStatus));
            }

            return 0;
        }
        return 1;
    }

    @Override
    public String fetchECN4WebServiceNodeStatus() {
        return fetchEcn4WebServiceNodeStatusByName("ECN4WebService");
    }


    /**
     * This method is public but is not part of the MBean interface. A missing node yields the
     * INACTIVE string, so the result is never null.
     */
    public String fetchEcn4WebServiceNodeStatusByName(@NotNull String inServiceName) {

        NodeStatus nodeStatus = getNodeStatusByNodeName(inServiceName);
        if (nodeStatus == null) {
            LOGGER.warn(String.format("Node status is NULL for given service name >%s<", inServiceName));
            return NodeStatus.INACTIVE.toString();
        }
        return nodeStatus.toString();
    }

    /**
     * Returns Boolean.FALSE for a missing status, and ping unboxes the result.
     */
    private Boolean isNodeActiveForGivenNodeByName(@NotNull String inEcn4WebServiceType) {
        NodeStatus nodeStatus = getNodeStatusByNodeName(inEcn4WebServiceType);
        if (nodeStatus == null) {
            LOGGER.warn(String.format("...Node status for given node name >%s< is NULL", inEcn4WebServiceType));
            return Boolean.FALSE;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...Node status for given node name >%s< is >%s<", inEcn4WebServiceType, nodeStatus));
        }
        return isNodeActive(nodeStatus);
    }


    @Nullable
    private NodeStatus getNodeStatusByNodeName(@NotNull String inEcn4WebServiceName) {
        // A null node propagates as a null status, which callers treat as inactive.
        NetworkNode ecn4WebNode = getNodeForGivenNodeName(inEcn4WebServiceName);
        if (ecn4WebNode == null) {
            return null;
        }
        return ecn4WebNode._state;
    }


    @Nullable
    private NetworkNode getNodeForGivenNodeName(@NotNull String inNodeName) {
        Collection<NetworkNode> networkNodes = getAllNetworkNodes();
        // An empty node list is treated the same as a node that is not found.
        if (networkNodes.isEmpty()) {
            LOGGER.warn("Network Node List is Empty...");
            return null;
        }
        for (NetworkNode node: networkNodes) {
            // The first node whose _name matches wins, in the collection's iteration order. The
            // argument appears only in the not-found log line.
            if ("ECN4WebService".equals(node._name)) {
                return node;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NetworkNode Not Found for given service name: " + inNodeName);
        }
        return null;
    }

    public Collection<NetworkNode> getAllNetworkNodes() {
        // Each call reaches through the Bridge2 singleton, so every scan sees the cache at that
        // moment.
        return Bridge2.instance().getRouter().getNetworkNodesCacheSession().getAllNetworkNodes();
    }

    /**
     * Only ACTIVE counts as healthy.
     */
    private boolean isNodeActive(@NotNull NodeStatus inNodeStatus) {
        return NodeStatus.ACTIVE.equals(inNodeStatus);
    }

}
