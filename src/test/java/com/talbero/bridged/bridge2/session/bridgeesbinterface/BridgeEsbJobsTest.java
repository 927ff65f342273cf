/*
 * Runs one daemon with -esb for all tests and drives it from three sides. A JMS client talks to
 * the bridge broker at localhost:61616, a socket client plays the XpsService node, and an
 * in-process broker on 61400 can be stopped and restarted. Requests go to bridge.synch with a
 * temporary reply queue, one-way messages to bridge.asynch, and cluster messages to the
 * bridge.cluster topic. Outgoing traffic is read from client.asynch, n4.journal and the XPS
 * client's queue. stop() keeps sending SHUTDOWN acknowledgements while the router terminates, then
 * checks the node states it recorded. The tests share the router and its caches.
 */
package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.XpsTestClient;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.framework.SystemField;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.esb.message.DataWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.lang.SerializationUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 14 and 15 on one daemon started with -esb: a plain JMS client on the bridge broker plays ECN4
 * (and the cluster), a socket client plays XPS, a plain broker on 61400 plays N4's broker.
 */
public class BridgeEsbJobsTest {

  private static final String SCOPE = "/OPERATOR/COMPLEX/FACILITY/YARD";
  private static BrokerService n4Broker;
  private static BridgeRouterSession router;
  private static Connection jms;
  private static Session js;
  private static XpsTestClient xps;

