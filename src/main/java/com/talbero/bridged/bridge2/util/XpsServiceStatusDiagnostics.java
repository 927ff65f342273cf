/*
 * Reports the health and build version of the three XPS service nodes. ping first asks the Bridge2
 * router for the XPS connection state and returns 0 when it is 0, without scanning any nodes.
 * Otherwise it checks each of XPSDaemon, XPSControl and XPSMessageService through
 * getNodeForGivenNodeName, which returns the first cached node whose _name is "xps" and whose
 * _type matches. The fetch methods wrap the same lookup with a whitelist and an INACTIVE default.
 * xpsBuildVersion runs ping first and then reads the XPSDaemon node's _version.
 */
package com.talbero.bridged.bridge2.util;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this class show the Network Node Status for all xps services.
 *
 */
public class XpsServiceStatusDiagnostics implements XpsServiceStatusDiagnosticsMBean {

    /**
     * This is the fixed _name that every XPS node lookup compares against. The _type field tells
     * the three services apart.
     */
    public static final String SERVICE_NAME_XPS = "xps";
    private static final String XPS_DAEMON = "XPSDaemon";
    private static final String XPS_CONTROL = "XPSControl";
    private static final String XPS_MESSAGE_SERVICE = "XPSMessageService";

    /**
     * The whitelist is checked with equals, so names are case-sensitive. It holds exactly the
     * three type constants above.
     */
    private static final Set<String> VALID_XPS_SERVICE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(XPS_DAEMON, XPS_CONTROL, XPS_MESSAGE_SERVICE)));
    private static final Logger LOGGER = Logger.getLogger(XpsServiceStatusDiagnostics.class);
    private static Boolean FALSE = false;
    private final String _scopeName = "/";

    @Override
    public String xpsBuildVersion() {
        // The version is read only after ping reports all three nodes ACTIVE. It then comes from a
        // fresh scan for the XPSDaemon node.
        if (ping() == 0) {
            LOGGER.warn("XPS is not connected to bridge... - ping() method returns zero");
            return "### UNDEFINED ###";
        }
        NetworkNode xpsNode = getNodeForGivenNodeName(XPS_DAEMON);
        return xpsNode._version;
    }

    /**
     * Used for doing a check of the status of the whole XPS.
     *
     * @return 0 if it is not healthy.  1 if it is healthy.
     */
    @Override
    public int ping() {

        int xpsConnectionState = getXpsConnectionState();

        // A state of 0 stops the check early. Any non-zero state moves on to the node checks, so,
        // for example, state 1 with all three nodes ACTIVE returns 1.
        if (xpsConnectionState == 0) {
            LOGGER.warn("XPS is not connected to bridge...");
            return 0;
        }

        // All three statuses are computed before the decision so the failure log can report each
        // one. For example, daemon true, control false and message service true gives 0.
        boolean xpsDaemonNodeStatus = isNodeActiveForGivenNodeByName(XPS_DAEMON);
        boolean xpsControlNodeStatus = isNodeActiveForGivenNodeByName(XPS_CONTROL);
        boolean xpsMessageServiceNodestatus = isNodeActiveForGivenNodeByName(XPS_MESSAGE_SERVICE);
        if (xpsDaemonNodeStatus && xpsControlNodeStatus && xpsMessageServiceNodestatus) {
            return 1;
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format(
                    "XPSDaemon is:>%s< XPSControl is:>%s< XPSMessageService is:>%s<",
                    xpsDaemonNodeStatus,
                    xpsControlNodeStatus,
                    xpsMessageServiceNodestatus));
            }
            return 0;
        }

    }

    @Override
    public String fetchXPSDaemonServiceNodeStatus() {
        return fetchXpsServiceNodeStatusByName(XPS_DAEMON);
    }

    @Override
    public String fetchXPSControlServiceNodeStatus() {
        return fetchXpsServiceNodeStatusByName(XPS_CONTROL);
    }

    @Override
    public String fetchXPSMessageServiceNodeStatus() {
        return fetchXpsServiceNodeStatusByName(XPS_MESSAGE_SERVICE);
    }

    @Override
    public String fetchXpsServiceNodeStatusByName(@NotNull String inServiceName) {
        // An unknown name is rejected before any node scan. For example, "xpsdaemon" returns
        // "INVALID SERVICE NAME".
        if (!VALID_XPS_SERVICE_NAMES.contains(inServiceName)) {
            LOGGER.warn(String.format("Invalid service name provided by the user >%s<", inServiceName));
            return "INVALID SERVICE NAME";
        }
        NodeStatus nodeStatus = getNodeStatusByNodeName(inServiceName);
        // A missing node, or an empty node list, is reported as INACTIVE, so the fetch methods
        // always return a non-null string.
        if (nodeStatus == null) {
            LOGGER.warn(String.format("Node status is NULL for given service name >%s<", inServiceName));
            return NodeStatus.INACTIVE.toString();
        }
        return nodeStatus.toString();
    }

    /**
     * Returns a boxed Boolean, and ping unboxes it. A null status counts as not active.
     */
    private Boolean isNodeActiveForGivenNodeByName(@NotNull String inXpsServiceType) {
        NodeStatus nodeStatus = getNodeStatusByNodeName(inXpsServiceType);
        if (nodeStatus == null) {
            LOGGER.warn(String.format("...Node status for given node name >%s< is NULL", inXpsServiceType));
            return FALSE;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...Node status for given node name >%s< is >%s<", inXpsServiceType, nodeStatus));
        }
        return isNodeActive(nodeStatus);
    }

    @Nullable
    private NodeStatus getNodeStatusByNodeName(@NotNull String inXpsServiceName) {
        NetworkNode xpsNode = getNodeForGivenNodeName(inXpsServiceName);
        if (xpsNode == null) {
            return null;
        }
        return xpsNode._state;
    }


    @Nullable
    private NetworkNode getNodeForGivenNodeName(@NotNull String inXpsServiceName) {
        Collection<NetworkNode> networkNodes = getAllNetworkNodes();
        // An empty collection gives null, the same result as no match.
        if (networkNodes.isEmpty()) {
            LOGGER.warn("Network Node List is Empty...");
            return null;
        }
        for (NetworkNode node: networkNodes) {
            // Both the "xps" name and the service type must match. When several nodes qualify, the
            // first in iteration order wins.
            if (SERVICE_NAME_XPS.equals(node._name) && inXpsServiceName.equals(node._type)) {
                return node;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NetworkNode Not Found for given service name: " + inXpsServiceName);
        }
        return null;
    }

    public Collection<NetworkNode> getAllNetworkNodes() {
        return Bridge2.instance().getRouter().getNetworkNodesCacheSession().getAllNetworkNodes();
    }

    /**
     * This is read live from the router on every ping. Only the value 0 is treated as
     * disconnected.
     */
    public int getXpsConnectionState() {
        return Bridge2.instance().getRouter().getXpsConnectionState();
    }

    /**
     * Only ACTIVE counts as healthy, and any other NodeStatus makes ping return 0.
     */
    private boolean isNodeActive(@NotNull NodeStatus inNodeStatus) {
        return NodeStatus.ACTIVE.equals(inNodeStatus);
    }

}
