// Stub of the outside com.talbero.framework settings library: one node of the settings tree, written from its callers.
package com.talbero.framework.configuration.setting;

import java.util.Map;

/**
 * A settings node: the root or one {@code <component>}. Every node shares the file values of the whole tree,
 * keyed by full name ({@code com.talbero.<component path>.<NAME>}); a node only knows its own name prefix, so
 * a missing component is simply a node under which nothing is found.
 */
public final class AppSettings {

  AppSettings(Map<String, String> inValues, String inPrefix) {
    _values = inValues;
    _prefix = inPrefix;
  }

  /** The child component; never null (empty when the file has no such component). */
  public AppSettings getComponent(String inName) {
    return new AppSettings(_values, _prefix + inName + ".");
  }

  /**
   * The setting called {@code inName} under this node, or, when the name contains a dot, the setting with that
   * full name (e.g. {@code "com.talbero.bridge.esb.PERSISTENCE_STORE"}). Never null.
   */
  public AppSetting getSetting(String inName) {
    String fullName = inName.indexOf('.') >= 0 ? inName : _prefix + inName;
    return new AppSetting(fullName, _values.get(fullName));
  }

  private final Map<String, String> _values;
  private final String _prefix;
}
