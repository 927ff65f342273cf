package com.talbero.framework.esb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The token rules of {@link ESBServerHelper#parseConfigString}. */
public class ESBServerHelperTest {

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    File file = _folder.newFile("settings.xml");
    Files.write(file.toPath(), ("<settings><component name=\"shared\"><component name=\"esb\"><component name=\"bridge\">"
            + "<setting name=\"ADDRESS\" value=\"filehost\"/><setting name=\"PORT_1\" value=\"7001\"/>"
            + "</component></component></component></settings>").getBytes(StandardCharsets.UTF_8));
    setProperty("com.talbero.bridge.settings.FILE", file.getPath());
  }

  @After
  public void tearDown() {
    for (Map.Entry<String, String> e : _saved.entrySet()) {
      if (e.getValue() == null) {
        System.clearProperty(e.getKey());
      } else {
        System.setProperty(e.getKey(), e.getValue());
      }
    }
  }

  @Test
  public void settingTokensTakeSystemPropertyBeforeFile() {
    setProperty("com.talbero.shared.esb.bridge.PORT_1", "7002");
    assertEquals("tcp://filehost:7002",
            ESBServerHelper.parseConfigString("tcp://${com.talbero.shared.esb.bridge.ADDRESS}:${com.talbero.shared.esb.bridge.PORT_1}"));
  }

  @Test
  public void unfilledTokensAreLeftForMule() {
    String xml = "<a b=\"${com.talbero.shared.esb.bridge.PORT_2}\" c=\"${app.home}\"/>";
    assertEquals(xml, ESBServerHelper.parseConfigString(xml));
  }

  @Test
  public void beanTokensComeFromTheGenerator() {
    String[] parts = {"OPR", "CPX", "FAC", "YRD"};
    String[] values = {"O1", "C1", "F 1", "Y1"};
    for (int i = 0; i < parts.length; i++) {
      setProperty("com.talbero.shared.cache.scope." + parts[i], values[i]);
    }
    assertEquals("vm://xps-amq-broker_O1-C1-F_1-Y1", ESBServerHelper.parseConfigString("${bean:n4BridgeQueuesGenerator:attr:brokerName}"));
    assertEquals("xps-amq-broker_O1-C1-F_1-Y1", ESBServerHelper.getESBBrokerName());
    assertTrue(ESBServerHelper.parseConfigString("<x>${bean:n4BridgeQueuesGenerator:xml:inbound}</x>")
            .startsWith("<x><!-- BEGIN: generated code from n4BridgeQueuesGenerator -->"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownBeanFails() {
    ESBServerHelper.parseConfigString("${bean:noSuchGenerator:xml:inbound}");
  }

  private void setProperty(String inName, String inValue) {
    if (!_saved.containsKey(inName)) {
      _saved.put(inName, System.getProperty(inName));
    }
    System.setProperty(inName, inValue);
  }

  private final Map<String, String> _saved = new HashMap<>();
}
