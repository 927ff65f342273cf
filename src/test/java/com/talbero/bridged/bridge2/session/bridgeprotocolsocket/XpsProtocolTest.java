/*
 * Drives the bridge daemon's XPS protocol over real sockets. Class setup builds one
 * BridgeRouterSession from the sample seed dump and yard file, then opens two shared clients: A
 * registers as XPSMessageService and B registers no service. Each test sends numbered protocol
 * messages through XpsTestClient and reads the replies with next, await or the put and removed
 * helpers, which skip messages about other keys. A, B and the router's caches are shared by tests
 * that JUnit runs in no fixed order, so each test uses its own table or keys and waits for its own
 * marker rather than for an exact sequence of messages.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.XpsTestClient;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4 to 11: XPS clients on real sockets against the daemon's sessions, started once from the
 * sample files. Client A published the XPSMessageService entry; B is a second client.
 */
public class XpsProtocolTest {

  private static final String SCOPE = "/OPERATOR/COMPLEX/FACILITY/YARD";
  private static BridgeRouterSession sRouter;
  private static XpsTestClient sA;
  private static XpsTestClient sB;

  @BeforeClass
  public static void start() throws Exception {
    Config config = new Config();
    // The scope is passed without its leading slash, but the init reply checked in the tests
    // carries the full SCOPE with the slash.
    config.loadFromArgs(new String[] {"-n", SCOPE.substring(1), "-x", "src/main/resources/sample/seed-dump.xml",
        "-y", "src/main/resources/sample/yard.nyd"});
    // Creating the router boots the daemon's sessions, so it must exist before any client opens;
    // stop terminates it once, after all tests.
    sRouter = new BridgeRouterSession(config);
    sA = XpsTestClient.open("XPSMessageService", false);
    sB = XpsTestClient.open(null, false);
  }

  @AfterClass
  public static void stop() {
    sRouter.terminate();
  }

  @Test
  public void initAnswersScopeAndSendsNodeStatusAfterReady() throws Exception {
    XpsTestClient c = new XpsTestClient();
    // A fresh client is used so that its init reply and held node status are not consumed by the
    // shared clients.
    c.init("XpsTestService", false);
    assertEquals(SCOPE, c.next(1).readString32());
    // The half-second pause gives the daemon time to send anything early, and the queue must still
    // be empty because node status waits for message 6.
    Thread.sleep(500);
    assertTrue("node status is held until READY", c._in.isEmpty());
    c.send(6, null);
    Set<String> types = new HashSet<>();
    // Node status entries arrive as bentos in message 18 in no fixed order, so the loop collects
    // types until the client's own service and the three daemon entries have all been seen.
    while (!types.containsAll(Arrays.asList("XpsTestService", "BridgeDaemon", "BridgeService", "BridgeControl"))) {
      types.add(new BentoNode(c.next(18)).getString("type"));
    }
    c._socket.close();
  }

  @Test
  public void readyFlushesHeldActionsAndAnswersReady() throws Exception {
    XpsTestClient c = new XpsTestClient();
    c.init(null, false);
    // Drops the init reply so that only held traffic can remain queued.
    c.next(1);
    // The put from A showing up at B proves the daemon has handled HELD1, so an empty queue at c
    // means the put is being held for it.
    sA.send(7, obj(35, "HELD1", "x")::writeExternalClientStream);
    put(sB, "HELD1");
    assertTrue(c._in.isEmpty());
    c.send(6, null);
    // After message 6, both the answer (6) and the held put (7) must arrive; await collects them
    // by type whatever their order.
    Map<Integer, BridgeProtocolMessage> got = c.await(6, 7);
    assertEquals("HELD1", XpsObject.newFromReadExternalClientStream(got.get(7)).getSparcsKey());
    c._socket.close();
  }

