/*
 * Turns a STAF command string into a command object. The operation name is extracted first. Two
 * names are handled here, and any other name is passed to the base factory. OutboundQueueReport
 * receives its parsed parameters plus the router from the owning runner. Shutdown returns a
 * command that shuts down only when it is executed, not when it is created.
 */
package com.talbero.bridged.bridgedaemon.staf;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.staf.command.OutboundQueueReport;
import com.talbero.xpscache.staf.StafCommandFactory;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Here we allow to plug BridgeD-specific STAF commands
 *
 */
public final class Bridge2StafCommandFactory extends StafCommandFactory {

    public Bridge2StafCommandFactory(@NotNull Bridge2ScriptRunner inBridgeScriptRunner) {
        _bridgeScriptRunner = inBridgeScriptRunner;
    }


    @Nullable
    public IStafCommand createCommand(@NotNull String inCommandString) {
        String operation = extractOperation(inCommandString);
        // Operation names are matched exactly and case-sensitively. Calling equals on the literal
        // also copes with a null operation.
        if ("OutboundQueueReport".equals(operation)) {
            List<String> parameters = extractParameters(inCommandString);
            return OutboundQueueReport.createCommand(parameters, _bridgeScriptRunner.getRouter());

        } else if ("Shutdown".equals(operation)) {
            return new IStafCommand() {
                @Nullable public String execute() {
                    // Shutdown is requested with result code 0, and the reply text is returned
                    // only if that call comes back.
                    Bridge2.shutdownWithResultCode(0);
                    return "Shutdown OK";
                }
            };

        } else {

            // Any unmatched operation goes to the base factory, which may also return null.
            return super.createCommand(inCommandString);
        }
    }

    private final Bridge2ScriptRunner _bridgeScriptRunner;

}
