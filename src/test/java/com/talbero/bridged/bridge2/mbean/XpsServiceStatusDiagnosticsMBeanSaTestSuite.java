/*
 * Checks XpsServiceStatusDiagnostics against fixed network nodes instead of a live cache. Each
 * test overrides getAllNetworkNodes with four nodes that all share one status, and overrides the
 * connection state to 1. It then checks that the per-service status lookups, build version and
 * ping reflect those nodes. The two tests differ only in node status, and the expected ping
 * differs with it. getXpsNodeByStatus builds the node list through createNetworkNode, which fills
 * each node's fields directly.
 */
package com.talbero.bridged.bridge2.mbean;

import com.talbero.bridged.bridge2.util.XpsServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.XpsServiceStatusDiagnosticsMBean;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

public class XpsServiceStatusDiagnosticsMBeanSaTestSuite extends TestCase {
    public XpsServiceStatusDiagnosticsMBeanSaTestSuite(String inS) {
        super(inS);
    }

    public void testActiveXpsNodeServices() throws Exception{
        // The anonymous subclass replaces only the node source and the connection state;
        // everything asserted below is computed by the real diagnostics code from these two
        // values.
        XpsServiceStatusDiagnosticsMBean xpsServiceStatusDiagnostics = new XpsServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getXpsNodeByStatus(NodeStatus.ACTIVE);
            }

