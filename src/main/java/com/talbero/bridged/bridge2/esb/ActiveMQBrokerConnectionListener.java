package com.talbero.bridged.bridge2.esb;

import com.codahale.metrics.MetricRegistry;
import com.talbero.bridged.bridge2.actions.ExtendStatusUpdateAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.portal.context.server.lifecycle.MetricsLifecycleService;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.command.CommandTypes;
import org.apache.activemq.command.DataStructure;
import org.apache.activemq.command.DestinationInfo;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listen to ActvieMQ broker connection and disconnection events, and pass it to BridgeRouterSession through the Router
 * interface.
 */
public class ActiveMQBrokerConnectionListener extends com.talbero.framework.esb.listeners.ActiveMQBrokerConnectionListener {

  /**
   * Constructor.
   *
   * @param inMetricsLifeService -
   */
  public ActiveMQBrokerConnectionListener(MetricsLifecycleService inMetricsLifeService) {
    super(inMetricsLifeService);
  }

  public AbstractSession getSession() {
    return _session;
  }

  public void setSession(AbstractSession inSession) {
    _session = inSession;
  }

  public void setRouter(BridgeRouterSession inRouter) {
    this._router = inRouter;
  }

  // implements the MessageListener
  public void onMessage(Message inMessage) {
    // The cast assumes every message on the advisory topic is an ActiveMQMessage; any other
    // Message type throws ClassCastException here.
    ActiveMQMessage msg = (ActiveMQMessage) inMessage;

    Map<String, Object> properties = null;
    try {
      properties = msg.getProperties();
    } catch (IOException e) {
      // Falling back to an empty map keeps the later lookups from hitting null; "started" and
      // "originBrokerId" then read as absent.
      properties = Collections.emptyMap();
      LOGGER.trace(e);
    }

    DataStructure ds = msg.getDataStructure();
    if (ds != null) {
      switch (ds.getDataStructureType()) {

        case CommandTypes.BROKER_INFO:
          String hostName = convertBrokerUrlToHostName(((BrokerInfo) ds).getBrokerURL());
          // A missing "started" property yields null, which reads as not started.
          Boolean isStarted = (Boolean) properties.get("started");
          // Status is only posted once both router and session are injected; until then only the
          // host name is remembered.
          if (_router != null && _session != null) {
            if (Boolean.TRUE.equals(isStarted)) {
              LOGGER.warn("Connection to N4: true");
              _router.postPriority(new ExtendStatusUpdateAction(_session, 1));
              // Remembering the started broker's host lets a later stop event be matched to it, so
              // stops from other brokers are ignored.
              _activeCenterNodeHostName = hostName;
            }
            else if (_activeCenterNodeHostName != null && _activeCenterNodeHostName.equalsIgnoreCase(hostName)) {
              _router.postPriority(new ExtendStatusUpdateAction(_session, 0));
              _activeCenterNodeHostName = null;
              LOGGER.warn("Connection to N4: false");
              LOGGER.warn("Please check network connectivity between Bridge and Center Node");
            }
          }
          else {
            // this block is executed when Bridge service is not yet ready (Model/Bridge - not available)
            _activeCenterNodeHostName = hostName;
          }
          break;
        case CommandTypes.CONNECTION_INFO:
          //network bridge start up (connected to center node)
          if (_router != null && _session != null) {
            //make sure we are connected to ecn4 not just another bridge by checking originBrokerId name exists
            //only active broker has the name originBrokerId;
            if (properties.get("originBrokerId") != null) {
              LOGGER.warn("Connection to N4: true");
              _router.postPriority(new ExtendStatusUpdateAction(_session, 1));
            }
          }
          break;
        case CommandTypes.DESTINATION_INFO:
          //this event is called when there is queue creation / deletion and creation begins.
          //when destroy is called, we can capture a different destinationtype in the message where we can
          //identify when a queue is getting deleted
          DestinationInfo destinationInfo = (DestinationInfo) ds;
          switch (destinationInfo.getOperationType()) {
            case DestinationInfo.ADD_OPERATION_TYPE:
              // filterQueueNames returns null for destinations that should not be tracked, so
              // those get no gauges.
              String queueRawName = filterQueueNames(destinationInfo.getDestination().getQualifiedName());
              //queue name received when a queue is created
              if (queueRawName != null) {
                String brokerName = ESBServerHelper.getESBBrokerName();
                for (String attr : _queueAttrNames) {
                  // One gauge per attribute is registered under the broker's queue MBean, named
                  // "com.apache.activemq.queue.<queue>.<attr>"; removal below must build the same
                  // name.
                  _metricsLifeService.addJmxGauge("org.apache.activemq:BrokerName=" + brokerName + ",Type=Queue,Destination="
                          + queueRawName, attr, MetricRegistry.name("com.apache.activemq.queue", queueRawName, attr));
                }
              }
              break;
            case DestinationInfo.REMOVE_OPERATION_TYPE:
              //clean up metrics, we should only remove MBean opject after it is already being tracked.
              queueRawName = filterQueueNames(destinationInfo.getDestination().getQualifiedName());
              if (queueRawName != null) {
                for (String attr : _queueAttrNames) {
                  // Uses the same metric name as the add branch, so every attribute gauge for the
                  // queue is dropped.
                  _metricsLifeService.removeJmxObjectFromMonitoring(MetricRegistry.name("com.apache.activemq.queue", queueRawName, attr));
                }
              }
              break;
            default:
              //ignore all other JMS operations
              break;
          }
          break;

        case CommandTypes.REMOVE_INFO:
          // A REMOVE_INFO is treated as losing the center node, without checking which connection
          // was removed.
          if (_router != null && _session != null) {
            LOGGER.warn("Connection to N4: false");
            LOGGER.warn("Please check network connectivity between Bridge and Center Node");
            _router.postPriority(new ExtendStatusUpdateAction(_session, 0));
          }
          break;
        default:
          //received an unexpected data type
          LOGGER.warn("UNKNOWN TYPE: " + ds.getDataStructureType());
          break;
      }
    }
  }

  @NotNull
  private String convertBrokerUrlToHostName(@Nullable String inBrokerUrl) {
    String hostName = inBrokerUrl != null ? inBrokerUrl : "";
    //todo: Handle this transform using a URL object instead.
    if (hostName.contains("//")) {
      hostName = hostName.substring(hostName.indexOf("//") + 2);
    }
    if (hostName.indexOf(':') > -1) {
      hostName = hostName.substring(0, hostName.indexOf(':'));
    }
    return hostName;
  }

  @Override
  public void init(String inUrl) {
    super.init(inUrl);
  }

  public void destroy() {
  }

  private AbstractSession _session;
  private BridgeRouterSession _router;
  private String _activeCenterNodeHostName;
  private static final Logger LOGGER = Logger.getLogger(ActiveMQBrokerConnectionListener.class);
}
