package com.talbero.bridged.bridge2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;

import org.junit.Test;

/**
 * Job 1 and 2: the daemon's sessions start as Bridge2 joins them (Mule and its broker, node cache,
 * listeners, objects cache) and load the cache from the sample files.
 */
public class BridgeStartTest {

  @Test
  public void startsAndLoadsTheCacheFromFiles() throws Exception {
    Config config = new Config();
    config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD",
        "-x", "src/main/resources/sample/seed-dump.xml", "-y", "src/main/resources/sample/yard.nyd"});
    BridgeRouterSession router = new BridgeRouterSession(config);
    try {
      assertEquals(5, router.getN4CacheSession().getCacheContentsInfo().size());
      assertNotNull(router.getN4CacheSession().getMiscObjectBytes("yard.nyd"));
      XpsTestClient.connect(config._bridgeProtocolListenerPort).close();
      XpsTestClient.connect(config._commandLineListenerPort).close();
    } finally {
      router.terminate();
    }
  }
}
