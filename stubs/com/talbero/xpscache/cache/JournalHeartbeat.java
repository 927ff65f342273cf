// Stub of the outside com.talbero.xpscache library: keep-alive entry of a journal stream, written from its callers.
package com.talbero.xpscache.cache;

/** A journal entry that carries no change; readers skip it. */
public class JournalHeartbeat extends AbstractJournalEntry {
  private static final long serialVersionUID = 1L;
}
