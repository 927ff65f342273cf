package com.talbero.bridged.bridge2.session.commandlinesocket;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.AbstractCommandAction;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.CheckDataIntegrity;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.DeveloperDebug;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.DumpModel;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.Exit;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.Help;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.ICommand;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.Shutdown;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CommandRegistry contains a list of ICommand objects and provides services to allow those objects to be used
 * in command processing.
 */
public class CommandRegistry
{
    private CommandRegistry()
    {
        // This is a utility class you can't construct.
    }

    /**
     * Registration order is both the match order in createCommandHandler and the order of help
     * output. Each call appends again, so calling this twice lists every command twice. Until it
     * has run, every command is reported as unknown.
     */
    public static void initialize()
    {
        register(new Help.HelpCommand());
        register(new Exit.ExitCommand());
        register(new Shutdown.ShutdownCommand());
        register(new DeveloperDebug.DeveloperDebugCommand());
        // Commands to support model verification
        register(new DumpModel.DumpModelCommand());
        register(new CheckDataIntegrity.CheckDataIntegrityCommand());
        register(new DumpModel.DumpHRModelCommand());
    }

    /**
     * Given text representing a command construct an action that would provide for the execution of that command.
     * The first registered command that accepts the text is used.
     *
     * @param inOut a link back to the io stream for this session.
     * @param inCommandText the command.
     * @param inSourceSession the session issuing the command.
     * @param inRouter the router on which we are working.
     * @return a command action representing this command, `null` if no command executor is available.
     */
    @Nullable
    public static AbstractCommandAction createCommandHandler(
        @NotNull CommandLineSocketIO inOut,
        @NotNull String inCommandText,
        @NotNull AbstractSession inSourceSession,
        @NotNull BridgeRouterSession inRouter)
    {
        // The first match wins. The commands shown match by prefix, so "checkdata now" goes to
        // checkdata. A later command whose name starts with an earlier one's name could never be
        // reached.
        for (ICommand command : _commands)
        {
            if (command.isCommand(inCommandText))
            {
                return command.create(inOut, inCommandText, inSourceSession, inRouter);
            }
        }
        // A null return makes the session report the text as an unknown command and leave the
        // repeat command unchanged.
        return null;
    }

    /**
     * Print a nice simple help message to the io stream.
     * @param inOut the io stream.
     */
    public static void printHelp(@NotNull CommandLineSocketIO inOut)
    {
        for (ICommand command : _commands)
        {
            // Each entry prints the name, then the syntax, then the command's own help lines,
            // indented by two, three and four spaces.
            inOut.sendLine("  " + command.getCommandName());
            inOut.sendLine("   Syntax: " + command.getBasicSyntax());
            command.printCommandHelp(inOut);
        }
    }

    /**
     * Add a command to the registry.
     * @param inCommand the command to register.
     */
    private static void register(@NotNull ICommand inCommand)
    {
        _commands.add(inCommand);
    }

    /** The list of available commands for this.
     */
    private static List<ICommand> _commands = new ArrayList<ICommand>();
}
