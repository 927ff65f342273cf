// Stub of the outside com.talbero.xpscache library: runs the STAF commands of one script-player handle, written from its callers.
package com.talbero.xpscache.staf;

import com.talbero.xpscache.staf.command.IStafCommand;

import org.apache.log4j.Logger;

public abstract class StafScriptRunner {

  protected StafScriptRunner(String inInstanceId, int inScriptPlayerHandleId) {
    _instanceId = inInstanceId;
    _handleId = inScriptPlayerHandleId;
  }

  /** The command for the string, or null when it is unknown. */
  protected abstract IStafCommand findCommand(String inCommandString);

  /**
   * Runs one command string and returns its result text (may be null).
   *
   * @throws IllegalArgumentException for an unknown command
   */
  public String runCommand(String inCommandString) {
    LOGGER.info("STAF " + _instanceId + " handle " + _handleId + ": " + inCommandString);
    IStafCommand command = findCommand(inCommandString);
    if (command == null) {
      throw new IllegalArgumentException("Unknown STAF command: " + inCommandString);
    }
    return command.execute();
  }

  private final String _instanceId;
  private final int _handleId;
  private static final Logger LOGGER = Logger.getLogger(StafScriptRunner.class);
}
