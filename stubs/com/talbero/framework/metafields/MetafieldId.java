// Stub of the outside com.talbero.framework metafield library: a field id keyed by name, written from its callers.
package com.talbero.framework.metafields;

import java.io.Serializable;

/** A metafield id; equal ids have equal names. Obtain through {@link MetafieldIdFactory#valueOf(String)}. */
public final class MetafieldId implements Serializable {

  MetafieldId(String inFieldId) {
    _fieldId = inFieldId;
  }

  public String getFieldId() {
    return _fieldId;
  }

  @Override
  public boolean equals(Object inOther) {
    return inOther instanceof MetafieldId && _fieldId.equals(((MetafieldId) inOther)._fieldId);
  }

  @Override
  public int hashCode() {
    return _fieldId.hashCode();
  }

  @Override
  public String toString() {
    return _fieldId;
  }

  /** Keeps ids interned across serialisation. */
  private Object readResolve() {
    return MetafieldIdFactory.valueOf(_fieldId);
  }

  private static final long serialVersionUID = 1L;
  private final String _fieldId;
}
