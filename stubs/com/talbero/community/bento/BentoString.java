// Stub of the outside com.talbero.community.bento library: typed attribute of a BentoNode, written from its callers.
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

/** A string attribute; the value may be null. Binary value: boolean present, then writeUTF when present. */
public class BentoString extends BentoAttribute {

  static final byte TAG = 1;

  private final String _value;

  public BentoString(String inName, String inValue) {
    super(inName);
    _value = inValue;
  }

  public String getValue() {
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
    inOut.writeBoolean(_value != null);
    if (_value != null) {
      inOut.writeUTF(_value);
    }
  }
}
