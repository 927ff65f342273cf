// Stub of the outside com.talbero.xpscache library: standard MBean reading and setting log4j 1.2 levels, written from its callers.
package com.talbero.xpscache.util.jmx;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jConfiguration implements Log4jConfigurationMBean {

  @Override
  public String getRootLoggerLevel() {
    return Logger.getRootLogger().getEffectiveLevel().toString();
  }

  @Override
  public String getLoggerLevel(String inLoggerName) {
    return Logger.getLogger(inLoggerName).getEffectiveLevel().toString();
  }

  @Override
  public void setLoggerLevel(String inLoggerName, String inLevel) {
    Level level = Level.toLevel(inLevel, null);
    if (level == null) {
      throw new IllegalArgumentException("Unknown log4j level: " + inLevel);
    }
    Logger.getLogger(inLoggerName).setLevel(level);
    LOGGER.info("Log level of '" + inLoggerName + "' set to " + level);
  }

  private static final Logger LOGGER = Logger.getLogger(Log4jConfiguration.class);
}
