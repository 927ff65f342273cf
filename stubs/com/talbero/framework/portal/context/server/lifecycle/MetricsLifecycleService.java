// Stub of the outside com.talbero.framework portal library: metrics registry service, written from its callers.
package com.talbero.framework.portal.context.server.lifecycle;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

import java.lang.management.ManagementFactory;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Keeps a metric registry whose gauges read MBean attributes of the platform MBeanServer. The registry is
 * published over JMX (domain "metrics") from construction on.
 */
public class MetricsLifecycleService {

  public MetricsLifecycleService() {
    JmxReporter.forRegistry(_registry).build().start();
  }

  /**
   * Registers, or replaces, gauge {@code inMetricName} reading attribute {@code inAttributeName} of MBean
   * {@code inJmxObjectName}. The gauge reads null while the MBean or attribute cannot be read.
   */
  public void addJmxGauge(String inJmxObjectName, String inAttributeName, String inMetricName) {
    final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Gauge<Object> gauge = () -> {
      try {
        return server.getAttribute(new ObjectName(inJmxObjectName), inAttributeName);
      } catch (JMException e) {
        LOGGER.debug("Cannot read " + inJmxObjectName + " " + inAttributeName + ": " + e);
        return null;
      }
    };
    _registry.remove(inMetricName);
    _registry.register(inMetricName, gauge);
  }

  public void removeJmxObjectFromMonitoring(String inMetricName) {
    _registry.remove(inMetricName);
  }

  private final MetricRegistry _registry = new MetricRegistry();
  private static final Logger LOGGER = Logger.getLogger(MetricsLifecycleService.class);
}