  @Test
  public void getAllSendsPrepareThenBatchesOfAtMost400() throws Exception {
    // 401 objects go straight into table 7 of the cache, one more than a batch holds, so the reply
    // must split into 400 plus 1.
    for (int i = 0; i < 401; i++) {
      sRouter.getN4CacheSession().handleTransactionElementWasPut(obj(7, "K" + i, "p"));
    }
    sA.send(2, m -> m.writeInt(7));
    // Prepare (4) carries the table id and then the total count, here 7 and 401, before any
    // put-all (5) arrives.
    BridgeProtocolMessage prepare = sA.next(4);
    assertEquals(7, prepare.readInt());
    assertEquals(401, prepare.readInt());
    Set<String> keys = new HashSet<>();
    for (int batch : new int[] {400, 1}) {
      BridgeProtocolMessage putAll = sA.next(5);
      assertEquals(7, putAll.readInt());
      assertEquals(batch, putAll.readInt());
      for (int i = 0; i < batch; i++) {
        // Each put-all carries the table id, the count, and then that many objects read back to
        // back from the same message. The set checks that all 401 keys are distinct, so no object
        // was sent twice or dropped.
        keys.add(XpsObject.newFromReadExternalClientStream(putAll).getSparcsKey());
      }
    }
    assertEquals(401, keys.size());
  }

  @Test
  public void purgeAllAnswersPrepareWithZero() throws Exception {
    // Purge-all on table 34 is answered with a prepare that gives the table and a count of 0.
    sA.send(3, m -> m.writeInt(34));
    BridgeProtocolMessage prepare = sA.next(4);
    assertEquals(34, prepare.readInt());
    assertEquals(0, prepare.readInt());
  }

  @Test
  public void putRemoveUpdateReachOtherClientCacheAndJournal() throws Exception {
    Connection jms = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
    jms.start();
    Session session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // The consumer on n4.journal is opened before any change is sent, and the loop at the end
    // reads journal transactions from it.
    MessageConsumer journal = session.createConsumer(session.createQueue("n4.journal"));
    sA.send(7, obj(34, "NEWU0000001", "new")::writeExternalClientStream);
    put(sB, "NEWU0000001");
    // A remove carries only the object's metadata.
    sA.send(8, obj(34, "TGHU7654321", "").meta()::writeExternalClientStream);
    removed(sB, "TGHU7654321");
    BentoNode bento = new BentoNode("ec-event");
    bento.addString("kind", "test");
    // Message 15 is a batch: a count, then commands written by XpsTestClient.command with kinds 0
    // (object), 1 (metadata) and 2 (bento). B sends it, so A must see the resulting put and
    // remove.
    sB.send(15, m -> {
      m.writeInt(3);
      XpsTestClient.command(m, 0, obj(34, "CAIU5550001", "changed")::writeExternalClientStream);
      XpsTestClient.command(m, 1, obj(34, "MSCU1234565", "").meta()::writeExternalClientStream);
      XpsTestClient.command(m, 2, bento::writeToStream);
    });
    put(sA, "CAIU5550001");
    removed(sA, "MSCU1234565");
    sA.send(2, m -> m.writeInt(34));
    BridgeProtocolMessage putAll = sA.next(5);
    putAll.readInt();
    Map<String, String> cached = new HashMap<>();
    for (int i = putAll.readInt(); i > 0; i--) {
      XpsObject obj = XpsObject.newFromReadExternalClientStream(putAll);
      // Payloads are read back as strings so that the comparison covers content, not only keys.
      cached.put(obj.getSparcsKey(), new String(obj.getReader().readByteArray()));
    }
    Map<String, String> expected = new HashMap<>();
    expected.put("NEWU0000001", "new");
    expected.put("CAIU5550001", "changed");
    // Comparing whole maps means table 34 must end up holding exactly the two objects that were
    // put, with both removed keys gone.
    assertEquals(expected, cached);
    Set<String> ops = new HashSet<>();
    // Journal entries are recorded as action:entity name, and the bento command has no entity
    // name, so it shows as 2:null. Entries may arrive split across transactions or mixed with
    // other tests' entries, so the loop keeps reading until all five are seen; it fails if nothing
    // arrives within 30 seconds.
    while (!ops.containsAll(Arrays.asList("0:NEWU0000001", "1:TGHU7654321", "0:CAIU5550001", "1:MSCU1234565", "2:null"))) {
      ObjectMessage m = (ObjectMessage) journal.receive(30000);
      assertNotNull("journal transaction not posted to N4", m);
      for (JournalObject obj : ((JournalTransaction) m.getObject()).getJournalObjects()) {
        ops.add(obj.getAction() + ":" + obj.getEntityName());
      }
    }
    jms.close();
  }

