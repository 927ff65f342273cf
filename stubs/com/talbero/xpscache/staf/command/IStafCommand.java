// Stub of the outside com.talbero.xpscache library: one STAF command, written from its callers.
package com.talbero.xpscache.staf.command;

public interface IStafCommand {

  /** Runs the command and returns its result text (may be null). */
  String execute();
}
