/*
 * Starts one router session for all tests, with -esb and the STAF identifier T1. It then makes the
 * router reachable through Bridge2's static instance, registers the logging, statistics and status
 * MBeans, and starts the STAF script runner. The tests drive the daemon through its command-line
 * socket, the checkdata verifier, the STAF report socket, JMX and the broker queue gauge. Order
 * matters: the router must exist before it is injected into Bridge2 and handed to the runner.
 * stop() stops the runner and waits for it before the MBeans go and the router terminates. All
 * tests share this router, so its cache state carries from one test to the next.
 */
package com.talbero.bridged.bridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.CheckDataIntegrity;
import com.talbero.bridged.bridge2.util.BridgeServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.BridgeStatistics;
import com.talbero.bridged.bridge2.util.XpsServiceStatusDiagnostics;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.bridged.bridgedaemon.process.JmxManager;
import com.talbero.bridged.bridgedaemon.staf.Bridge2ScriptRunnerMaker;
import com.talbero.community.bento.BentoNode;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.verifier.IVerifierProgressCallback;
import com.talbero.xpscache.cache.verifier.IVerifierTableDataSource;
import com.talbero.xpscache.cache.verifier.VerifierReport;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.util.jmx.Log4jConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 16 to 18 on the daemon's sessions started once from the sample files, with the MBeans and the STAF
 * stand-in joined as Bridge2 joins them: command line, STAF report, JMX and the broker queue gauges.
 */
