// Stub of the outside com.talbero.community.bento library: typed attribute of a BentoNode, written from its callers.
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

/**
 * A point in time; the value may be null. Binary value: boolean present, then writeLong of the epoch millis
 * when present. The text form is ISO-8601 in UTC, e.g. 2024-01-02T03:04:05.678Z.
 */
public class BentoInstant extends BentoAttribute {

  static final byte TAG = 4;

  private final Long _millis;

  public BentoInstant(String inName, Date inValue) {
    super(inName);
    _millis = inValue == null ? null : inValue.getTime();
  }

  /** @return a new Date each time (Date is mutable), or null */
  public Date getValue() {
    return _millis == null ? null : new Date(_millis);
  }

  @Override
  public Object getValueAsObject() {
    return getValue();
  }

  @Override
  byte getTypeTag() {
    return TAG;
  }

  @Override
  void writeValue(DataOutput inOut) throws IOException {
    inOut.writeBoolean(_millis != null);
    if (_millis != null) {
      inOut.writeLong(_millis);
    }
  }

  @Override
  String getValueAsText() {
    return _millis == null ? "null" : new Date(_millis).toInstant().toString();
  }
}
