// Stub of the outside com.talbero.framework i18n library: a message key with its default text, written from its callers.
package com.talbero.framework.util.internationalization;

/** A message key; obtain through {@link PropertyKeyFactory#keyWithFormat(String, String)}. */
public final class PropertyKey {

  PropertyKey(String inKey, String inDefaultFormat) {
    _key = inKey;
    _defaultFormat = inDefaultFormat;
  }

  public String getKey() {
    return _key;
  }

  public String getDefaultFormat() {
    return _defaultFormat;
  }

  @Override
  public String toString() {
    return _key;
  }

  private final String _key;
  private final String _defaultFormat;
}
