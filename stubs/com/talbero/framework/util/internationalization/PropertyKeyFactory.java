// Stub of the outside com.talbero.framework i18n library: interning factory of message keys, written from its callers.
package com.talbero.framework.util.internationalization;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class PropertyKeyFactory {

  private PropertyKeyFactory() {
  }

  /** The key of that name, registered with its default text on first use; the same key gives the same instance. */
  public static PropertyKey keyWithFormat(String inKey, String inDefaultFormat) {
    return KEYS.computeIfAbsent(inKey, k -> new PropertyKey(k, inDefaultFormat));
  }

  private static final ConcurrentMap<String, PropertyKey> KEYS = new ConcurrentHashMap<>();
}
