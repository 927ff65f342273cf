package com.talbero.bridged.bridge2.session.n4interface;

import com.talbero.bridged.bridge2.XpsTestClient;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.n4interface.safeq.QueueableTransaction;
import com.talbero.bridged.bridge2.session.n4interface.safeq.QueueableTransactionFactory;
import com.talbero.bridged.bridge2.session.n4interface.safeq.QueueableTransactionRestorer;
import com.talbero.bridged.bridge2.session.n4interface.safeq.SafeTransactionQueue;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.safeq.diskbasedqueue.DiskBasedQueue;
import com.talbero.bridged.safeq.diskbasedqueue.IndexFile;
import com.talbero.bridged.safeq.diskbasedqueue.SuiteUtils;
import com.talbero.community.message.Travelogue;
import com.talbero.n4standin.N4StandIn;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.util.XmlCachePersisterFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3, 12, 13 and the journal to N4: the daemon's sessions boot from the N4 stand-in (no test files), take
 * its changes, send it their journal and replay a safe queue left on disk.
 */
public class N4CacheSessionTest {

  private static N4StandIn _n4;
  private static Config _config;
  private static BridgeRouterSession _router;
  private static N4CacheSession _session;
  private static int _bootCount;

  @BeforeClass
  public static void boot() throws Exception {
    _n4 = new N4StandIn(new File("src/test/resources/n4standin/n4-data.xml"), true);
    _n4.start();
    _config = new Config();
    _config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD"});
    _router = new BridgeRouterSession(_config);
    _session = _router.getN4CacheSession();
    // The cache size is taken right after boot, before any test adds objects, because the tests
    // share the session and run in no fixed order.
    _bootCount = _session.getObjectsCacheSize();
  }

  @AfterClass
  public static void stop() throws Exception {
    _router.terminate();
    _n4.stop();
  }

  @Test
  public void normalBootLoadsTheStandInsObjectsAndGoesActive() {
    assertEquals(3, _bootCount);
    assertEquals("YARD stand-in map", new String(_session.getMiscObjectBytes("yard.nyd")));
    assertEquals(NodeStatus.ACTIVE, _router.getNetworkNodesCacheSession().getBridgeNodeEntry()._state);
  }

  @Test
  public void changesFromN4ReachTheCacheButStaleUpdatesAndBridgeEchoesDoNot() throws Exception {
    send("send", object("34:NEWU0000001", "N4", 5L, "NEW"));
    // The update stamped ...2000 lands, and the one stamped ...1000 is older than that update, so
    // its STALE payload must be dropped.
    send("send", object("34:MSCU1234565", "N4", 1700000002000L, "UPD"));
    send("send", object("34:MSCU1234565", "N4", 1700000001000L, "STALE"));
    // An object whose originator is BRIDGE.XPS must leave the cached payload of that key
    // unchanged.
    send("send", object("34:TGHU7654321", "BRIDGE.XPS", 1700000003000L, "ECHO"));
    XpsObject deleted = object("56:RTG01", "N4", 6L, "");
    deleted.markDeleted();
    send("send", deleted);
    // berths.txt in table 10002 is sent last and kept as a miscellaneous object. The assertions
    // after the wait rely on the earlier changes having been handled first.
    send("send", object("10002:berths.txt", "N4", 7L, "BERTHS"));
    XpsTestClient.until(20, () -> _session.getMiscObjectBytes("berths.txt") != null);
    assertPayload("NEW", "34:NEWU0000001");
    assertPayload("UPD", "34:MSCU1234565");
    assertPayload("\0\0\0\0\0\0GJTGHU7654321", "34:TGHU7654321");
    assertNull(_session.getCacheContentsInfo().get("56:RTG01"));
    XpsObject berthsDeleted = object("10002:berths.txt", "N4", 8L, "");
    berthsDeleted.markDeleted();
    send("send", berthsDeleted);
    // A journal command also reaches the cache. JOURNAL001 is sent after the berths delete, so its
    // arrival is the marker for checking that the delete took effect.
    send("journal", object("34:JOURNAL001", "N4", 9L, "JOU"));
    XpsTestClient.until(20, () -> _session.getCacheContentsInfo().get("34:JOURNAL001") != null);
    assertNull(_session.getMiscObjectBytes("berths.txt"));
  }

