// Stub of the outside com.talbero.framework portal library: a serialisable set of field changes, written from its callers.
package com.talbero.framework.portal;

import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** Changed fields keyed by id, in the order first set; the new values should be Serializable (a JMS payload). */
public class FieldChanges implements Serializable {

  /** Sets (or replaces) the change of {@code inFieldId}. */
  public void setFieldChange(MetafieldId inFieldId, Object inNewValue) {
    _changes.put(inFieldId, new FieldChange(inFieldId, inNewValue));
  }

  /** The change of that field, or null when the field is not in the set. */
  public FieldChange getFieldChange(MetafieldId inFieldId) {
    return _changes.get(inFieldId);
  }

  @Override
  public String toString() {
    return "FieldChanges" + _changes.values();
  }

  private static final long serialVersionUID = 1L;
  private final LinkedHashMap<MetafieldId, FieldChange> _changes = new LinkedHashMap<>();
}
