// Stub of the outside com.talbero.framework ESB library: role of an ESB node, written from its callers.
package com.talbero.framework.esb.server.configuration;

/**
 * Role of this node in the ESB: DEV talks straight to the one N4 broker of a development setup; EDGE reaches
 * the CENTER nodes' brokers through a failover list.
 */
public enum ESBNodeTypeEnum {
  DEV, EDGE, CENTER
}
