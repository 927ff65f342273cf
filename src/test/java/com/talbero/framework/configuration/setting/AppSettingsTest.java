package com.talbero.framework.configuration.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppSettingsTest {

  private AppSettings _root;

  @Before
  public void setUp() {
    System.setProperty(FILE_PROPERTY, "classpath:/com/talbero/framework/configuration/setting/app_settings_test.xml");
    _root = AppSettingsFactory.lookup(FILE_PROPERTY, "/no_such_default.xml");
    assertNotNull(_root);
  }

  @After
  public void tearDown() {
    System.clearProperty(FILE_PROPERTY);
    System.clearProperty(STAF_ENABLED);
  }

  @Test
  public void fullNameAndComponentPathReachTheSameLeaf() {
    AppSettings staf = _root.getComponent("bridge").getComponent("staf");
    assertEquals("file-id", staf.getSetting("INSTANCE_ID").asString());
    assertEquals("file-id", _root.getSetting("com.talbero.bridge.staf.INSTANCE_ID").asString());
  }

  @Test
  public void systemPropertyBeatsFileValueAtReadTime() {
    AppSetting enabled = _root.getComponent("bridge").getComponent("staf").getSetting("ENABLED");
    assertTrue(enabled.booleanValue(false));
    System.setProperty(STAF_ENABLED, "false");
    assertFalse(enabled.booleanValue(true));
    assertFalse(_root.getSetting(STAF_ENABLED).booleanValue(true));
  }

  @Test
  public void missingSettingGivesDefaultOrNull() {
    AppSetting missing = _root.getComponent("nothing").getSetting("HERE");
    assertTrue(missing.booleanValue(true));
    assertEquals("dflt", missing.asString("dflt"));
    assertNull(missing.asString());
    assertNotNull(missing.asFile());
  }

  @Test(expected = RuntimeException.class)
  public void missingRequiredValueThrows() {
    _root.getSetting("com.talbero.bridge.esb.PERSISTENCE_STORE").getRequiredValue();
  }

  @Test
  public void unknownSettingsFileGivesNull() {
    System.setProperty(FILE_PROPERTY, "classpath:/no_such_settings.xml");
    assertNull(AppSettingsFactory.lookup(FILE_PROPERTY, "/no_such_default.xml"));
  }

  private static final String FILE_PROPERTY = "com.talbero.framework.test.settings.FILE";
  private static final String STAF_ENABLED = "com.talbero.bridge.staf.ENABLED";
}
