package com.talbero.bridged.bridge2.session.bridgerouter;

import com.talbero.bridged.bridge2.Config;

import java.util.concurrent.atomic.LongAdder;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Unit Tests for the Command Line Listener start up. In this case Command Line enablement is
 * controlled by a SystemProperty that has to be re-read and reacted upon.
 */
public class BridgeRouterSessionSaTestSuite extends TestCase {

    /**
     * Drive the Enable of the CommandLine Listener through its associated SystemProperty and assure that it follows the changes.
     * It makes sure that the CommandLine Listener is only invoked once per check.
     */
    public void testCommandLineListenerEnablement() {

        // Each step reads the system property again, so the order of the setProperty calls drives
        // the expected counts.
        Config config = new Config();
        config.loadFromArgs(new String[] {"-f", "classpath:/ecn4_settings_prod.xml"});

        //Verify Telnet Listener when it is configured with an unset value.
        assertConfigurationListenerCount(config, 0);
        
        
        //Verify Telnet Listener when it is configured to true. 
        System.setProperty(BRIDGE_LISTENER_ENABLED_SYSTEMPROP, Boolean.TRUE.toString());
        // Setting the system property to true must make the launcher start the listener once.
        assertConfigurationListenerCount(config, 1);
        
        //Verify Telnet Listener when it is configured to false.
        System.setProperty(BRIDGE_LISTENER_ENABLED_SYSTEMPROP, Boolean.FALSE.toString());
        assertConfigurationListenerCount(config, 0);
        
    }

    /**
     * @param inConfig a Config that drives the Listener Enablement for this case
     * @param inExpectedListenerCount the number of times that a CommandLine Listener is expected to be started up
     */
    private void assertConfigurationListenerCount(@NotNull Config inConfig, int inExpectedListenerCount) {

        //Avoid handling BridgeRouterSession Instances... 
        BridgeRouterSession bridgeRouterSession = EasyMock.createMock(BridgeRouterSession.class);
        // The mock is replayed with no expectations, so any call on the router during the check
        // fails the test.
        EasyMock.replay(bridgeRouterSession);

        final LongAdder startCallsCount = new LongAdder();
        //Mock up a BridgeRouterSession Launcher to merely increase the Start CallIvocation counter.
        BridgeRouterSession.CommandLineListenerLauncher bridgeRouterSessionLauncher = new BridgeRouterSession.CommandLineListenerLauncher() {
            // Overridden so no socket is opened; only the count of start calls is checked.
            @Override
            void startListener(@NotNull BridgeRouterSession inRouter, @NotNull Config inCapturedConfig) {
                
                //No Need to delegate, we just need to increase the expected call counter.
                startCallsCount.increment();
            }
        };

        
        
        // Try to force Start and Stop of the -mocked- Listener.
        bridgeRouterSessionLauncher.startListenerIfConfigured(bridgeRouterSession, inConfig);
        // Nothing was really started, so this must do nothing and must not throw.
        bridgeRouterSessionLauncher.stopListenerIfStarted();
        
        
        // Start Assert  ***********************************  ASSERT  ********************************** 
        
        assertEquals(inExpectedListenerCount, startCallsCount.intValue());    
    }
        
    private static final Logger LOGGER = Logger.getLogger(BridgeRouterSessionSaTestSuite.class);
    
    /**
     * Must match the setting name read in startListenerIfConfigured.
     */
    private static final String BRIDGE_LISTENER_ENABLED_SYSTEMPROP = "com.talbero.bridge.listener.ENABLED";
}