  @Test
  public void transactionsFromXpsReachTheStandInAsJournal() throws Exception {
    XpsObject put = object("34:XPSPUT01", "XPS", 10L, "XPS");
    _router.post(new TransactionAction(null, TransactionElement.newInsertElement(put), new Travelogue("test")));
    XpsTestClient.until(20, () -> _n4.getData().containsKey("34:XPSPUT01"));
    assertEquals("BRIDGE.XPS", _n4.getData().get("34:XPSPUT01").getOriginator().getName());
    _router.post(new TransactionAction(null, TransactionElement.newRemoveElement(put.meta()), new Travelogue("test")));
    XpsTestClient.until(20, () -> !_n4.getData().containsKey("34:XPSPUT01"));
  }

  @Test
  public void removingAnUnknownNodeIsStillPublishedToTheCluster() throws Exception {
    Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
    try {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer cluster = session.createConsumer(session.createTopic("bridge.cluster"));
      // Deregistering a key that no node was registered under must still publish a text message
      // carrying that key on bridge.cluster.
      _router.getNetworkNodesCacheSession().getNodeCacheManager().deregisterNode("no-such-node");
      long end = System.currentTimeMillis() + 10000;
      Message m = cluster.receive(10000);
      while (m != null && !(m instanceof TextMessage && "no-such-node".equals(((TextMessage) m).getText()))) {
        // All the waits share one 10-second deadline, and the 1 ms floor keeps the timeout
        // positive, because receive(0) blocks with no limit.
        m = cluster.receive(Math.max(1, end - System.currentTimeMillis()));
      }
      assertNotNull("no removal published", m);
    } finally {
      connection.close();
    }
  }

  @Test
  public void safeQueueLeftOnDiskIsReplayedAndAcknowledged() throws Exception {
    File dir = Files.createTempDirectory("safeq").toFile();
    // Builds a safe queue on disk by hand and leaves one insert in it after close.
    DiskBasedQueue disk = new DiskBasedQueue(dir, new QueueableTransactionFactory());
    disk.initialize(new QueueableTransactionRestorer(_session));
    disk.post(new QueueableTransaction(new TransactionAction(null,
        TransactionElement.newInsertElement(object("34:SAFE0001", "XPS", 11L, "SAFE")), new Travelogue("test"))));
    disk.close();
    System.setProperty("com.talbero.bridge.safeq.ENABLED", "true");
    System.setProperty("com.talbero.bridge.safeq.QUEUE_DATA_PATH", dir.getPath());
    try {
      // With the properties set, creating SafeTransactionQueue replays the queue in that directory
      // through the session, and shutdown closes it again. ENABLED is cleared in finally so that
      // it does not outlive the test.
      new SafeTransactionQueue(_config, _session).shutdown();
    } finally {
      System.clearProperty("com.talbero.bridge.safeq.ENABLED");
    }
    assertPayload("SAFE", "34:SAFE0001");
    XpsTestClient.until(20, () -> _n4.getData().containsKey("34:SAFE0001"));
    // After the replay, the index must show that every entry was acknowledged.
    IndexFile index = new IndexFile(dir);
    assertFalse(index.hasUnacknowledgedObjects());
    index.close();
    SuiteUtils.recursiveDelete(dir);
  }

  /**
   * Splits a map key such as 34:SAFE0001 into table 34 and key SAFE0001; the full map key's hash
   * code fills the numeric id, and the payload's bytes are the object's content.
   */
  private static XpsObject object(String inMapKey, String inOriginator, long inTimeStamp, String inPayload) {
    String[] tableAndKey = inMapKey.split(":");
    XpsObject object = new XpsObject(new XpsObjectMetadata(Originator.valueOf(inOriginator), inOriginator, "E",
        inMapKey.hashCode(), Integer.parseInt(tableAndKey[0]), inTimeStamp, tableAndKey[1], 1), 4);
    object.writeByteArray(inPayload.getBytes());
    return object;
  }

  /** Has the stand-in run {@code <inCommand> <xml dump of the object>}. */
  private static void send(String inCommand, XpsObject inObject) throws Exception {
    File file = File.createTempFile("n4change", ".xml");
    file.deleteOnExit();
    new CachePersister().writeObjectCacheToFile(Collections.singletonMap(inObject.getCacheMapKey(), inObject), file,
        new XmlCachePersisterFormat());
    // The command line is the command word, a space, and the temporary file's path.
    _n4.command(inCommand + " " + file);
  }

  private static void assertPayload(String inExpected, String inMapKey) {
    // Compares the first byte array in the cached object's content with the expected text's bytes.
    assertArrayEquals(inExpected.getBytes(), _session.getCacheContentsInfo().get(inMapKey).getReader().readByteArray());
  }
}
