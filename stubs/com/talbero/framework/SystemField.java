// Stub of the outside com.talbero.framework library: system metafield ids (cluster service status fields), written from its callers.
package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Ids of the fields of a cluster-service status FieldChanges (all values are Strings). */
public interface SystemField {

  /** A node status name, parsed with NodeStatus.get. */
  MetafieldId CLUSTER_SERVICE_STATUS = MetafieldIdFactory.valueOf("clusterServiceStatus");
  /** The service name, e.g. "bridge" or "xps". */
  MetafieldId CLUSTER_SERVICE_NAME = MetafieldIdFactory.valueOf("clusterServiceName");
  /** The service type, e.g. "BridgeDaemon". */
  MetafieldId CLUSTER_SERVICE_TYPE = MetafieldIdFactory.valueOf("clusterServiceType");
}
