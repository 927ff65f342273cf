// Stub of the outside com.talbero.community.bento library: typed attribute of a BentoNode, written from its callers.
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

/** A boolean attribute. Binary value: writeBoolean. */
public class BentoBoolean extends BentoAttribute {

  static final byte TAG = 3;

  private final boolean _value;

  public BentoBoolean(String inName, boolean inValue) {
    super(inName);
    _value = inValue;
  }

  public boolean getValue() {
    return _value;
  }

  @Override
  public Object getValueAsObject() {
    return _value;
  }

  @Override
  byte getTypeTag() {
    return TAG;
  }

  @Override
  void writeValue(DataOutput inOut) throws IOException {
    inOut.writeBoolean(_value);
  }
}
