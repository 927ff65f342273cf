// Stub of the outside com.talbero.xpscache library: management interface of the log4j level MBean, written from its callers.
package com.talbero.xpscache.util.jmx;

/**
 * Standard MBean interface of {@link Log4jConfiguration}: levels are log4j 1.2 level names (DEBUG, INFO, ...).
 */
public interface Log4jConfigurationMBean {

  String getRootLoggerLevel();

  /** The effective level of the named logger (inherited when it has none of its own). */
  String getLoggerLevel(String inLoggerName);

  /** Sets the named logger's level; an unknown level name is rejected. */
  void setLoggerLevel(String inLoggerName, String inLevel);
}
