// Stub of the outside com.talbero.xpscache library: ordered journal operations sent to N4 as one transaction, written from its callers.
package com.talbero.xpscache.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Journal objects in the order they were added. */
public class JournalTransaction extends AbstractJournalEntry {

  private static final long serialVersionUID = 1L;

  private final int _id;
  private final List<JournalObject> _journalObjects;

  public JournalTransaction(int inId, JournalObject[] inJournalObjects) {
    _id = inId;
    _journalObjects = new ArrayList<>(Arrays.asList(inJournalObjects));
  }

  public void addJournalObject(JournalObject inJournalObject) {
    _journalObjects.add(inJournalObject);
  }

  /** @return the live list, in order */
  public List<JournalObject> getJournalObjects() {
    return _journalObjects;
  }

  public int getSize() {
    return _journalObjects.size();
  }

  @Override
  public String toString() {
    return "JournalTransaction[" + _id + " " + _journalObjects + "]";
  }
}
