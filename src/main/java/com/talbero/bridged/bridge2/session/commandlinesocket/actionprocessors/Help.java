/*
 * Prints command help to the socket: HelpCommand matches input beginning with help and creates a
 * Help action, whose execute writes a header, an entry for r and then the entries that
 * CommandRegistry.printHelp lists.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandRegistry;

import org.jetbrains.annotations.NotNull;

public class Help extends AbstractCommandAction {
    public static class HelpCommand implements ICommand {
        @Override
        public String getCommandName() {
            return "help";
        }

        @Override
        public String getBasicSyntax() {
            return "help";
        }

        @Override
        public void printCommandHelp(@NotNull CommandLineSocketIO inOut) {
            inOut.sendLine("    prints help for commands");
        }

        @Override
        public boolean isCommand(@NotNull String inInputText) {
            // Prefix match, so help followed by a command name still prints the full list; the
            // rest of the text is never read.
            return inInputText.startsWith("help");
        }

        @Override
        public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
            return new Help(inOut, inCommandText, inSourceSession, inRouter);
        }
    }

    public Help(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter) {
        super(inOut, inCommandText, inSourceSession, inRouter);
    }

    @Override
    public boolean execute() {
        _out.sendLine(" Commands:");
        // The r entry is written out by hand here, ahead of the list that CommandRegistry prints,
        // so its wording must be kept in step with whatever handles r.
        _out.sendLine("  r");
        _out.sendLine("   repeats the previous command");
        CommandRegistry.printHelp(_out);
        // Returns true, whereas Exit, Shutdown and DumpModel all return false.
        return true;
    }
}
