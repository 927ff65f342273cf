/*
 * JUnit 3 tests for Ecn4WebServiceStatusDiagnostics that stub two methods: getAllNetworkNodes
 * returns one ECN4WebService node with a chosen status, and ping returns a fixed value. The active
 * case checks the MBean name, that the node status reads ACTIVE, and that the build version equals
 * the node's _version string. The inactive case checks only the status and ping. Because ping is
 * overridden in both tests, its assertions confirm the stubbed value, not the class's own ping.
 */
package com.talbero.bridged.bridge2.mbean;

import com.talbero.bridged.bridge2.util.Ecn4WebServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.Ecn4WebServiceStatusDiagnosticsMBean;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.ArrayList;
import java.util.Collection;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for ECN4 web service status diagnostics mbean
 */
public class Ecn4WebServiceStatusDiagnosticsMBeanSaTestSuite extends TestCase {

    public Ecn4WebServiceStatusDiagnosticsMBeanSaTestSuite(String inS) {
        super(inS);
    }

    /**
     *  Check ecn4web services - node active
     * @throws Exception
     */
    public void testActiveecn4WebNodeServices() throws Exception {
        // The anonymous subclass makes getClass().getCanonicalName() return null, so the expected
        // bean name below is "null:type=Ecn4WebStatistics".
        Ecn4WebServiceStatusDiagnosticsMBean ecn4WebServiceStatusDiagnosticsMBean = new Ecn4WebServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getEcn4WebNodeByStatus(NodeStatus.ACTIVE);
            }

            @Override
            public int ping() {
                return 1;
            }
        };

        String beanName = ecn4WebServiceStatusDiagnosticsMBean.getMBeanName();
        String actualBeanName = ecn4WebServiceStatusDiagnosticsMBean.getClass().getCanonicalName() +  ":type=Ecn4WebStatistics";
        assertEquals(actualBeanName, beanName);
        String ecn4WebDaemonNodeStatus = ecn4WebServiceStatusDiagnosticsMBean.fetchECN4WebServiceNodeStatus();
        assertEquals(NodeStatus.ACTIVE.toString(), ecn4WebDaemonNodeStatus);
        // The expected string matches the version passed to createNetworkNode in
        // getEcn4WebNodeByStatus, so the build version is expected to come from the stubbed node;
        // changing one requires changing the other.
        assertEquals(ecn4WebServiceStatusDiagnosticsMBean.ecn4WebBuildVersion(), "XPSCACHE Version: 3.1.13.3.3 TC Build Number");
        assertEquals(1, ecn4WebServiceStatusDiagnosticsMBean.ping());
    }

    /**
     *  Check ecn4web services - node inactive
     * @throws Exception
     */
    public void testInactiveEcn4WebNodeServices() throws Exception {
        Ecn4WebServiceStatusDiagnosticsMBean ecn4WebServiceStatusDiagnostics = new Ecn4WebServiceStatusDiagnostics() {
            @Override
            public Collection<NetworkNode> getAllNetworkNodes() {
                return getEcn4WebNodeByStatus(NodeStatus.INACTIVE);
            }

            @Override
            public int ping() {
                return 0;
            }
        };
        // Unlike the active case, this test checks neither the bean name nor the build version.
        String ecn4WebServiceNodeStatus = ecn4WebServiceStatusDiagnostics.fetchECN4WebServiceNodeStatus();
        assertEquals(NodeStatus.INACTIVE.toString(), ecn4WebServiceNodeStatus);
        assertEquals(0, ecn4WebServiceStatusDiagnostics.ping());
    }

    /**
     * Returns collection of NetworkNode by node status
     *
     * @param inNodeStatus
     * @return - <Collection>NetworkNode</>
     */
    @NotNull
    private Collection<NetworkNode> getEcn4WebNodeByStatus(@NotNull NodeStatus inNodeStatus) {
        // A single node of type "ECN4WebService" is returned, and fetchECN4WebServiceNodeStatus is
        // expected to report this node's state.
        NetworkNode node1 = createNetworkNode("ECN4WebService", "/OPERATOR/COMPLEX/FACILITY/YARD/ECN4WebService"
                , "/OPERATOR/COMPLEX/FACILITY/YARD",
                "ECN4WebService", inNodeStatus,
                "203.0.113.140", 0,
                "XPSCACHE Version: 3.1.13.3.3 TC Build Number",
                "This is for unit test", 9248,
                9249, 9250, 9251, "test", 9280, 9281);
        Collection<NetworkNode> allNodes = new ArrayList<>();
        allNodes.add(node1);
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
        // Copies every argument straight into the node's public fields with no checks, the same
        // way the helper in the bridge test suite does.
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

}