  @BeforeClass
  public static void start() throws Exception {
    // The 61400 broker is up before the router starts; networkBridgeAdvisoriesBecomeExtendStatus
    // stops it later to cause a network failure.
    n4Broker = XpsTestClient.startN4Broker();
    Config config = new Config();
    config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD", "-esb",
        "-x", "src/main/resources/sample/seed-dump.xml", "-y", "src/main/resources/sample/yard.nyd"});
    router = new BridgeRouterSession(config);
    // The test expects the -esb daemon's bridge broker at 61616.
    jms = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
    jms.start();
    js = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // open() returns only once INIT and READY are answered, so the XpsService node is known before
    // any test runs.
    xps = XpsTestClient.open("XpsService", false);
  }

  /** Terminate publishes SHUTDOWN for the bridge and XPS services; each is acknowledged over the cluster topic. */
  @AfterClass
  public static void stop() throws Exception {
    // The acknowledgements go out every 250 ms from a separate thread, so they keep coming while
    // terminate runs here. Once jms is closed, a send throws and the loop ends.
    Thread acks = new Thread(() -> {
      try {
        while (true) {
          for (String type : new String[] {"BridgeDaemon", "BridgeService", "BridgeControl", "XpsService"}) {
            cluster(fieldChanges(type));
          }
          Thread.sleep(250);
        }
      } catch (Exception e) {
        // connection closed
      }
    });
    acks.start();
    router.terminate();
    jms.close();
    n4Broker.stop();
    NetworkNode daemon = node("BridgeDaemon");
    NetworkNode control = node("BridgeControl");
    assertEquals(NodeStatus.SHUTDOWN, daemon._state);
    assertEquals(NodeStatus.SHUTDOWN, node("XpsService")._state);
    // BridgeControl's shutdown time must be less than 3000 ms after the daemon's.
    assertTrue(control._shutdownTime - daemon._shutdownTime < 3000);
  }

  @Test
  public void transactionsFromXpsAndN4ReachClientAsynchWithoutFilteredTables() throws Exception {
    MessageConsumer ecn4 = js.createConsumer(js.createQueue("client.asynch"));
    xps.send(15, update -> {
      update.writeInt(6);
      XpsTestClient.command(update, 0, o -> obj(56, "RTG09").writeExternalClientStream(o));
      XpsTestClient.command(update, 0, o -> obj(56, "RTG01").writeExternalClientStream(o));
      XpsTestClient.command(update, 0, o -> obj(99, "EV1").writeExternalClientStream(o));
      XpsTestClient.command(update, 1, o -> obj(56, "RTG02").meta().writeExternalClientStream(o));
      XpsTestClient.command(update, 2, o -> bento(123L).writeToStream(o));
      XpsTestClient.command(update, 2, o -> bento(7L).writeToStream(o));
    });
    // Four of the six commands reach client.asynch, in order. The table 99 object and the bento
    // for table 123 are filtered out.
    assertEquals(Arrays.asList("DomainModel INSERT 56 RTG09", "DomainModel UPDATE 56 RTG01",
        "DomainModel DELETE 56 RTG02", "BentoNode INSERT null 7"), take(ecn4, 4));
    // An update posted on the router as coming from n4 reaches client.asynch too.
    router.post(new TransactionAction(router.getN4CacheSession(), TransactionElement.newUpdateElement(obj(56, "RTG08")),
        new Travelogue("n4")));
    assertEquals(Arrays.asList("DomainModel UPDATE 56 RTG08"), take(ecn4, 1));
    // A node published on the cluster topic is forwarded with table null and its type as the key.
    cluster(NetworkNode.newScopeSingletonNode(false, SCOPE, "N4BentoService", "n4"));
    assertEquals(Arrays.asList("NetworkNode UPDATE null N4BentoService"), take(ecn4, 1));
    ecn4.close();
  }

  @Test
  public void oneWayMessagesFromEcn4ReachRouterCacheAndXps() throws Exception {
    XpsObject obj = obj(10, "IN1");
    ecn4("DomainModel", "INSERT", obj);
    // XPS receives the put as message 7 and, below, the delete as message 8, both keyed
    // "table:key".
    fromXps(7, m -> "10:IN1".equals(XpsObject.newFromReadExternalClientStream(m).getCacheMapKey()));
    XpsTestClient.until(10, () -> router.objectExistsInCache(obj.meta()));
    ecn4("DomainModel", "DELETE", obj.meta());
    fromXps(8, m -> "10:IN1".equals(XpsObjectMetadata.newFromReadExternalClientStream(m).getCacheMapKey()));
    XpsTestClient.until(10, () -> !router.objectExistsInCache(obj.meta()));
    MessageConsumer journal = js.createConsumer(js.createQueue("n4.journal"));
    // The bento must show up in some n4.journal transaction with exactly the bytes bento(5)
    // serialises to.
    ecn4("BentoNode", "INSERT", bento(5L));
    byte[] sent = bytes(o -> bento(5L).writeToStream(o));
    // There is no count limit; a 10 s receive with no message gives null and the casts throw,
    // ending the test.
    for (boolean found = false; !found; ) {
      JournalTransaction t = (JournalTransaction) ((ObjectMessage) journal.receive(10000)).getObject();
      found = t.getJournalObjects().stream().anyMatch(j -> Arrays.equals(sent, j.getBentoData()));
    }
    journal.close();
    NetworkNode node = NetworkNode.newScopeSingletonNode(false, SCOPE, "ECN4WebService", "ecn4");
    // The node goes in ACTIVE; the UPDATE to INACTIVE must then show in the registered node.
    node._state = NodeStatus.ACTIVE;
    ecn4("NetworkNode", "INSERT", node);
    // XPS hears of node changes as message 18, whose bento names the type; after the DELETE its
    // exists flag is false.
    fromXps(18, m -> "ECN4WebService".equals(new BentoNode(m).getString("type")));
    XpsTestClient.until(10, () -> registered(node._key));
    node._state = NodeStatus.INACTIVE;
    ecn4("NetworkNode", "UPDATE", node);
    XpsTestClient.until(10, () -> registered(node._key) && node("ECN4WebService")._state == NodeStatus.INACTIVE);
    ecn4("NetworkNode", "DELETE", node);
    fromXps(18, m -> !new BentoNode(m).getBoolean("exists"));
    XpsTestClient.until(10, () -> !registered(node._key));
  }

  @Test
  public void pingAnswersPongAndPurgesClientAsynch() throws Exception {
    // A stale message on client.asynch must be gone after the Ping, because request() sets the
    // purge flag only for Ping.
    js.createProducer(js.createQueue("client.asynch")).send(js.createTextMessage("stale"));
    assertEquals("Bridge says 'Pong'.", request("Ping", null));
    Enumeration<?> left = js.createBrowser(js.createQueue("client.asynch")).getEnumeration();
    assertTrue(!left.hasMoreElements());
  }

  @Test
  public void networkNodeGetAnswersTheNodesOfTheScope() throws Exception {
    List<String> types = new ArrayList<>();
    for (Object n : (Collection<?>) request("NetworkNode", null)) {
      types.add(((NetworkNode) n)._type);
    }
    assertTrue(types.containsAll(Arrays.asList("BridgeDaemon", "BridgeService", "BridgeControl", "XpsService")));
  }

  @Test
  public void miscellaneousGetAnswersTheMiscFiles() throws Exception {
    List<?> files = (List<?>) request("Miscellaneous", null);
    DataWrapper yard = (DataWrapper) files.get(0);
    assertEquals(DataWrapper.Kind.YardFile, yard.getKind());
    assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("src/main/resources/sample/yard.nyd")), yard.getData()));
  }

  @Test
  public void domainModelGetAnswersTheObjectsOfTheTable() throws Exception {
    // The table id travels as a string in Sparcs_MessageTable; the sample holds three objects in
    // table 34.
    Collection<?> objects = (Collection<?>) request("DomainModel", "34");
    assertEquals(3, objects.size());
  }

  @Test
  public void heartbeatPublishesTheBridgeNodeWithQueueSizes() throws Exception {
    MessageConsumer topic = js.createConsumer(js.createTopic("bridge.cluster"));
    Serializable beat = null;
    // Only FieldChanges beats are counted, so other payloads on the topic are skipped until two
    // beats have come; each receive waits up to 12 s.
    for (int beats = 0; beats < 2; beats += beat instanceof FieldChanges ? 1 : 0) {
      beat = ((ObjectMessage) topic.receive(12000)).getObject();
    }
    topic.close();
    assertEquals("BridgeDaemon", ((FieldChanges) beat).getFieldChange(SystemField.CLUSTER_SERVICE_TYPE).getNewValue());
    for (Object n : (Collection<?>) request("NetworkNode", null)) {
      if ("BridgeDaemon".equals(((NetworkNode) n)._type)) {
        // The daemon node's info carries its queue sizes as counts in this fixed pattern.
        assertTrue(((NetworkNode) n)._info, ((NetworkNode) n)._info.matches("inq#\\d+ noq#\\d+ xoq#\\d+ eoq#\\d+ o#\\d+"));
      }
    }
  }

  @Test
  public void clusterMessagesAreAppliedAndN4NodesReachXps() throws Exception {
    cluster(NetworkNode.newScopeSingletonNode(false, SCOPE, "N4ApexMessageService", "n4"));
    fromXps(18, m -> "N4ApexMessageService".equals(new BentoNode(m).getString("type")));
    NetworkNode gate = NetworkNode.newScopeSingletonNode(false, SCOPE, "N4GateService", "n4");
    // The cluster topic also takes a map from scope to a list of nodes, and this gate node must
    // become registered.
    cluster(new HashMap<>(Collections.singletonMap(SCOPE, new ArrayList<>(Collections.singleton(gate)))));
    XpsTestClient.until(10, () -> registered(gate._key));
  }

  @Test
  public void networkBridgeAdvisoriesBecomeExtendStatus() throws Exception {
    // Stopping the 61400 broker must make XPS get message 12 reading 1 then 0, with the daemon in
    // NETWORK_FAILURE. A restart gives 1 then 1 and ACTIVE. The field is replaced so that stop()
    // stops the new broker.
    n4Broker.stop();
    n4Broker.waitUntilStopped();
    fromXps(12, m -> m.readInt() == 1 && m.readInt() == 0);
    assertEquals(NodeStatus.NETWORK_FAILURE, node("BridgeDaemon")._state);
    n4Broker = XpsTestClient.startN4Broker();
    fromXps(12, m -> m.readInt() == 1 && m.readInt() == 1);
    assertEquals(NodeStatus.ACTIVE, node("BridgeDaemon")._state);
  }

  private interface Writer {
    void write(DataOutputStream inOut) throws Exception;
  }

  private interface Check {
    boolean test(BridgeProtocolMessage inMessage) throws Exception;
  }

  private static XpsObject obj(int inTable, String inKey) {
    XpsObject obj = new XpsObject(new XpsObjectMetadata(Originator.valueOf("ECN4"), "ECN4", inKey, 1, inTable,
        System.currentTimeMillis(), inKey, 1), 1);
    obj.writeByteArray(new byte[] {1});
    return obj;
  }

  private static BentoNode bento(long inTable) {
    BentoNode bento = new BentoNode("ec-event");
    bento.addLong("ECEventTableID", inTable);
    return bento;
  }

  /** The next messages of client.asynch, each as "channel kind table key"; each must have a time to live. */
  private static List<String> take(MessageConsumer inConsumer, int inCount) throws Exception {
    List<String> got = new ArrayList<>();
    // Stops at the count, or after a 10 s receive with nothing, so a short list fails the caller's
    // equals instead of hanging.
    for (Message m; got.size() < inCount && (m = inConsumer.receive(10000)) != null; ) {
      assertTrue(m.getJMSExpiration() > 0);
      got.add(m.getStringProperty("Sparcs_MessageChannel") + " " + m.getStringProperty("Sparcs_MessageKind") + " "
          + m.getStringProperty("Sparcs_MessageTable") + " " + key(((ObjectMessage) m).getObject()));
    }
    return got;
  }

  private static Object key(Serializable inPayload) {
    // The key is taken by payload type, and metadata is the fallback when no other type matches.
    return inPayload instanceof NetworkNode ? ((NetworkNode) inPayload)._type
        : inPayload instanceof BentoNode ? ((BentoNode) inPayload).findAttribute("ECEventTableID").getValueAsObject()
        : inPayload instanceof XpsObject ? ((XpsObject) inPayload).meta().getKey()
        : ((XpsObjectMetadata) inPayload).getKey();
  }

  private static FieldChanges fieldChanges(String inType) {
    FieldChanges changes = new FieldChanges();
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_STATUS, "SHUTDOWN");
    // The service name is "xps" for types starting with Xps and "bridge" for the rest.
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_NAME, inType.startsWith("Xps") ? "xps" : "bridge");
    changes.setFieldChange(SystemField.CLUSTER_SERVICE_TYPE, inType);
    return changes;
  }

  private static NetworkNode node(String inType) {
    // Looks the node up under the singleton key computed from the scope and the type.
    return router.getNetworkNodesCacheSession().getNodeCacheManager()
        .getRegisteredNode(NetworkNode.calculateScopeSingletonNodeKey(SCOPE, inType));
  }

  private static boolean registered(String inKey) {
    return router.getNetworkNodesCacheSession().getNodeCacheManager().getRegisteredNode(inKey) != null;
  }

  private static byte[] bytes(Writer inWriter) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inWriter.write(new DataOutputStream(bytes));
    return bytes.toByteArray();
  }

  /** Takes messages from the XPS socket until one with the id passes the check; fails after 40 s. */
  private static void fromXps(int inId, Check inCheck) throws Exception {
    long end = System.currentTimeMillis() + 40000;
    // Each poll waits only for the time left until the one 40 s deadline; a null poll ends the
    // loop and the test fails.
    for (BridgeProtocolMessage m; (m = xps._in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
      if (m.getMessageID() == inId && inCheck.test(m)) {
        return;
      }
    }
    throw new AssertionError("no message " + inId + " from the bridge");
  }

  private static void ecn4(String inChannel, String inKind, Serializable inPayload) throws Exception {
    ObjectMessage m = js.createObjectMessage(inPayload);
    m.setStringProperty("Sparcs_MessageChannel", inChannel);
    m.setStringProperty("Sparcs_MessageKind", inKind);
    // Only the channel and kind are set; one-way messages carry no table property.
    js.createProducer(js.createQueue("bridge.asynch")).send(m);
  }

  private static void cluster(Serializable inPayload) throws Exception {
    js.createProducer(js.createTopic("bridge.cluster")).send(js.createObjectMessage(inPayload));
  }

  /** A GET on bridge.synch; the Ping asks for the purge of client.asynch. */
  private static Object request(String inChannel, String inTable) throws Exception {
    TemporaryQueue replies = js.createTemporaryQueue();
    Message m = js.createTextMessage(SCOPE);
    m.setStringProperty("Sparcs_MessageChannel", inChannel);
    m.setStringProperty("Sparcs_MessageKind", "GET");
    m.setStringProperty("Sparcs_MessageTable", inTable);
    // The purge flag is true only for Ping.
    m.setBooleanProperty("clear.clientAsynch.queue", "Ping".equals(inChannel));
    m.setJMSReplyTo(replies);
    js.createProducer(js.createQueue("bridge.synch")).send(m);
    // The reply body is a Java-serialised object, read whole into a byte array before
    // deserialising.
    BytesMessage reply = (BytesMessage) js.createConsumer(replies).receive(10000);
    byte[] bytes = new byte[(int) reply.getBodyLength()];
    reply.readBytes(bytes);
    return SerializationUtils.deserialize(bytes);
  }
}