  @Test
  public void rejectedChangesLeaveCacheAndClientsUntouched() throws Exception {
    sB.send(15, m -> {
      m.writeInt(2);
      XpsTestClient.command(m, 0, obj(36, "BAD1", "x")::writeExternalClientStream);
      // The second command is written by hand with id 0, a length of -1 and no bytes. The test
      // expects the whole batch, BAD1 included, to be dropped.
      m.writeInt(0);
      m.writeLong(-1);
    });
    // An object for table 500 is also sent and must not reach A either.
    sB.send(7, obj(500, "T500", "x")::writeExternalClientStream);
    // MARK1 is sent last, so the loop stops once A has seen it, and anything forwarded from the
    // earlier sends is expected before it.
    sB.send(7, obj(36, "MARK1", "x")::writeExternalClientStream);
    Set<String> seen = new HashSet<>();
    while (!seen.contains("MARK1")) {
      seen.add(XpsObject.newFromReadExternalClientStream(sA.next(7)).getSparcsKey());
    }
    assertFalse(seen.contains("BAD1") || seen.contains("T500"));
    // The cache is checked separately from forwarding, so the test waits for MARK1 to appear there
    // before asserting that BAD1 is absent.
    XpsTestClient.until(30, () -> sRouter.getN4CacheSession().getCacheContentsInfo().get("36:MARK1") != null);
    assertNull(sRouter.getN4CacheSession().getCacheContentsInfo().get("36:BAD1"));
  }

  @Test
  public void controlUpdatesAndRemovesTheServiceNode() throws Exception {
    // The key is computed the way A's service node is registered, so node() can look it up.
    String key = NetworkNode.calculateNodeKey(true, SCOPE, "XPSMessageService", "xps");
    sA.send(14, control("service-status-update", "XPSMessageService", "INACTIVE")::writeToStream);
    // Control messages take effect asynchronously, so the test polls for up to 30 seconds, first
    // for the new state and then for the removal.
    XpsTestClient.until(30, () -> NodeStatus.INACTIVE.equals(node(key)._state));
    sA.send(14, control("remove-service", "XPSMessageService", null)::writeToStream);
    XpsTestClient.until(30, () -> node(key) == null);
  }

  @Test
  public void badControlIsAnsweredWithError() throws Exception {
    // Leaving out the service type makes the control message invalid, and the daemon answers with
    // message 11, whose text names the control kind.
    sA.send(14, control("service-status-update", null, "ACTIVE")::writeToStream);
    assertTrue(sA.next(11).readString32().contains("service-status-update"));
  }

  @Test
  public void getCachedFileSendsTheFileOnlyWhenTheDigestDiffers() throws Exception {
    // The pool threads that exist before the requests are recorded, so the end of the test can
    // check that no new thread is left behind.
    Set<Thread> threads = XpsTestClient.poolThreads();
    byte[] file = Files.readAllBytes(Paths.get("src/main/resources/sample/yard.nyd"));
    sA.send(19, m -> {
      m.writeString32("yard.nyd");
      // Sixteen zero bytes are sent where the 16-byte MD5 digest goes, and reply 20 must then
      // carry flag 1, the file length and the whole file.
      m.write(new byte[16]);
    });
    BridgeProtocolMessage reply = sA.next(20);
    assertEquals(1, reply.readInt());
    byte[] bytes = new byte[reply.readInt()];
    reply.readFully(bytes);
    assertArrayEquals(file, bytes);
    sA.send(19, m -> {
      m.writeString32("yard.nyd");
      // With the file's own MD5 digest, the reply carries only flag 0.
      m.write(MessageDigest.getInstance("MD5").digest(file));
    });
    assertEquals(0, sA.next(20).readInt());
    // each request's worker thread ends with its reply
    XpsTestClient.until(10, () -> threads.containsAll(XpsTestClient.poolThreads()));
  }

