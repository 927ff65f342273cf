/*
 * Shuts down the bridge daemon on command: ShutdownCommand matches input beginning with shutdown
 * and creates a Shutdown action, whose execute warns the user and then calls
 * Bridge2.shutdownWithResultCode with 0.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;

import org.jetbrains.annotations.NotNull;

public class Shutdown extends AbstractCommandAction {
    public static class ShutdownCommand implements ICommand {
        @Override
        public String getCommandName() {
            return "shutdown";
        }

        @Override
        public String getBasicSyntax() {
            return "shutdown";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut) {
            inOut.sendLine("    shuts down the bridge daemon process");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText) {
            // Prefix match, so shutdown followed by any text also triggers it, and there is no
            // confirmation step.
            return inInputText.startsWith("shutdown");
        }

        @Override
        public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
            return new Shutdown(inOut, inCommandText, inSourceSession, inRouter);
        }
    }

    public Shutdown(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
        super(inOut, inCommandText, inSourceSession, inRouter);
    }

    @Override
    public boolean execute() {
        // The notice goes out before the shutdown call, because the message tells the user this
        // command line is about to close.
        _out.sendLine("Invoking shutdown of bridge daemon. This command line will close.");
        // Passes result code 0 for this requested shutdown. Per the help text, this stops the
        // whole daemon process, not just this session.
        Bridge2.shutdownWithResultCode(0);
        return false;
    }
}
