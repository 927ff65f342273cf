// Stub of the outside com.talbero.framework portal library: one changed field of a FieldChanges set, written from its callers.
package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;

public class FieldChange implements Serializable {

  public FieldChange(MetafieldId inFieldId, Object inNewValue) {
    _fieldId = inFieldId;
    _newValue = inNewValue;
  }

  public MetafieldId getFieldId() {
    return _fieldId;
  }

  public Object getNewValue() {
    return _newValue;
  }

  @Override
  public String toString() {
    return _fieldId + "=" + _newValue;
  }

  private static final long serialVersionUID = 1L;
  private final MetafieldId _fieldId;
  private final Object _newValue;
}
