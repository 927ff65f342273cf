/*
 * JUnit 3 tests for BridgeServiceStatusDiagnostics. Each test uses an anonymous subclass whose
 * getAllNetworkNodes returns three fixed bridge nodes (daemon, service and control) that share one
 * status, so the status getters can be checked without a live cluster. The active case expects
 * every service status, read through the fixed getters and by type name, to be ACTIVE and ping to
 * return 1. The inactive case expects INACTIVE, ping 0, and a build-version string read from a
 * temporary manifest that replaces buildManifest. getBridgeNode and createNetworkNode assemble the
 * nodes field by field, and buildManifest writes the file that buildManifestForUnitTest parses.
 */
package com.talbero.bridged.bridge2.mbean;

import com.talbero.bridged.bridge2.util.BridgeServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.BridgeServiceStatusDiagnosticsMBean;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.jar.Manifest;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for Bridge status diagnostics mbean
 */
public class BridgeServiceStatusDiagnosticsMBeanSaTestSuite extends TestCase {

    public BridgeServiceStatusDiagnosticsMBeanSaTestSuite(String inS) {
        super(inS);
    }

    /**
     *  Check Bridge Services  - For Active
     * @throws Exception
     */
    public void testActiveBridgeNodeServices() throws Exception {
        // Only getAllNetworkNodes is overridden here, so buildManifest and ping run as written in
        // the class under test.
        BridgeServiceStatusDiagnosticsMBean serviceStatusDiagnostics = new BridgeServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getBridgeNode(NodeStatus.ACTIVE);
            }
        };
        String beanName = serviceStatusDiagnostics.getMBeanName();
        // Because the diagnostics object is an anonymous subclass, getCanonicalName() returns
        // null, which makes the expected value "null:type=BridgeStatistics". The assertion holds
        // only while getMBeanName derives its name from the runtime class in the same way.
        String actualBeanName = serviceStatusDiagnostics.getClass().getCanonicalName() + ":type=BridgeStatistics";
        assertEquals(beanName, actualBeanName);

        String xpsDaemonNodeStatus = serviceStatusDiagnostics.fetchBridgeDaemonStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsDaemonNodeStatus);
        String xpsControlServiceNodeStatus = serviceStatusDiagnostics.fetchBridgeControlServiceStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsControlServiceNodeStatus);
        String xpsMessageServiceNodeStatus = serviceStatusDiagnostics.fetchBridgeServiceStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsMessageServiceNodeStatus);
        // The by-name lookups use the node type strings set in getBridgeNode, so renaming a type
        // there breaks these assertions.
        assertEquals(NodeStatus.ACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeDaemon"));
        assertEquals(NodeStatus.ACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeService"));
        assertEquals(NodeStatus.ACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeControl"));
        // With all three stubbed nodes ACTIVE, the class's own ping is expected to return 1.
        assertEquals(serviceStatusDiagnostics.ping(), 1);
    }

    /**
     * Check Bridge Services - for Inactive
     * @throws Exception
     */
    public void testInactiveBridgeNodeServices() throws Exception {
        BridgeServiceStatusDiagnosticsMBean serviceStatusDiagnostics = new BridgeServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getBridgeNode(NodeStatus.INACTIVE);
            }

            // Replacing buildManifest makes bridgeBuildVersion read the temporary manifest written
            // by this test instead of the one the class would otherwise load.
            @Override
            public Manifest buildManifest() throws IOException {
                return buildManifestForUnitTest();
            }
        };
        String beanName = serviceStatusDiagnostics.getMBeanName();
        String actualBeanName = serviceStatusDiagnostics.getClass().getCanonicalName() + ":type=BridgeStatistics";
        assertEquals(actualBeanName, beanName);

        String xpsDaemonNodeStatus = serviceStatusDiagnostics.fetchBridgeDaemonStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsDaemonNodeStatus);
        String xpsControlServiceNodeStatus = serviceStatusDiagnostics.fetchBridgeControlServiceStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsControlServiceNodeStatus);
        String xpsMessageServiceNodeStatus = serviceStatusDiagnostics.fetchBridgeServiceStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsMessageServiceNodeStatus);
        assertEquals(NodeStatus.INACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeDaemon"));
        assertEquals(NodeStatus.INACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeService"));
        assertEquals(NodeStatus.INACTIVE.toString(), serviceStatusDiagnostics.fetchBridgeServiceStatusByName("BridgeControl"));
        // The expected text is built from the entries written by buildManifestForUnitTest and
        // formatted by the class under test, which upper-cases the title. Any change to those
        // entries must be mirrored here.
        assertEquals(
                "BRIDGE 3.5-DEV Version: null TC Build Number: - local - By: jdoe Date: 17/17/2017 16:40 Revision: developer.build",
                serviceStatusDiagnostics.bridgeBuildVersion());
        // With every node INACTIVE, the class's own ping is expected to return 0.
        assertEquals(0, serviceStatusDiagnostics.ping());
    }


    /**
     * Fetch all bridge Node for unit testing
     *
     * @param inNodeStatus
     * @return - <Collection<NetworkNode>/>
     */
    @NotNull
    private Collection<NetworkNode> getBridgeNode(@NotNull NodeStatus inNodeStatus) {
        // The three nodes share scope, status, address and timing values and differ only in key
        // and type, so each type name appears exactly once in the returned collection.
        NetworkNode node1 = createNetworkNode("bridge", "/OPERATOR/COMPLEX/FACILITY/YARD/BridgeDaemon"
                , "/OPERATOR/COMPLEX/FACILITY/YARD",
                "BridgeDaemon", inNodeStatus,
                "203.0.113.184", 0,
                "3.1-dev TC Build Number: - local - By: jdoe Date: 07/13/2017 12:21:37 Revision: developer.build",
                "This is for unit test", 9248,
                9249, 9250, 9251, "test", 9280, 9281);
        NetworkNode node2 = createNetworkNode("bridge", "/OPERATOR/COMPLEX/FACILITY/YARD/BridgeService"
                , "/OPERATOR/COMPLEX/FACILITY/YARD",
                "BridgeService", inNodeStatus,
                "203.0.113.184", 0,
                "3.1-dev TC Build Number: - local - By: jdoe Date: 07/13/2017 12:21:37 Revision: developer.build",
                "This is for unit test", 9248,
                9249, 9250, 9251, "test", 9280, 9281);
        NetworkNode node3 = createNetworkNode("bridge", "/OPERATOR/COMPLEX/FACILITY/YARD/BridgeControl"
                , "/OPERATOR/COMPLEX/FACILITY/YARD",
                "BridgeControl", inNodeStatus,
                "203.0.113.184", 0,
                "3.1-dev TC Build Number: - local - By: jdoe Date: 07/13/2017 12:21:37 Revision: developer.build",
                "This is for unit test", 9248,
                9249, 9250, 9251, "test", 9280, 9281);
        Collection<NetworkNode> allNodes = new ArrayList<>();
        allNodes.add(node1);
        allNodes.add(node2);
        allNodes.add(node3);
        return allNodes;
    }

    /**
     * Create Node
     *
     * @param inName
     * @param inKey
     * @param inScope
     * @param inType
     * @param inStateEnum
     * @param inIpAddress
     * @param inPort
     * @param inVersion
     * @param inInfo
     * @param inStartUpTime
     * @param inHeartBeatTime
     * @param inActivityTime
     * @param inShutdownTime
     * @param inUserName
     * @param inMemoryUsed
     * @param inMemoryMax
     * @return -  NetworkNode
     */
    private NetworkNode createNetworkNode(@NotNull String inName, @NotNull String inKey, @NotNull String inScope,
                                          @NotNull String inType, @NotNull NodeStatus inStateEnum,
                                          @NotNull String inIpAddress, @NotNull int inPort,
                                          @NotNull String inVersion, @NotNull String inInfo,
                                          @NotNull long inStartUpTime, @NotNull long inHeartBeatTime,
                                          @NotNull long inActivityTime, @NotNull long inShutdownTime, @NotNull String inUserName,
                                          @NotNull long inMemoryUsed, @NotNull long inMemoryMax) {
        // Assigns the node's public fields directly with no validation, so a test can build any
        // combination of values.
        NetworkNode node = new NetworkNode();
        node._name = inName;
        node._key = inKey;
        node._scope = inScope;
        node._type = inType;
        node._state = inStateEnum;
        node._ipAddress = inIpAddress;
        node._port = inPort;
        node._version = inVersion;
        node._info = inInfo;
        node._startupTime = inStartUpTime;
        node._heartbeatTime = inHeartBeatTime;
        node._activityTime = inActivityTime;
        node._shutdownTime = inShutdownTime;
        node._userName = inUserName;
        node._memoryUsed = inMemoryUsed;
        node._memoryMax = inMemoryMax;
        return node;
    }

    /**
     * Writes the manifest to a temp file, reopens it through a file URL and parses it with
     * java.util.jar.Manifest; try-with-resources closes the stream once parsing finishes.
     */
    private Manifest buildManifestForUnitTest() throws IOException {
        try (InputStream in = buildManifest("BRIDGE 3.5-dev", "- local -", "jdoe", "17/17/2017 16:40", "developer.build")
                .toURI().toURL().openStream()) {
            return new Manifest(in);
        }
    }

    /**
     * Build Manifest for unit testing
     *
     * @return - <File/>
     * @throws IOException
     */
    private File buildManifest(String inImplementationTitle,
                               String inBuildNumber,
                               String inBuildBy,
                               String inBuilddate,
                               String inImplVersion
    ) throws IOException {
        // createTempFile gives each call a unique name, so repeated runs do not collide; the file
        // is left in the temp directory afterwards.
        File file = File.createTempFile("testManifest", ".tmp");
        // Properties iterates in hash order rather than insertion order. This does no harm,
        // because manifest main attributes are looked up by name.
        Properties props = new Properties();
        props.setProperty("Implementation-Title", inImplementationTitle);
        props.setProperty("Build-Number", inBuildNumber);
        props.setProperty("Build-By", inBuildBy);
        props.setProperty("Build-Date", inBuilddate);
        props.setProperty("Implementation-Version", inImplVersion);
        try (PrintWriter out = new PrintWriter(file)) {
            // Each entry becomes a "Name: value" line, the header syntax Manifest parses; println
            // adds the line terminator the parser needs after the last attribute.
            String entry = "%s: %s";
            props.forEach((inKey, inValue) -> out.println(String.format(entry, inKey, inValue)));
            out.flush();
        }
        return file;
    }
}
