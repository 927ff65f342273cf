package com.talbero.bridged.bridge2.esb;

import com.talbero.framework.esb.listeners.callback.IJmsCallback;
import com.talbero.framework.esb.server.configuration.ESBActiveMQBridge;
import com.talbero.framework.util.LogUtils;

import java.util.Set;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.Connection;
import org.apache.activemq.broker.jmx.ManagedTransportConnection;
import org.apache.log4j.Logger;
import org.mule.RequestContext;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.transport.PropertyScope;

/**
 * Find a first available node and form a URL from it's name to be used in HTTP Transport clients.
 * <p>
 * When the MuleHttp or MuleHttps client sends data, it calls this object to resolve the address of the first available.
 * Available here means, one that it already connected.
 *
 * @see HttpRequestFilter
 */
public class HttpServerResolver implements IJmsCallback {
  public HttpServerResolver() {
  }

  private static ESBActiveMQBridge _bridgeConfigurer;

  // lazily created once and shared
  private static ESBActiveMQBridge getESBActiveMQBridge() {
    // Not synchronized; concurrent first calls may each create an instance, and the last
    // assignment is kept.
    if (_bridgeConfigurer == null) {
      _bridgeConfigurer = new ESBActiveMQBridge();
    }
    return _bridgeConfigurer;
  }

  public Object onCall(MuleEventContext inEventContext) throws Exception {
    MuleMessage msg = inEventContext.getMessage();

    Set<String> inboundProps = msg.getPropertyNames(PropertyScope.INBOUND);
    for (String prop : inboundProps) {
      // Inbound properties are copied out so they travel with the outgoing HTTP request.
      msg.setOutboundProperty(prop, msg.getInboundProperty(prop));
    }

    msg.setOutboundProperty("http.method", "GET");

    MuleRegistry registry = RequestContext.getEventContext().getMuleContext().getRegistry();
    BrokerService broker = (BrokerService) registry.lookupObject("amqBroker");
    Connection[] clients = broker.getAdminView().getBroker().getClients();

    boolean found = false;

    final ESBActiveMQBridge configurer = getESBActiveMQBridge();
    for (int i = 0; i < clients.length; i++) {
      // only use connected, managed connections that lead to a center node
      if (clients[i].isConnected() && clients[i] instanceof ManagedTransportConnection
              && (clients[i].isNetworkConnection() || (configurer.getNode() != null && configurer.getNode().getName().equals("127.0.0.1")))
              ) {
        String ipAddress = clients[i].getRemoteAddress();

        if (ipAddress.indexOf("://") > 0) {
          ipAddress = ipAddress.substring((ipAddress.indexOf("://") + 3));
          ipAddress = ipAddress.substring(0, ipAddress.indexOf(':'));
        }
        else {
          ipAddress = ipAddress.substring(1, ipAddress.indexOf(':'));
        }

        LogUtils.forceLogAtInfo(LOGGER, "Connecting to center node: " + ipAddress);

        // Written to inbound scope so HttpRequestFilter can read it; the first matching client
        // wins.
        msg.setProperty("hostname", ipAddress, PropertyScope.INBOUND);
        found = true;
        break;
      }
    }

    if (!found) {
      LOGGER.error("Not connected to N4 Center node yet...");
    }

    return inEventContext.getMessage();
  }

  private static final Logger LOGGER = Logger.getLogger(HttpServerResolver.class);
}
