// Stub of the outside com.talbero.xpscache library: interned originator name, written from its callers.
package com.talbero.xpscache;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Who wrote an object, e.g. "XPS" or "BRIDGE.DEV.DEBUG". Instances are interned, also across
 * Java deserialization, so one name always gives the same instance.
 */
public final class Originator implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final ConcurrentMap<String, Originator> INSTANCES = new ConcurrentHashMap<>();

  private final String _name;

  private Originator(String inName) {
    _name = inName;
  }

  public static Originator valueOf(String inName) {
    return INSTANCES.computeIfAbsent(inName, Originator::new);
  }

  public String getName() {
    return _name;
  }

  private Object readResolve() {
    return valueOf(_name);
  }

  @Override
  public String toString() {
    return _name;
  }
}
