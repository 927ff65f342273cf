// Stub of the outside com.talbero.framework atoms library: a three-valued boolean, written from its callers.
package com.talbero.framework.business.atoms;

/** TRUE, FALSE, or NULL for "no answer yet". */
public enum BooleanTriStateEnum {
  TRUE, FALSE, NULL
}
