package com.talbero.bridged.bridge2.esb;

import org.mule.api.MuleMessage;
import org.mule.routing.filters.MessagePropertyFilter;

/**
 * Allows to disable MuleHttp and MuleHttps clients, if a connection to center node is not yet established.
 * <p>
 * Activates when {@link HttpServerResolver} resolves the addresses to connect to. Whenever there is a hostname - the
 * client is allowed to emit messages/connect, else - the message is rejected or dropped.
 */
public class HttpRequestFilter extends MessagePropertyFilter {

  /**
   * Filter entry point
   *
   * @param inMessage
   * @return true, if the current mule  client is allowed to deliver messages
   */
  public boolean accept(MuleMessage inMessage) {
    String hostName = (String) inMessage.getInboundProperty("hostname");
    // The "hostname" property is set by HttpServerResolver only once a center node connection is
    // found; until then messages are rejected.
    return hostName != null;
  }

}
