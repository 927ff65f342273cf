// Stub of the outside com.talbero.framework portal library: attribute parsing helpers, written from its callers.
package com.talbero.framework.portal;

public final class AttributeUtils {

  private AttributeUtils() {
  }

  /** The value parsed as a long; null or unparseable gives {@code inDefault}. */
  public static long getAttributeAsLong(String inValue, long inDefault) {
    if (inValue == null) {
      return inDefault;
    }
    try {
      return Long.parseLong(inValue.trim());
    } catch (NumberFormatException e) {
      return inDefault;
    }
  }
}
