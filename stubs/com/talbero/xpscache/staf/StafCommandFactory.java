// Stub of the outside com.talbero.xpscache library: parser and base factory of STAF commands "Op(p1, p2, ...)", written from its callers.
package com.talbero.xpscache.staf;

import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Subclasses add their operations and pass anything else to {@link #createCommand}, which knows no generic operation.
 */
public class StafCommandFactory {

  /** The command for the string, or null when the operation is unknown. */
  public IStafCommand createCommand(String inCommandString) {
    LOGGER.warn("Unknown STAF operation '" + extractOperation(inCommandString) + "' in: " + inCommandString);
    return null;
  }

  /** "Op" of "Op(p1, p2, ...)"; the whole trimmed string when there is no parenthesis. */
  protected String extractOperation(String inCommandString) {
    int open = inCommandString.indexOf('(');
    return (open < 0 ? inCommandString : inCommandString.substring(0, open)).trim();
  }

  /**
   * The trimmed, comma-separated parameters between the first "(" and the last ")"; empty without parameters. Parameters
   * cannot contain commas.
   */
  protected List<String> extractParameters(String inCommandString) {
    List<String> parameters = new ArrayList<>();
    int open = inCommandString.indexOf('(');
    int close = inCommandString.lastIndexOf(')');
    if (open < 0) {
      return parameters;
    }
    String inner = inCommandString.substring(open + 1, close > open ? close : inCommandString.length()).trim();
    if (!inner.isEmpty()) {
      for (String parameter : inner.split(",")) {
        parameters.add(parameter.trim());
      }
    }
    return parameters;
  }

  private static final Logger LOGGER = Logger.getLogger(StafCommandFactory.class);
}