public class OperatorJobsTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() throws Exception {
    Config config = new Config();
    // T1 here is the same identifier given to the script runner made below.
    config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD", "-esb", "-staf_identifier", "T1",
        "-x", "src/main/resources/sample/seed-dump.xml", "-y", "src/main/resources/sample/yard.nyd"});
    // sRouter is static, so every test and stop() work on this one session.
    sRouter = new BridgeRouterSession(config);
    // The MBeans and dumpmodel reach the router through Bridge2.instance(), which main() sets.
    Bridge2 bridge = new Bridge2();
    set(null, "sInstance", bridge);
    set(bridge, "_router", sRouter);
    // These ObjectNames are the ones jmxGivesLiveValues looks up; the two status beans supply
    // their own names.
    JMX.registerMBean(new Log4jConfiguration(), "com.talbero.Logging:type=LogLevel");
    JMX.registerMBean(new BridgeStatistics(), "com.talbero.BridgeDaemon:type=BridgeStatistics");
    BridgeServiceStatusDiagnostics bridgeStatus = new BridgeServiceStatusDiagnostics();
    JMX.registerMBean(bridgeStatus, bridgeStatus.getMBeanName());
    XpsServiceStatusDiagnostics xpsStatus = new XpsServiceStatusDiagnostics();
    JMX.registerMBean(xpsStatus, xpsStatus.getMBeanName());
    sStaf = new Bridge2ScriptRunnerMaker("T1", sRouter);
    // init must have run before the STAF test sends its report requests.
    sStaf.init();
  }

  @AfterClass
  public static void stop() {
    // The runner was made with the router, so it is stopped and awaited before the router is
    // terminated.
    sStaf.terminate();
    sStaf.waitForTerminationCompleted();
    JMX.destroy();
    sRouter.terminate();
  }

  @Test
  public void commandLine() throws Exception {
    // _tmp is a per-test rule, so both dump files are removed after the test.
    File bin = _tmp.newFile();
    File xml = _tmp.newFile();
    // These are the pool threads alive before connecting; the final check waits until no pool
    // thread started during the session is still alive.
    Set<Thread> threads = XpsTestClient.poolThreads();
    try (Socket socket = XpsTestClient.connect(13006)) {
      socket.setSoTimeout(20000);
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      out.println("nosuch");
      // An unknown command is answered with a single line that starts with the prompt, built from
      // the local host address and the port.
      assertEquals("bridge@" + InetAddress.getLocalHost().getHostAddress()
          + ":13006> Unknown command 'nosuch'. Type 'help' for a list of commands.", in.readLine());
      // The three commands go out together, and the test waits for help's dumpmodelHR line. It
      // relies on both dump files being written by the time that line comes back.
      out.println("dumpmodel " + bin);
      out.println("dumpmodelHR " + xml);
      out.println("help");
      await(in, "dumpmodelHR (Optional)<outputfile>");
      Map<String, XpsObject> binary = new HashMap<>();
      Map<String, XpsObject> text = new HashMap<>();
      // Both the binary dump and the XML dump must hold exactly the keys of the live model.
      new CachePersister().readCacheFromFile(binary, bin);
      new CachePersister().readCacheFromXmlDumpFile(text, xml);
      assertEquals(sRouter.getN4CacheSession().getCacheContentsInfo().getAllObjects().keySet(), binary.keySet());
      assertEquals(binary.keySet(), text.keySet());
      out.println("dev update.CONTAINER");
      await(in, "Posted simulated N4 object update");
      // r is expected to produce the same answer as the dev command before it.
      out.println("r");
      await(in, "Posted simulated N4 object update");
      out.println("checkdata"); // no N4 here to answer
      // With no N4 to answer, checkdata reports the exception's text on the socket and the session
      // keeps going until it is closed.
      await(in, "java.lang.IllegalStateException: Unable to fetch persisted data");
    }
    // the session's read loop thread ends with its connection
    XpsTestClient.until(10, () -> threads.containsAll(XpsTestClient.poolThreads()));
  }

  @Test
  public void checkdataComparesThroughItsDataSources() throws Exception {
    // The persisted side gets only the objects of table 56, while the model side holds every
    // table.
    CacheContentsInfo model = sRouter.getN4CacheSession().getCacheContentsInfo();
    CacheContentsInfo persisted = new CacheContentsInfo();
    persisted.initialize(model.getObjectsForTable(56));
    // The two names label the two sides of the report, which is written to the file named by
    // getOutputItemName.
    VerifierReport report = new VerifierReport(false, sRouter.getScopeName(), "Persisted Data", "In-Memory Model");
    // The two data sources and the callback are nested classes of CheckDataIntegrity, built by
    // reflection through nested().
    report.execute((IVerifierTableDataSource) nested("HydratedModelVerifierTableDataSource", persisted, "N4"),
        (IVerifierTableDataSource) nested("HydratedModelVerifierTableDataSource", model, "Model"),
        (IVerifierProgressCallback) nested("BridgeVerifyCacheProgressCallback"));
    File file = new File(report.getOutputItemName());
    String text = FileUtils.readFileToString(file);
    // The file is deleted before the assertion, so a failing run does not leave it behind.
    file.delete();
    // The persisted side holds no CONTAINER objects while the model holds three, so each counts as
    // a difference, and they are the only three.
    assertTrue(text, text.contains("Table CONTAINER: 0 / 3 objects, 3 differences")
        && text.contains("Total differences: 3"));
  }

  @Test
  public void stafReportsTheJournalOfXpsPutsRemovesAndBentos() throws Exception {
    // The first object of table 34 is put (7), removed by its metadata (8), and put again at the
    // end, so later tests still find it.
    XpsObject container = sRouter.getN4CacheSession().getCacheContentsInfo().getObjectsForTable(34).iterator().next();
    BentoNode bento = new BentoNode("ec-event");
    bento.addString("kind", "staf");
    XpsTestClient xps = new XpsTestClient();
    try (Socket socket = xps._socket; Socket staf = new Socket("localhost", 13007)) {
      xps.send(7, container::writeExternalClientStream);
      xps.send(8, container.meta()::writeExternalClientStream);
      // An UPDATE body is a command count followed by the commands; here it is one command 2
      // carrying the bento.
      xps.send(15, m -> {
        m.writeInt(1);
        XpsTestClient.command(m, 2, bento::writeToStream);
      });
      BufferedReader in = new BufferedReader(new InputStreamReader(staf.getInputStream(), "UTF-8"));
      PrintWriter out = new PrintWriter(staf.getOutputStream(), true);
      String answer = "";
      // Asks up to 40 times, 250 ms apart (about 10 s), until the bento's journal entry shows up
      // in the report.
      for (int i = 0; i < 40 && !answer.contains("kind"); i++) {
        Thread.sleep(250);
        // Answers start with 0 on success and 1 on error, as the later asserts show; the escaped
        // \n keeps each report on one line.
        out.println("1 OutboundQueueReport(Journal, BENTO, All)");
        answer = in.readLine();
      }
      // LAST restricts the report to the newest journal entry.
      out.println("1 OutboundQueueReport(Journal, BENTO, LAST)");
      assertEquals("0 Journal Cache Entries:\\nBENTO  ec-event{kind=staf}\\n", in.readLine());
      String remove = "REMOVE name >" + container.meta().getEntityName() + "<";
      out.println("1 OutboundQueueReport(Journal, CONTAINER, All)");
      answer = in.readLine();
      assertTrue(answer, answer.startsWith("0 Journal Cache Entries:\\n") && answer.contains("PUT ")
          && answer.contains("key=" + container.getSparcsKey()) && answer.contains(remove));
      out.println("1 OutboundQueueReport(Journal, CONTAINER, LAST)");
      answer = in.readLine(); // the PUT may share the REMOVE's transaction
      assertTrue(answer, answer.startsWith("0 Journal Cache Entries:\\n") && answer.endsWith(remove + "\\n"));
      out.println("1 OutboundQueueReport(Object, CONTAINER, All)");
      assertTrue(in.readLine().startsWith("0 Object Cache Entries:\\n\tCONTAINER originator >"));
      out.println("1 OutboundQueueReport(Cache, CONTAINER, All)");
      // Cache is not a report type, so the runner answers with the exception on status 1.
      assertTrue(in.readLine().startsWith("1 java.lang.IllegalArgumentException: Illegal cache type Cache"));
      xps.send(7, container::writeExternalClientStream);
      // The object is put back and the test waits until the cache holds it again, restoring the
      // shared state.
      XpsTestClient.until(10, () -> sRouter.getN4CacheSession().getCacheContentsInfo().get(container.getCacheMapKey()) != null);
    }
  }

  @Test
  public void jmxGivesLiveValues() throws Exception {
    ObjectName statistics = new ObjectName("com.talbero.BridgeDaemon:type=BridgeStatistics");
    // Five cached objects, three of them in CONTAINER, matching the sample load.
    assertEquals(5, SERVER.getAttribute(statistics, "ObjectsCacheSize"));
    assertEquals(3, SERVER.invoke(statistics, "fetchNumXpsObjectsInTable", new Object[] {"CONTAINER"}, STRING));
    ObjectName bridgeStatus = new ObjectName(BridgeServiceStatusDiagnostics.class.getName() + ":type=BridgeStatistics");
    // Each status bean's name is its class name plus a type key.
    assertEquals("ACTIVE", SERVER.invoke(bridgeStatus, "fetchBridgeServiceStatus", null, null));
    ObjectName xpsStatus = new ObjectName(XpsServiceStatusDiagnostics.class.getName() + ":type=XPSStatistics");
    // no XPS node is known
    assertEquals("INACTIVE", SERVER.invoke(xpsStatus, "fetchXPSDaemonServiceNodeStatus", null, null));
    ObjectName log = new ObjectName("com.talbero.Logging:type=LogLevel");
    // setLoggerLevel takes two String parameters, so the signature repeats STRING[0].
    SERVER.invoke(log, "setLoggerLevel", new Object[] {"com.talbero.jmxtest", "DEBUG"},
        new String[] {STRING[0], STRING[0]});
    // The child logger has no level of its own here, yet it reports DEBUG set on its parent.
    assertEquals("DEBUG", SERVER.invoke(log, "getLoggerLevel", new Object[] {"com.talbero.jmxtest.child"}, STRING));
  }

  @Test
  public void brokerQueueGaugeReadsTheQueueMBean() throws Exception {
    // This is the bridge broker's queue MBean for bridge.synch, named through the broker name the
    // ESB helper reports.
    ObjectName queue = new ObjectName("org.apache.activemq:BrokerName=" + ESBServerHelper.getESBBrokerName()
        + ",Type=Queue,Destination=bridge.synch");
    ObjectName gauge = new ObjectName("metrics:name=com.apache.activemq.queue.bridge.synch.ConsumerCount");
    // The gauge is not there at once, so the test waits up to 10 s for its registration before
    // comparing values.
    XpsTestClient.until(10, () -> SERVER.isRegistered(gauge));
    assertEquals(SERVER.getAttribute(queue, "ConsumerCount"), SERVER.getAttribute(gauge, "Value"));
  }

  private static void await(BufferedReader inReader, String inText) throws Exception {
    // On a closed stream readLine gives null and the loop throws; the 20 s socket timeout bounds a
    // silent wait.
    for (String line = inReader.readLine(); !line.contains(inText); line = inReader.readLine()) {
      // skip prompts and other output
    }
  }

  private static Object nested(String inClassName, Object... inArgs) throws Exception {
    // The first declared constructor whose parameter count equals the number of arguments is used;
    // get() throws if none matches.
    Constructor<?> constructor = Arrays.stream(Class.forName(CheckDataIntegrity.class.getName() + "$" + inClassName)
        .getDeclaredConstructors()).filter(c -> c.getParameterCount() == inArgs.length).findFirst().get();
    // This lets the test call a constructor that is not public.
    constructor.setAccessible(true);
    return constructor.newInstance(inArgs);
  }

  private static void set(Object inTarget, String inField, Object inValue) throws Exception {
    // With a null target the field is static, as for sInstance in start().
    Field field = Bridge2.class.getDeclaredField(inField);
    field.setAccessible(true);
    field.set(inTarget, inValue);
  }

  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
  private static final String[] STRING = {String.class.getName()};
  /**
   * One manager registers all four beans in start() and is destroyed in stop().
   */
  private static final JmxManager JMX = new JmxManager();
  private static BridgeRouterSession sRouter;
  private static Bridge2ScriptRunnerMaker sStaf;
}