  @Test
  public void disconnectAndCloseEndOnlyThatSession() throws Exception {
    XpsTestClient x = XpsTestClient.open(null, false);
    XpsTestClient y = XpsTestClient.open(null, false);
    // The connection count is read after both clients are open, so ending both must lower it by
    // exactly 2.
    int before = sRouter.getXpsConnectionState();
    // x ends by sending message 10 and then half-closing its socket, while y just closes its
    // socket; either way, only that client's session may end.
    x.send(10, null);
    x._socket.shutdownOutput();
    y._socket.close();
    XpsTestClient.until(30, () -> sRouter.getXpsConnectionState() == before - 2 && x._closed);
    // A's purge round trip shows that the other sessions still answer.
    sA.send(3, m -> m.writeInt(34));
    sA.next(4);
  }

  @Test
  public void writerInitEndsOlderWriterSession() throws Exception {
    // A second writer init (true) must close the older writer's connection, while the new writer
    // still gets its normal init reply.
    XpsTestClient old = XpsTestClient.open(null, true);
    XpsTestClient writer = new XpsTestClient();
    writer.init(null, true);
    assertEquals(SCOPE, writer.next(1).readString32());
    XpsTestClient.until(30, () -> old._closed);
    writer._socket.close();
  }

  /**
   * Builds an object in the given table with originator XPS, using the key in every metadata slot
   * that takes a string besides the originator, and the payload's bytes as its only content.
   */
  private static XpsObject obj(int inTable, String inKey, String inPayload) {
    XpsObject obj = new XpsObject(new XpsObjectMetadata(Originator.valueOf("XPS"), "XPS", inKey, inKey.hashCode(),
        inTable, System.currentTimeMillis(), inKey, 1), 0);
    obj.writeByteArray(inPayload.getBytes());
    return obj;
  }

  /** Writes one UPDATE command: id, long length, bytes. */
  private static void put(XpsTestClient inClient, String inKey) throws Exception {
    // Reads put messages (7) from the client and discards them until one carries the given key.
    while (!inKey.equals(XpsObject.newFromReadExternalClientStream(inClient.next(7)).getSparcsKey())) {
      // skip puts of other tests
    }
  }

  private static void removed(XpsTestClient inClient, String inKey) throws Exception {
    // Reads remove messages (8), whose body is metadata only, until one carries the given key.
    while (!inKey.equals(XpsObjectMetadata.newFromReadExternalClientStream(inClient.next(8)).getKey())) {
      // skip removes of other tests
    }
  }

  /**
   * Builds a control bento for a singleton service named xps. Type and state are left out when
   * null, which is how badControl sends an invalid request.
   */
  private static BentoNode control(String inKind, String inType, String inState) {
    BentoNode bento = new BentoNode("control");
    bento.addString("control-kind", inKind);
    bento.addBoolean("service-is-singleton", true);
    if (inType != null) {
      bento.addString("service-type", inType);
    }
    bento.addString("service-name", "xps");
    if (inState != null) {
      bento.addString("state", inState);
    }
    return bento;
  }

  private static NetworkNode node(String inKey) {
    // Returns null once the node has been removed, which is the condition
    // controlUpdatesAndRemovesTheServiceNode waits for.
    return sRouter.getNetworkNodesCacheSession().getNodeCacheManager().getRegisteredNode(inKey);
  }
}
