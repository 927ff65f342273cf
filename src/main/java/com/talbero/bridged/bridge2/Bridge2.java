/*
 * Runs the bridge daemon as one process-wide instance. main creates it, and run installs a
 * shutdown hook, loads Config from the arguments and starts JMS logging; it then runs startup, a
 * sleep loop and cleanup, in that order, on the main thread. Startup builds the router session and
 * registers MBeans; when settings enable it, startup also creates a script runner maker and hands
 * it that router. The loop only polls the volatile _running flag, which stop clears while
 * interrupting the main thread. A shutdown hook and a latch let an external JVM shutdown wait for
 * cleanup before the process halts.
 */
package com.talbero.bridged.bridge2;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.util.BridgeServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.BridgeStatistics;
import com.talbero.bridged.bridge2.util.Ecn4WebServiceStatusDiagnostics;
import com.talbero.bridged.bridge2.util.XpsServiceStatusDiagnostics;
import com.talbero.bridged.bridgedaemon.process.JmxManager;
import com.talbero.bridged.bridgedaemon.staf.Bridge2ScriptRunnerMaker;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.util.LogUtils;
import com.talbero.util.diagnostics.jmx.JMXUtils;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;
import com.talbero.xpscache.util.IOUtil;
import com.talbero.xpscache.util.jmx.Log4jConfiguration;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Bridge2 {

  @Nullable
  private StafScriptRunnerMaker _scriptRunnerMaker;
  private BridgeServiceStatusDiagnostics _bridgeServiceStatusDiagnostics;
  private XpsServiceStatusDiagnostics _xpsServiceStatusDiagnostics;
  private Ecn4WebServiceStatusDiagnostics _ecn4WebServiceStatusDiagnostics;


  @NotNull
  public static Bridge2 instance() {
    return sInstance;
  }


  /**
   * Records the main thread before creating the instance, because stop interrupts it. An exception
   * anywhere in run is caught here, and stop(-1) makes -1 the exit status.
   */
  public static void main(String[] inArgs){
      LOGGER.info("Bridge Daemon main() invoked.");
      try {
          sMainThread = Thread.currentThread();
          sInstance = new Bridge2();
          sInstance.run(inArgs);
      }
      catch (Exception ex) {
          LOGGER.error("main: Caught exception: " + ex, ex);
          sInstance.stop(-1);
      }
      LOGGER.info("Bridge Daemon main() exiting via System.exit(" + sInstance._resultCode + ").");
      // Releases a shutdown hook waiting for the cleanup; it must not wait for this thread's end,
      // because System.exit blocks while the hooks run.
      sMainDone.countDown();
      System.exit(sInstance._resultCode);
  }
  


    /**
     * Returns once stop has flagged the loop; it does not wait for the main thread's runCleanup
     * before destroying the JMS log appender.
     */
    public static void shutdown(String[] inArgs) {
        shutdownWithResultCode(0);
        LogUtils.destroyJmsLogAppender();
    }


  /**
   * Stops the run loop with the given result code; it only logs when main() has not created an
   * instance yet.
   */
  public static void shutdownWithResultCode(int inResultCode) {
    LogUtils.forceLogAtInfo(LOGGER, "Bridge Daemon shutdownWithResultCode(" + inResultCode + ") invoked.");
    if (sInstance == null)
      LOGGER.error("Bridge Daemon shutdownWithResultCode() has no instance to shut down.");
    else {
      sInstance.stop(inResultCode);
    }
  }


  /**
   * Exit status passed to System.exit; it stays 0 unless stop receives another code, such as -1
   * after a failure in run.
   */
  private int _resultCode = 0;
  /**
   * Volatile because stop writes it from whichever thread calls shutdownWithResultCode, such as
   * the shutdown hook, while runLoop reads it on the main thread.
   */
  private volatile boolean _running = true;
  private final Config _config = new Config();
  private final JmxManager _jmxManager = new JmxManager();
  private BridgeRouterSession _router;

  private static Bridge2 sInstance;
  private static Thread sMainThread;
  /**
   * Counted down once, by main, just before System.exit; the shutdown hook awaits it.
   */
  private static final CountDownLatch sMainDone = new CountDownLatch(1);
  private static final long SLEEP_INTERVAL_MILLISECONDS = 5000L;


  private void stop(int inResultCode) {
    LOGGER.info("Bridge Daemon marking run loop stopped with result code " + inResultCode + "...");
    // Storing the code before the volatile write to _running ensures that main sees this code once
    // it observes the loop stopped.
    _resultCode = inResultCode;
    _running = false;
    //force the main thread out of its sleep if it exists
    sMainThread.interrupt();
  }


  @NotNull
  public BridgeRouterSession getRouter() {
    // Null until runStartup assigns it.
    return _router;
  }


  private void run(@NotNull final String[] inArgs) throws IOException {
    // Installed first, so a JVM shutdown during config loading or startup still flags the loop and
    // then waits for cleanup.
    Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    _config.loadFromArgs(inArgs);
      //start JMS logging as soon as we can.
      try {
          // Needs the FAC scope property, which loadFromArgs has set by now, from -n or else from
          // the settings file.
          LogUtils.createJmsLogAppender("bridge", System.getProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_FAC));
      } catch (Exception e) {
          // The failure is only logged, and startup proceeds without JMS logging.
          LOGGER.error("Failed to start jms logging" + e);
      }
       runStartup();
    runLoop();
    runCleanup();
  }


  private void runStartup() throws IOException {
    LogUtils.forceLogAtInfo(LOGGER, "Bridge Daemon starting...");
    // Created before startupStaf, which hands this router to the script runner maker.
    _router = new BridgeRouterSession(_config);
    startupMBeans();
    startupStaf();

     LogUtils.forceLogAtInfo(LOGGER, "Bridge Daemon is up.");
    LogUtils.forceLogAtInfo(LOGGER, "************************************");
    LogUtils.forceLogAtInfo(LOGGER, "*        Start up complete.        *");
    LogUtils.forceLogAtInfo(LOGGER, "************************************");
  }


  private void runLoop() {
    // After stop, the loop ends at its next check of _running, and run moves on to runCleanup.
    while (_running) {
      IOUtil.safeThreadSleep(SLEEP_INTERVAL_MILLISECONDS);
    }

    LOGGER.info("Bridge Daemon run loop has completed.");
  }


  private void runCleanup() {
    LogUtils.forceLogAtInfo(LOGGER, "Bridge Daemon is cleaning up.");
    _router.terminate();
    _jmxManager.destroy();
    shutdownStaf();
     LogUtils.forceLogAtInfo(LOGGER, "Bridge Daemon cleanup is complete.");
  }


  private void startupMBeans() {
    _jmxManager.registerMBean(new Log4jConfiguration(), "com.talbero.Logging:type=LogLevel");
    _jmxManager.registerMBean(new BridgeStatistics(), "com.talbero.BridgeDaemon:type=BridgeStatistics");
    registerBridgeStatusMBean();
    registerXpsStatusMBean();
    registerEcn4WebStatusMBean();
    JMXUtils.registerAllSimpleBeans();
  }


  private void startupStaf() {
    final AppSettings stafSettings = _config.getAppSettings().getComponent("bridge").getComponent("staf");
    // ENABLED defaults to false; when it is off, _scriptRunnerMaker stays null and shutdownStaf
    // returns early.
    if (!stafSettings.getSetting("ENABLED").booleanValue(false)) {
      return;
    }
    _scriptRunnerMaker = new Bridge2ScriptRunnerMaker(stafSettings.getSetting("INSTANCE_ID").asString(), _router);
    _scriptRunnerMaker.init();
  }


  private void shutdownStaf() {
    if (_scriptRunnerMaker == null) {
      return;
    }
    _scriptRunnerMaker.terminate();
    // Blocks until termination finishes, so runCleanup logs completion only after the script
    // runners are down.
    _scriptRunnerMaker.waitForTerminationCompleted();
  }


  private static class ShutdownHook extends Thread {

    @Override
    public void run() {
      //if shutdown was already called gracefully, then skip this
      if (Bridge2.sInstance._running) {
        // Uses code 0, so an externally triggered shutdown exits with status 0 unless a later stop
        // changes it.
        Bridge2.shutdownWithResultCode(0);
        // The JVM halts when the hooks return, so wait until the main thread has cleaned up.
        try {
          sMainDone.await();
        } catch (InterruptedException e) {
          // Restores the interrupt flag instead of swallowing it; the hook then returns without
          // waiting further.
          Thread.currentThread().interrupt();
        }
      }
      else {
        LOGGER.debug("ShutdownHook skipping shutdown that was already called gracefully.");
      }
    }
  }


    //Register MBeans for this Bridge Client Node Instance
    private void registerBridgeStatusMBean() {
        LOGGER.info("...Initializing Bridge MBean for query the bridge component node status and versions by zookeeper");
        _bridgeServiceStatusDiagnostics = new BridgeServiceStatusDiagnostics();
        // The object name comes from the diagnostics instance itself, unlike the literal names in
        // startupMBeans; the XPS and ecn4 web MBeans below work the same way.
        _jmxManager.registerMBean(_bridgeServiceStatusDiagnostics, _bridgeServiceStatusDiagnostics.getMBeanName() );
        LOGGER.info("Initializing Bridge MBean for query the bridge component node status and versions by zookeeper...");
    }

    private void registerXpsStatusMBean() {
        LOGGER.info("Initializing XPS MBean for knowing xps component status by Zookeeper...");
        _xpsServiceStatusDiagnostics = new XpsServiceStatusDiagnostics();
        _jmxManager.registerMBean(_xpsServiceStatusDiagnostics, _xpsServiceStatusDiagnostics.getMBeanName());
        LOGGER.info("Initializing XPS MBean for knowing xps component status by Zookeeper...");
    }

    private void registerEcn4WebStatusMBean() {
        LOGGER.info("Initializing ecn4 web MBean for knowing xps component status by Zookeeper...");
        _ecn4WebServiceStatusDiagnostics = new Ecn4WebServiceStatusDiagnostics();
        _jmxManager.registerMBean(_ecn4WebServiceStatusDiagnostics, _ecn4WebServiceStatusDiagnostics.getMBeanName());
        LOGGER.info("Initializing ecn4 web MBean for knowing xps component status by Zookeeper...");
    }



    private static final Logger LOGGER = Logger.getLogger(Bridge2.class);
}
