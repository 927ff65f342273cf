// Stub of the outside com.talbero.xpscache library: progress and cancel hook of VerifierReport, written from its callers.
package com.talbero.xpscache.cache.verifier;

public interface IVerifierProgressCallback {

  void emitVerifierProgress(int inProgressPercent);

  /** Asked before each table; false cancels the verification. */
  boolean shouldVerifierContinue();
}
