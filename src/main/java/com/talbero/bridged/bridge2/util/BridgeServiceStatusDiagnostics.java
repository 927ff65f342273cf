package com.talbero.bridged.bridge2.util;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;
import com.talbero.xpscache.cache.NodeStatus;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * this class show the Network Node Status for all bridge services.
 *
 */
public class BridgeServiceStatusDiagnostics implements BridgeServiceStatusDiagnosticsMBean {

    /**
     * These three strings are both the accepted names for fetchBridgeServiceStatusByName and the
     * _type values compared against cached nodes.
     */
    public static final String SERVICE_TYPE_BRIDGE_DAEMON = "BridgeDaemon";
    private static final String SERVICE_TYPE_BRIDGE_SERVICE = "BridgeService";
    private static final String SERVICE_TYPE_BRIDGE_CONTROL = "BridgeControl";

    /**
     * Names are checked with HashSet.contains, which uses equals, so the match is case-sensitive.
     * The wrapper keeps the whitelist fixed after class initialization.
     */
    private static final Set<String> VALID_BRIDGE_SERVICE_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays
        .asList(SERVICE_TYPE_BRIDGE_DAEMON, SERVICE_TYPE_BRIDGE_SERVICE, SERVICE_TYPE_BRIDGE_CONTROL)));
    private static final NetworkNodeCacheManager _nodeCacheManager = NetworkNodeCacheManager.initPassive();
    private static final Logger LOGGER = Logger.getLogger(BridgeServiceStatusDiagnostics.class);
    private static Boolean FALSE = false;
    private final String _scopeName = "/";


    @Override
    public String bridgeBuildVersion() throws IOException {
        // With no manifest, a placeholder string is returned. An IOException thrown while reading
        // the manifest propagates to the caller.
        Manifest manifest = buildManifest();
        if (manifest == null) {
            return "### UNDEFINED ###";
        }

        String versionInfo = CarinaUtils.extractVersionInfoString(manifest);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("From " + "BridgeServiceStatusDiagnostics Mbean: " + versionInfo);

        }
        return versionInfo;
    }


    @Override
    public int ping() {
        // All three statuses are computed before the decision, so the failure log can show every
        // one of them. For example, daemon true, service false and control true gives 0 and one
        // info line with the three values.
        boolean bridgeDaemonNodeStatus = isNodeActiveForGivenNodeByName(SERVICE_TYPE_BRIDGE_DAEMON);
        boolean bridgeServiceNodeStatus = isNodeActiveForGivenNodeByName(SERVICE_TYPE_BRIDGE_SERVICE);
        boolean bridgeControlNodestatus = isNodeActiveForGivenNodeByName(SERVICE_TYPE_BRIDGE_CONTROL);
        if (bridgeDaemonNodeStatus && bridgeServiceNodeStatus && bridgeControlNodestatus) {
            return 1;
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format(
                    "BRIDGEDaemon is:>%s< BridgeService is:>%s< BridgeControl is:>%s<",
                    bridgeDaemonNodeStatus,
                    bridgeServiceNodeStatus,
                    bridgeControlNodestatus));
            }
            return 0;
        }
    }

    @Override
    public String fetchBridgeDaemonStatus() {
        return fetchBridgeServiceStatusByName(SERVICE_TYPE_BRIDGE_DAEMON);
    }


    @Override
    public String fetchBridgeServiceStatus() {
        return fetchBridgeServiceStatusByName(SERVICE_TYPE_BRIDGE_SERVICE);
    }


    @Override
    public String fetchBridgeControlServiceStatus() {
        return fetchBridgeServiceStatusByName(SERVICE_TYPE_BRIDGE_CONTROL);
    }


    @Override
    public String fetchBridgeServiceStatusByName(@NotNull String inServiceName) {
        // Unknown names are rejected before any cache scan. For example, "bridgedaemon" differs in
        // case from "BridgeDaemon" and returns "INVALID SERVICE NAME".
        if (!VALID_BRIDGE_SERVICE_NAMES.contains(inServiceName)) {
            LOGGER.warn(String.format("Invalid service name provided by the user >%s<", inServiceName));
            return "INVALID SERVICE NAME";
        }
        NodeStatus nodeStatus = getNodeStatusByNodeName(inServiceName);
        // A node that is missing, or an empty node list, is reported as INACTIVE rather than null.
        // This keeps the @NotNull promise of the interface.
        if (nodeStatus == null) {
            LOGGER.warn(String.format("Node status is NULL for given service name >%s<", inServiceName));
            return NodeStatus.INACTIVE.toString();
        }
        return nodeStatus.toString();
    }

    /**
     * Returns a boxed Boolean that ping unboxes. A null status counts as not active.
     */
    private Boolean isNodeActiveForGivenNodeByName(@NotNull String inBridgeServiceType) {
        NodeStatus nodeStatus = getNodeStatusByNodeName(inBridgeServiceType);
        if (nodeStatus == null) {
            LOGGER.warn(String.format("...Node status for given node name >%s< is NULL", inBridgeServiceType));
            return FALSE;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...Node status for given node name >%s< is >%s<", inBridgeServiceType, nodeStatus));
        }
        return isNodeActive(nodeStatus);
    }


    @Nullable
    private NodeStatus getNodeStatusByNodeName(@NotNull String inBridgeServiceName) {
        Collection<NetworkNode> allNetworkNodes = getAllNetworkNodes();
        // An empty collection and a collection with no match both give null, so callers cannot
        // tell the two cases apart.
        if (allNetworkNodes.isEmpty()) {
            LOGGER.warn("Network Node List is Empty...");
            return null;
        }
        for (NetworkNode node: allNetworkNodes) {
            // Both the fixed name "bridge" and the service type must match. When several nodes
            // qualify, the one that comes first in the collection's iteration order wins.
            if ("bridge".equals(node._name) && inBridgeServiceName.equals(node._type)) {
                return node._state;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("...no existing network node found for given node name: " + inBridgeServiceName);
        }
        return null;
    }

    /**
     * Only ACTIVE counts as healthy. Every other NodeStatus value makes ping return 0.
     */
    private boolean isNodeActive(@NotNull NodeStatus inNodeStatus) {
        return NodeStatus.ACTIVE.equals(inNodeStatus);
    }

    /**
     * The cache session is reached through the Bridge2 singleton on every call, so each query
     * reflects the cache at that moment.
     */
    public Collection<NetworkNode> getAllNetworkNodes() {
        return Bridge2.instance().getRouter().getNetworkNodesCacheSession().getAllNetworkNodes();
    }

    /**
     * The manifest is looked up by CarinaUtils for this class. A null result makes
     * bridgeBuildVersion return its placeholder.
     */
    public Manifest buildManifest() throws IOException {
        return CarinaUtils.getManifest(this.getClass());
    }

}