            @Override
            public int getXpsConnectionState() {
                return 1;
            }
        };
        String beanName = xpsServiceStatusDiagnostics.getMBeanName();
        // This subclass is anonymous, so getCanonicalName() returns null and the expected string
        // becomes "null:type=XPSStatistics". The assertion passes only when getMBeanName derives
        // its name the same way from the runtime class.
        String actualBeanName = xpsServiceStatusDiagnostics.getClass().getCanonicalName() + ":type=XPSStatistics";
        assertEquals(actualBeanName, beanName);

        // Each named fetcher should report the status of the node whose type matches its service,
        // here ACTIVE for all three.
        String xpsDaemonNodeStatus = xpsServiceStatusDiagnostics.fetchXPSDaemonServiceNodeStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsDaemonNodeStatus);
        String xpsControlServiceNodeStatus = xpsServiceStatusDiagnostics.fetchXPSControlServiceNodeStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsControlServiceNodeStatus);
        String xpsMessageServiceNodeStatus = xpsServiceStatusDiagnostics.fetchXPSMessageServiceNodeStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), xpsMessageServiceNodeStatus);

        // Lookup by name uses the same type strings given to the nodes. The N4GateService node is
        // in the list but is never queried, so extra node types must not disturb these lookups.
        assertEquals(NodeStatus.ACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSDaemon"));
        assertEquals(NodeStatus.ACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSControl"));
        assertEquals(NodeStatus.ACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSMessageService"));

        // The expected value is the version string given to all four nodes, so any node's version
        // would satisfy this check.
        assertEquals(xpsServiceStatusDiagnostics.xpsBuildVersion(),
                "3.1.25.ptf-beta1 258795 20160914_0405");

        // With ACTIVE nodes and a connection state of 1, ping is expected to report 1.
        assertEquals(1, xpsServiceStatusDiagnostics.ping());
    }

    public void testInactiveXpsNodeServices() throws Exception{
        XpsServiceStatusDiagnosticsMBean xpsServiceStatusDiagnostics = new XpsServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getXpsNodeByStatus(NodeStatus.INACTIVE);
            }

            @Override
            public int getXpsConnectionState() {
                return 1;
            }
        };
        String xpsDaemonNodeStatus = xpsServiceStatusDiagnostics.fetchXPSDaemonServiceNodeStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsDaemonNodeStatus);
        String xpsControlServiceNodeStatus = xpsServiceStatusDiagnostics.fetchXPSControlServiceNodeStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsControlServiceNodeStatus);
        String xpsMessageServiceNodeStatus = xpsServiceStatusDiagnostics.fetchXPSMessageServiceNodeStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), xpsMessageServiceNodeStatus);

        assertEquals(NodeStatus.INACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSDaemon"));
        assertEquals(NodeStatus.INACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSControl"));
        assertEquals(NodeStatus.INACTIVE.toString(), xpsServiceStatusDiagnostics.fetchXpsServiceNodeStatusByName("XPSMessageService"));

        // The connection state is still 1, yet ping is expected to be 0 here. This shows ping
        // depends on node status as well as on the connection state.
        assertEquals(0, xpsServiceStatusDiagnostics.ping());
    }

    private Collection<NetworkNode> getXpsNodeByStatus(@NotNull final NodeStatus inNodeStatus) {
        // All four nodes share name, scope, address, port 0, version, info, times, user and memory
        // figures. They differ only in key and type, and the status comes from the argument so
        // both tests reuse this setup.
        final NetworkNode node1 =   createNetworkNode("xps", "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN/XPSDaemon",
                "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN","XPSDaemon", inNodeStatus, "203.0.113.10", 0,
                "3.1.25.ptf-beta1 258795 20160914_0405", "This is for unit test", 9248, 9249,
                9250, 9251, "test", 9280, 9281);
        final NetworkNode node2 =   createNetworkNode("xps", "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN/XPSControl",
                "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN","XPSControl", inNodeStatus, "203.0.113.10", 0,
                "3.1.25.ptf-beta1 258795 20160914_0405", "This is for unit test", 9248, 9249,
                9250, 9251, "test", 9280, 9281);
        final NetworkNode node3 =   createNetworkNode("xps", "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN/XPSMessageService",
                "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN","XPSMessageService", inNodeStatus, "203.0.113.10", 0,
                "3.1.25.ptf-beta1 258795 20160914_0405", "This is for unit test", 9248, 9249,
                9250, 9251, "test", 9280, 9281);
        final NetworkNode node4 =   createNetworkNode("xps", "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN/N4GateService",
                "/SAMPLEOP/SAMPLEOP/SAMPLETOWN/STN","N4GateService", inNodeStatus, "203.0.113.10", 0,
                "3.1.25.ptf-beta1 258795 20160914_0405", "This is for unit test", 9248, 9249,
                9250, 9251, "test", 9280, 9281);

        Collection<NetworkNode> allNodes = new ArrayList<NetworkNode>();
        // Nodes are added in the order XPSDaemon, XPSControl, XPSMessageService, N4GateService.
        allNodes.add(node1);allNodes.add(node2);allNodes.add(node3);allNodes.add(node4);
        return allNodes;
    }

    /**
     * Arguments are positional and several share a type. After the address come the port, version
     * and info, then four longs for startup, heartbeat, activity and shutdown time, then the user
     * name, memory used and memory max. Swapping two of these would still compile.
     */
    private NetworkNode createNetworkNode(@NotNull final String inName,
                                          @NotNull final String inKey,
                                          @NotNull final String inScope,
                                          @NotNull final String inType,
                                          @NotNull final NodeStatus inStateEnum,
                                          @NotNull final String inIpAddress,
                                          @NotNull final int inPort,
                                          @NotNull final String inVersion,
                                          @NotNull final String inInfo,
                                          @NotNull final long inStartUpTime,
                                          @NotNull final long inHeartBeatTime,
                                          @NotNull final long inActivityTime,
                                          @NotNull final long inShutdownTime,
                                          @NotNull final String inUserName,
                                          @NotNull final long inMemoryUsed,
                                          @NotNull final long inMemoryMax) {
        // Fields are assigned directly on a no-argument node rather than through a constructor.
        final NetworkNode node = new NetworkNode();
        node._name = inName;
        node._key = inKey;
        node._scope = inScope;
        node._type = inType;
        node._state = inStateEnum;
        node._ipAddress = inIpAddress;
        node._port = inPort;
        node._version = inVersion;
        node._info = inInfo;
        // The four time values in the test data are 9248 to 9251 in the order startup, heartbeat,
        // activity, shutdown. None of them is checked by the tests above.
        node._startupTime = inStartUpTime;
        node._heartbeatTime = inHeartBeatTime;
        node._activityTime = inActivityTime;
        node._shutdownTime = inShutdownTime;
        node._userName = inUserName;
        node._memoryUsed = inMemoryUsed;
        node._memoryMax = inMemoryMax;
        return node;
    }
}
