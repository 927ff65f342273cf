// Stub of the outside com.talbero.xpscache library: kind of an ESB change message, written from its callers.
package com.talbero.xpscache.esb.message;

/** Kind of a change carried on the ESB; its name is the "Sparcs_MessageKind" message property. */
public enum MessageKind {
  INSERT, UPDATE, DELETE, GET
}
