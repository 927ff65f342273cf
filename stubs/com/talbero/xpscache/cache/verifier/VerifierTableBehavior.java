// Stub of the outside com.talbero.xpscache library: the table one verifier pass works on, written from its callers.
package com.talbero.xpscache.cache.verifier;

public class VerifierTableBehavior {

  public VerifierTableBehavior(int inTableId) {
    _tableId = inTableId;
  }

  public int getTableID() {
    return _tableId;
  }

  private final int _tableId;
}
