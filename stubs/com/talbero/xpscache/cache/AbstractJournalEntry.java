// Stub of the outside com.talbero.xpscache library: common supertype of the entries of a journal stream, written from its callers.
package com.talbero.xpscache.cache;

import java.io.Serializable;

/** An entry of the journal stream sent to N4: a {@link JournalTransaction} or a {@link JournalHeartbeat}. */
public abstract class AbstractJournalEntry implements Serializable {
  private static final long serialVersionUID = 1L;
}
