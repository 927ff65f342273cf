/*
 * Ends the current command-line session: ExitCommand matches input beginning with exit and creates
 * an Exit action, whose execute sends a farewell and stops the socket IO.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;

import org.jetbrains.annotations.NotNull;

public class Exit extends AbstractCommandAction {
    public static class ExitCommand implements ICommand {
        @Override
        public String getCommandName() {
            return "exit";
        }

        @Override
        public String getBasicSyntax() {
            return "exit";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut) {
            inOut.sendLine("    exits this command prompt");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText) {
            // Prefix match, so exit followed by any text also ends the session.
            return inInputText.startsWith("exit");
        }

        @Override
        public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
            return new Exit(inOut, inCommandText, inSourceSession, inRouter);
        }
    }

    public Exit(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
        super(inOut, inCommandText, inSourceSession, inRouter);
    }

    @Override
    public boolean execute() {
        _out.sendLine("Bye!");
        // Stops only this session's IO object. No daemon shutdown is called here, unlike in
        // Shutdown.
        _out.stopRunning();
        return false;
    }
}
