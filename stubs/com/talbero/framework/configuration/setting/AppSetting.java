// Stub of the outside com.talbero.framework settings library: one setting value, written from its callers.
package com.talbero.framework.configuration.setting;

import java.io.File;

/**
 * One setting. Its value is read when asked for: a JVM system property with the setting's full name wins over
 * the file value, and a missing value gives the caller's default.
 */
public final class AppSetting {

  AppSetting(String inFullName, String inFileValue) {
    _fullName = inFullName;
    _fileValue = inFileValue;
  }

  /** The value, or null when neither a system property nor the file sets it. */
  public String asString() {
    return System.getProperty(_fullName, _fileValue);
  }

  public String asString(String inDefault) {
    String value = asString();
    return value == null ? inDefault : value;
  }

  /** "true" (any case) is true, any other present value is false; absent gives {@code inDefault}. */
  public boolean booleanValue(boolean inDefault) {
    String value = asString();
    return value == null ? inDefault : Boolean.parseBoolean(value.trim());
  }

  /** The value; throws IllegalStateException when the setting is absent. */
  public String getRequiredValue() {
    String value = asString();
    if (value == null) {
      throw new IllegalStateException("Required setting " + _fullName + " is not set");
    }
    return value;
  }

  /** A File for the value; never null (an absent setting gives the empty path). */
  public File asFile() {
    return new File(asString(""));
  }

  @Override
  public String toString() {
    return _fullName + "=" + asString();
  }

  private final String _fullName;
  private final String _fileValue;
}
