// Stub of the outside com.talbero.community.bento library: typed attribute of a BentoNode, written from its callers.
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/** A named, typed value of a {@link BentoNode}. Each subclass has its own type tag in the binary form. */
public abstract class BentoAttribute implements Serializable {

  private final String _name;

  protected BentoAttribute(String inName) {
    _name = inName;
  }

  public String getName() {
    return _name;
  }

  public abstract Object getValueAsObject();

  /** @return the type tag byte that precedes this attribute in the binary form */
  abstract byte getTypeTag();

  /** Writes the value only (the node writes the tag and the name). */
  abstract void writeValue(DataOutput inOut) throws IOException;

  /** @return the value as it appears in the text form */
  String getValueAsText() {
    return String.valueOf(getValueAsObject());
  }

  @Override
  public String toString() {
    return _name + "=" + getValueAsText();
  }
}
