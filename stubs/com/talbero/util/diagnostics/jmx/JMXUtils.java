// Stub of the outside com.talbero.util diagnostics library: registers the simple process MBean, written from its callers.
package com.talbero.util.diagnostics.jmx;

import java.lang.management.ManagementFactory;
import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/** The process's basics (uptime, heap, threads) as a standard MBean; an instance is the MBean itself. */
public final class JMXUtils implements JMXUtilsMBean {

  private JMXUtils() {
  }

  /** Registers the MBean {@value #OBJECT_NAME} on the platform MBeanServer; does nothing when it is already there. */
  public static void registerAllSimpleBeans() {
    try {
      ManagementFactory.getPlatformMBeanServer().registerMBean(new JMXUtils(), new ObjectName(OBJECT_NAME));
    } catch (InstanceAlreadyExistsException e) {
      // registered by an earlier call
    } catch (JMException e) {
      LOGGER.error("Cannot register " + OBJECT_NAME, e);
    }
  }

  @Override
  public long getUptimeMillis() {
    return ManagementFactory.getRuntimeMXBean().getUptime();
  }

  @Override
  public long getHeapUsedBytes() {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
  }

  @Override
  public long getHeapMaxBytes() {
    return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
  }

  @Override
  public int getThreadCount() {
    return ManagementFactory.getThreadMXBean().getThreadCount();
  }

  private static final String OBJECT_NAME = "com.talbero.Diagnostics:type=ProcessBasics";
  private static final Logger LOGGER = Logger.getLogger(JMXUtils.class);
}
