// Stub of the outside com.talbero.xpscache library: one side of a VerifierReport comparison, written from its callers.
package com.talbero.xpscache.cache.verifier;

import com.talbero.xpscache.XpsObject;

import java.util.Collection;
import java.util.List;

public interface IVerifierTableDataSource {

  /** The objects of every given table. */
  Collection<XpsObject> getObjects(List<VerifierTableBehavior> inTableBehaviors);

  /** The label of this side in the report. */
  String getName();
}
