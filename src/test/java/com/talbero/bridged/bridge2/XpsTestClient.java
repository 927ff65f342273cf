package com.talbero.bridged.bridge2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.activemq.broker.BrokerService;

/**
 * A small XPS client of the tests on the daemon's XPS port 13005; a reader thread queues what comes. Also the
 * tests' connect-with-retry and wait-for-a-condition helpers.
 */
public final class XpsTestClient {

  /** Writes the body of a message. */
  public interface Body {
    void write(BridgeProtocolMessage inMessage) throws Exception;
  }

  /**
   * Field initializers run in order, so the socket is open before _out wraps its stream.
   */
  public final Socket _socket = connect(13005);
  public final BlockingQueue<BridgeProtocolMessage> _in = new LinkedBlockingQueue<>();
  public volatile boolean _closed;
  private final DataOutputStream _out = new DataOutputStream(_socket.getOutputStream());

  public XpsTestClient() throws Exception {
    DataInputStream in = new DataInputStream(_socket.getInputStream());
    Thread reader = new Thread(() -> {
      try {
        while (true) {
          // A fresh message for each read. An IOException, including end of stream, ends the loop
          // and sets _closed.
          BridgeProtocolMessage m = BridgeProtocolMessage.newWithSequenceNumber(0);
          m.receive(in, String::valueOf, null);
          _in.add(m);
        }
      } catch (IOException e) {
        _closed = true;
      }
    });
    // A daemon thread, so a client left open never keeps the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }

  /** A client that has sent INIT and READY and had both answered. */
  public static XpsTestClient open(String inServiceType, boolean inWriter) throws Exception {
    XpsTestClient c = new XpsTestClient();
    c.init(inServiceType, inWriter);
    // INIT is answered with id 1, and READY (6) with 6.
    c.next(1);
    c.send(6, null);
    c.next(6);
    return c;
  }

  /**
   * Synchronized, so the bytes of messages sent from different threads never interleave on the
   * stream.
   */
  public synchronized void send(int inId, Body inBody) throws Exception {
    BridgeProtocolMessage m = BridgeProtocolMessage.newWithMessageId(inId);
    if (inBody != null) {
      inBody.write(m);
    }
    m.send(_out, String::valueOf);
  }

  /** Writes one command of an UPDATE (15) body: its id, then the length and bytes of what the data writes. */
  public static void command(BridgeProtocolMessage inUpdate, int inCommand, Body inData) throws Exception {
    BridgeProtocolMessage data = BridgeProtocolMessage.newWithMessageId(0);
    inData.write(data);
    inUpdate.writeInt(inCommand);
    // The length is written as a long, then the bytes.
    inUpdate.writeLong(data.size());
    inUpdate.write(data.toByteArray());
  }

  /** Sends INIT with one service entry of that type (none if null). */
  public void init(String inServiceType, boolean inWriter) throws Exception {
    send(1, m -> {
      m.writeInt(inServiceType == null ? 0 : 1);
      if (inServiceType != null) {
        // Each entry: three strings, port 9999, then status and version strings. The INIT ends
        // with an empty string and the writer flag.
        for (String s : new String[] {inServiceType, "xps", "10.0.0.9"}) {
          m.writeString32(s);
        }
        m.writeInt(9999);
        m.writeString32("ACTIVE");
        m.writeString32("1.0");
      }
      m.writeString32("");
      m.writeBoolean(inWriter);
    });
  }

  /** Reads until each of the ids has come at least once (other messages are skipped); keeps the first of each. */
  public Map<Integer, BridgeProtocolMessage> await(int... inIds) throws Exception {
    Map<Integer, BridgeProtocolMessage> got = new HashMap<>();
    // The ids must be distinct: with a duplicate, got never reaches inIds.length and the wait ends
    // in the timeout failure.
    while (got.size() < inIds.length) {
      // The 30 s limit applies to each message, not to the whole wait.
      BridgeProtocolMessage m = _in.poll(30, TimeUnit.SECONDS);
      assertNotNull("timed out waiting for " + Arrays.toString(inIds), m);
      for (int id : inIds) {
        if (id == m.getMessageID()) {
          got.putIfAbsent(id, m);
        }
      }
    }
    return got;
  }

  public BridgeProtocolMessage next(int inId) throws Exception {
    return await(inId).get(inId);
  }

  /** Connects, retrying for 10 s: the listeners open their ports on their own threads after the sessions start. */
  public static Socket connect(int inPort) throws Exception {
    for (int i = 0; ; i++) {
      try {
        return new Socket("localhost", inPort);
      } catch (ConnectException e) {
        // 41 tries with 40 pauses of 250 ms, about 10 s.
        if (i == 40) {
          throw e;
        }
        Thread.sleep(250);
      }
    }
  }

  /** Starts the daemon's main class in a JVM of its own on the tests' classpath, with its output to the file. */
  public static Process daemon(File inLog, String... inArgs) throws IOException {
    // The same java binary and classpath as the tests, so the daemon runs the code under test.
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), Bridge2.class.getName()));
    command.addAll(Arrays.asList(inArgs));
    // stderr goes into the same log, so the start-up and cleanup lines can be found in one file.
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(inLog).start();
  }

  /** A plain broker on N4's port 61400, where the daemon's N4 connector points. */
  public static BrokerService startN4Broker() throws Exception {
    BrokerService broker = new BrokerService();
    broker.setBrokerName("n4");
    // Not persistent, so nothing is left on disk between runs.
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector("tcp://localhost:61400");
    broker.start();
    return broker;
  }

  /** The text of the file, empty if it cannot be read. */
  public static String read(File inFile) {
    try {
      return new String(Files.readAllBytes(inFile.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  /** The live threads of executors made with the default thread factory ("pool-N-thread-M"). */
  public static Set<Thread> poolThreads() {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-"))
        .collect(Collectors.toSet());
  }

  /** Waits up to the given seconds for the condition, checking every 100 ms; fails if it is still false. */
  public static void until(int inSeconds, BooleanSupplier inCondition) throws InterruptedException {
    // Checks every 100 ms, up to inSeconds * 10 times. The final check also passes a condition
    // that turns true during the last pause.
    for (int i = 0; i < inSeconds * 10 && !inCondition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue("condition not met in " + inSeconds + " s", inCondition.getAsBoolean());
  }
}
