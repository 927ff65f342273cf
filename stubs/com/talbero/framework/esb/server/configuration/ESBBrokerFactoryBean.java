// Stub of the outside com.talbero.framework ESB library: Spring factory of the embedded ActiveMQ broker, written from its callers.
package com.talbero.framework.esb.server.configuration;

import com.talbero.framework.esb.server.ESBServerHelper;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.core.io.ByteArrayResource;

/**
 * Builds this node's broker from the ESB settings ({@link ESBActiveMQBridge}): named
 * {@link ESBServerHelper#getESBBrokerName()}, listening on tcp://&lt;bridge ADDRESS&gt;:&lt;PORT_1&gt;, not
 * persistent, JMX on the platform MBeanServer, and a network connector to the N4 broker (DEV) or the center
 * nodes (other types), which forwards queued messages that N4 consumes there and raises the network-bridge
 * advisories. The broker is not started here (the product's {@code setStart}/{@code start} do that).
 */
public class ESBBrokerFactoryBean extends org.apache.activemq.xbean.BrokerFactoryBean {

  @Override
  public void afterPropertiesSet() throws Exception {
    String xml = brokerXml(new ESBActiveMQBridge());
    LOGGER.info("Embedded broker configuration:\n" + xml);
    setConfig(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8), "ESB broker of " + ESBServerHelper.getESBBrokerName()));
    super.afterPropertiesSet();
  }

  private static String brokerXml(ESBActiveMQBridge inEsb) {
    String n4 = ESBNodeTypeEnum.DEV.equals(inEsb.getNodeType())
            ? "tcp://" + inEsb.getN4DevAmqUrl() + ":" + ESBActiveMQBridge.N4_AMQ_PORT : inEsb.centerURLs(",");
    return "<beans xmlns=\"http://www.springframework.org/schema/beans\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\""
            + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd "
            + "http://activemq.apache.org/schema/core http://activemq.apache.org/schema/core/activemq-core.xsd\">"
            + "<broker xmlns=\"http://activemq.apache.org/schema/core\" id=\"broker\" brokerName=\"" + ESBServerHelper.getESBBrokerName()
            + "\" start=\"false\" persistent=\"false\" useJmx=\"true\" useShutdownHook=\"false\" dataDirectory=\""
            + ESBServerHelper.getPersistentWorkingDirectory() + "/esb/activemq-data\">"
            + "<managementContext><managementContext createConnector=\"false\"/></managementContext>"
            + "<networkConnectors><networkConnector name=\"toN4\" uri=\"static:(" + n4 + ")\"/></networkConnectors>"
            + "<transportConnectors><transportConnector name=\"bridge\" uri=\"tcp://" + inEsb.getHostname() + ":" + inEsb.getAmqPort()
            + "\"/></transportConnectors></broker></beans>";
  }

  private static final Logger LOGGER = Logger.getLogger(ESBBrokerFactoryBean.class);
}
