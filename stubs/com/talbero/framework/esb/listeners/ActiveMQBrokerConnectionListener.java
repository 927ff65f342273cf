// Stub of the outside com.talbero.framework ESB library: broker advisory listener feeding queue gauges, written from its callers.
package com.talbero.framework.esb.listeners;

import com.codahale.metrics.MetricRegistry;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.portal.context.server.lifecycle.MetricsLifecycleService;

import java.util.Arrays;
import java.util.Collection;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.DestinationInfo;
import org.apache.log4j.Logger;

/**
 * Listens to the embedded broker's queue advisories and keeps one JMX gauge per queue attribute in
 * {@link #_queueAttrNames} for every queue that exists (metric "com.apache.activemq.queue.&lt;queue&gt;.&lt;attr&gt;"),
 * reading the queue MBean under the name ActiveMQ 5.7 gives it ("BrokerName=..,Type=Queue,Destination=..").
 */
public class ActiveMQBrokerConnectionListener implements MessageListener {

  public ActiveMQBrokerConnectionListener(MetricsLifecycleService inMetricsLifeService) {
    _metricsLifeService = inMetricsLifeService;
  }

  /** Subscribes to the queue advisory topic of the broker at {@code inBrokerVmUrl}. */
  public void init(String inBrokerVmUrl) {
    try {
      _connection = new ActiveMQConnectionFactory(inBrokerVmUrl).createConnection();
      Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createConsumer(AdvisorySupport.QUEUE_ADVISORY_TOPIC).setMessageListener(this);
      _connection.start();
    } catch (JMSException e) {
      throw new IllegalStateException("Cannot listen to queue advisories of " + inBrokerVmUrl, e);
    }
  }

  /** Adds the gauges of a created queue and removes those of a removed queue. */
  @Override
  public void onMessage(Message inMessage) {
    Object ds = ((ActiveMQMessage) inMessage).getDataStructure();
    if (!(ds instanceof DestinationInfo)) {
      return;
    }
    DestinationInfo info = (DestinationInfo) ds;
    String queue = filterQueueNames(info.getDestination().getQualifiedName());
    if (queue == null) {
      return;
    }
    for (String attr : _queueAttrNames) {
      String metricName = MetricRegistry.name("com.apache.activemq.queue", queue, attr);
      if (info.isAddOperation()) {
        _metricsLifeService.addJmxGauge("org.apache.activemq:BrokerName=" + ESBServerHelper.getESBBrokerName()
                + ",Type=Queue,Destination=" + queue, attr, metricName);
      } else if (info.isRemoveOperation()) {
        _metricsLifeService.removeJmxObjectFromMonitoring(metricName);
      }
    }
  }

  /**
   * The plain queue name of a qualified destination name ("queue://x" gives "x"); null for topics, temporary
   * queues and the broker's own "ActiveMQ." queues, which are not tracked.
   */
  protected String filterQueueNames(String inQualifiedDestinationName) {
    if (inQualifiedDestinationName == null || !inQualifiedDestinationName.startsWith(QUEUE_PREFIX)) {
      return null;
    }
    String name = inQualifiedDestinationName.substring(QUEUE_PREFIX.length());
    return name.startsWith("ActiveMQ.") ? null : name;
  }

  /** Closes the advisory connection opened by {@link #init}. */
  public void destroy() {
    if (_connection != null) {
      try {
        _connection.close();
      } catch (JMSException e) {
        LOGGER.warn("Closing the advisory connection failed: " + e);
      }
      _connection = null;
    }
  }

  protected final MetricsLifecycleService _metricsLifeService;
  protected final Collection<String> _queueAttrNames = Arrays.asList("QueueSize", "EnqueueCount", "DequeueCount", "ConsumerCount");
  private Connection _connection;
  private static final String QUEUE_PREFIX = "queue://";
  private static final Logger LOGGER = Logger.getLogger(ActiveMQBrokerConnectionListener.class);
}
