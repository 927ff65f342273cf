// Stub of the outside com.talbero.community.bento library: typed attribute of a BentoNode, written from its callers.
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

/** A signed 64-bit integer attribute; {@link #getValueAsObject()} gives a Long. Binary value: writeLong. */
public class BentoS64 extends BentoAttribute {

  static final byte TAG = 2;

  private final long _value;

  public BentoS64(String inName, long inValue) {
    super(inName);
    _value = inValue;
  }

  public long getValue() {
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
    inOut.writeLong(_value);
  }
}
