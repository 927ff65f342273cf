// Stub of the outside com.talbero.framework ESB library: this node's ESB settings, written from its callers.
package com.talbero.framework.esb.server.configuration;

import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.esb.server.ESBServerHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Read-only view of this node's ESB configuration, taken from the settings file
 * ({@code com.talbero.bridge.settings.FILE}, else {@code /default_bridge_settings.xml}) when constructed; a
 * system property of a setting's full name overrides the file. Settings ({@code com.talbero.} prefix left out):
 * <ul>
 * <li>{@code shared.esb.bridge.ADDRESS} (localhost), {@code PORT_1} broker port (61616), {@code PORT_2} http
 * port (61617), {@code HTTP_TIMEOUT} ms (30000), {@code NODE_TYPE} an {@link ESBNodeTypeEnum} name (DEV),
 * {@code HIGH_PRIORITY_CONSUMERS} and {@code LOW_PRIORITY_CONSUMERS} (1; at least 1);</li>
 * <li>{@code shared.esb.n4.ADDRESS} (localhost): the N4 broker host, or for EDGE nodes a comma list of the
 * center nodes' hosts; every N4 broker listens on {@link #N4_AMQ_PORT}.</li>
 * </ul>
 */
public class ESBActiveMQBridge {

  public ESBActiveMQBridge() {
    _settings = AppSettingsFactory.lookup("com.talbero.bridge.settings.FILE", "/default_bridge_settings.xml");
    if (_settings == null) {
      throw new IllegalStateException("ESB settings not found");
    }
  }

  public String getHostname() {
    return bridge("ADDRESS", "localhost");
  }

  public String getAmqPort() {
    return bridge("PORT_1", "61616");
  }

  public String getHttpPort() {
    return bridge("PORT_2", "61617");
  }

  public String getHttpTimeout() {
    return bridge("HTTP_TIMEOUT", "30000");
  }

  /** This node as seen on the network: its name is the IP address of ADDRESS; null when it does not resolve. */
  public Node getNode() {
    try {
      return new Node(InetAddress.getByName(getHostname()).getHostAddress());
    } catch (UnknownHostException e) {
      return null;
    }
  }

  /** The site coordinate, e.g. "OPR/CPX/FAC/YRD" (see {@link ESBServerHelper#getCoordinateFromEnvironment}). */
  public String getSiteCoordinate() {
    return ESBServerHelper.getCoordinateFromEnvironment();
  }

  public int getNumberOfHighPriorityQueueConsumers() {
    return Math.max(1, Integer.parseInt(bridge("HIGH_PRIORITY_CONSUMERS", "1").trim()));
  }

  public int getNumberOfLowPriorityQueueConsumers() {
    return Math.max(1, Integer.parseInt(bridge("LOW_PRIORITY_CONSUMERS", "1").trim()));
  }

  public ESBNodeTypeEnum getNodeType() {
    return ESBNodeTypeEnum.valueOf(bridge("NODE_TYPE", ESBNodeTypeEnum.DEV.name()).trim());
  }

  /** Host of the N4 broker a DEV node uses: the first host of {@code shared.esb.n4.ADDRESS}. */
  public String getN4DevAmqUrl() {
    return n4Hosts()[0];
  }

  /** "tcp://&lt;host&gt;:61400" for every host of {@code shared.esb.n4.ADDRESS}, joined by {@code inSeparator}. */
  public String centerURLs(String inSeparator) {
    List<String> urls = new ArrayList<>();
    for (String host : n4Hosts()) {
      urls.add("tcp://" + host + ":" + N4_AMQ_PORT);
    }
    return StringUtils.join(urls, inSeparator);
  }

  private String[] n4Hosts() {
    return StringUtils.split(_settings.getSetting("com.talbero.shared.esb.n4.ADDRESS").asString("localhost"), ", ");
  }

  private String bridge(String inName, String inDefault) {
    return _settings.getSetting("com.talbero.shared.esb.bridge." + inName).asString(inDefault);
  }

  /** A network node, named by its address. */
  public static final class Node {
    Node(String inName) {
      _name = inName;
    }

    public String getName() {
      return _name;
    }

    private final String _name;
  }

  /** Port of every N4 broker. */
  static final int N4_AMQ_PORT = 61400;

  private final AppSettings _settings;
}
