/*
 * Starts a BridgeMuleServer with the ESB disabled, using a stub Config whose settings XML points
 * the persistence store at a fresh temporary directory. It asserts that the Mule context is
 * starting or started, then disposes the server and deletes the directory in a finally block.
 */
package com.talbero.bridged.bridge2.esb;

import com.talbero.bridged.bridge2.Config;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for @see BridgeMuleServer
 */
public class BridgeMuleServerSaTestSuite extends TestCase {
  public void testBridgeMuleServerInit() {
    String persistenceDir = createTemporaryDirectory();
    Config config = getStubConfig(persistenceDir);

    //call method to test
    BridgeMuleServer server = new BridgeMuleServer();
    server.startMuleServer(config);
    try {
      assertTrue(server.getMuleContext().isStarting() || server.getMuleContext().isStarted());
    } finally {
      server.dispose();
      FileUtils.deleteQuietly(new File(persistenceDir));
    }
  }

  private String createTemporaryDirectory() {
    final String tempdir = System.getProperty("java.io.tmpdir");

    //use the current time in millis as
    //dir names have to be unique
    final String dirName = Long.toHexString(System.currentTimeMillis());
    File dir = new File(tempdir, dirName);
    // deleteOnExit removes the directory only if it is empty at JVM exit, so the finally block in
    // the test does the real cleanup.
    dir.deleteOnExit();
    dir.mkdir();
    assertTrue(dir.exists());
    assertTrue(dir.list().length == 0);

    return dir.getAbsolutePath();
  }

  @NotNull
  private Config getStubConfig(final String inPersistenceDir) {
    Config config = new Config() {
      @NotNull
      public AppSettings getAppSettings() {
        // The %s in SETTINGS is filled with the temporary directory, which becomes the
        // PERSISTENCE_STORE value and therefore Mule's working directory.
        String settings = String.format(SETTINGS, inPersistenceDir);
        InputStream stream = new ByteArrayInputStream(settings.getBytes());
        return AppSettingsFactory.createFromStream(stream);    
      }
    };
    // With _startEsb false, startMuleServer loads only the parsed bridge config and validates only
    // the bridge address.
    config._startEsb = false; //disable esb broker spring config
    return config;
  }

  /**
   * The settings provide the bridge ADDRESS and two PORT values under shared/esb/bridge, plus the
   * persistence store under bridge/esb.
   */
  private static final String SETTINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
          "\n" +
          "<!DOCTYPE settings PUBLIC \"-//Navis LLC//ecn4//settings\" \"settings.dtd\" >\n" +
          "\n" +
          "<settings>\n" +
          "    <component name=\"shared\">\n" +
          "        <component name=\"esb\">\n" +
          "            <component name=\"bridge\">\n" +
          "                <setting name=\"ADDRESS\" value=\"localhost\"/>\n" +
          "                <setting name=\"PORT_1\" value=\"61616\"/>\n" +
          "                <setting name=\"PORT_2\" value=\"61617\"/>\n" +
          "            </component>\n" +
          "        </component>\n" +
          "    </component>\n" +
          "    <component name=\"bridge\">\n" +
          "        <component name=\"esb\">\n" +
          "            <setting name=\"PERSISTENCE_STORE\" value=\"%s\"/>\n" +
          "        </component>\n" +
          "    </component>\n" +
          "</settings>";
}
