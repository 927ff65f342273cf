// Stub of the outside com.talbero.framework metafield library: interning factory of MetafieldId, written from its callers.
package com.talbero.framework.metafields;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MetafieldIdFactory {

  private MetafieldIdFactory() {
  }

  /** The id of that name; the same name always gives the same instance. */
  public static MetafieldId valueOf(String inFieldName) {
    return IDS.computeIfAbsent(inFieldName, MetafieldId::new);
  }

  private static final ConcurrentMap<String, MetafieldId> IDS = new ConcurrentHashMap<>();
}
