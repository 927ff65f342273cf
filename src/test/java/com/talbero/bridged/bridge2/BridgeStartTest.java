/*
 * Starts the router session in this JVM from the sample seed dump and yard file, then checks the
 * loaded cache and that both listener ports accept connections. Separately, it runs the daemon's
 * main class in a JVM of its own and checks that a SIGTERM ends it only after its cleanup has been
 * logged.
 */
package com.talbero.bridged.bridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1 and 2: the daemon's sessions start as Bridge2 joins them (Mule and its broker, node cache,
 * listeners, objects cache) and load the cache from the sample files; a daemon process ends on SIGTERM.
 */
public class BridgeStartTest {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void startsAndLoadsTheCacheFromFiles() throws Exception {
    Config config = new Config();
    config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD",
        "-x", "src/main/resources/sample/seed-dump.xml", "-y", "src/main/resources/sample/yard.nyd"});
    BridgeRouterSession router = new BridgeRouterSession(config);
    try {
      // The sample seed dump yields five cache entries, so this count is tied to that file.
      assertEquals(5, router.getN4CacheSession().getCacheContentsInfo().size());
      assertNotNull(router.getN4CacheSession().getMiscObjectBytes("yard.nyd"));
      // Opening and closing a connection is enough to show that each listener has bound its port.
      XpsTestClient.connect(config._bridgeProtocolListenerPort).close();
      XpsTestClient.connect(config._commandLineListenerPort).close();
    } finally {
      router.terminate();
    }
  }

  @Test
  public void sigtermEndsTheDaemonAfterItsCleanup() throws Exception {
    File log = _tmp.newFile();
    Process daemon = XpsTestClient.daemon(log, "-n", "OPERATOR/COMPLEX/FACILITY/YARD",
        "-x", "src/main/resources/sample/seed-dump.xml", "-y", "src/main/resources/sample/yard.nyd");
    try {
      // The test waits for the start-up line before signalling, so that it exercises shutdown
      // rather than an interrupted start.
      XpsTestClient.until(60, () -> XpsTestClient.read(log).contains("Start up complete"));
      daemon.destroy();
      assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
      // On Unix-like systems destroy() sends SIGTERM, and a JVM ending on that signal exits with
      // 128 + 15 = 143.
      assertEquals(143, daemon.exitValue());
      assertTrue(XpsTestClient.read(log), XpsTestClient.read(log).contains("Bridge Daemon cleanup is complete."));
    } finally {
      // If an assertion failed while the daemon was still running, this kills it; on a process
      // that has already ended it does nothing.
      daemon.destroyForcibly();
    }
  }
}
