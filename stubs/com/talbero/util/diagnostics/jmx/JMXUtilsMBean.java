// Stub of the outside com.talbero.util diagnostics library: the process-basics MBean interface, written from its callers.
package com.talbero.util.diagnostics.jmx;

public interface JMXUtilsMBean {

  long getUptimeMillis();

  long getHeapUsedBytes();

  long getHeapMaxBytes();

  int getThreadCount();
}
