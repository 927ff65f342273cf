package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;

import org.jetbrains.annotations.NotNull;

/**
 * Interface implemented by command definition classes.
 * An instance of the implementing command definition class acts as the factory for the corresponding
 * AbstractCommandAction derived processor class.
 */
public interface ICommand {
    /**
     * Each ICommand instance is a factory for one AbstractCommandAction subclass.
     */
    public String getCommandName();
    public String getBasicSyntax();
    public void printCommandHelp(@NotNull CommandLineSocketIO inOut);

    /**
     * This gets the raw input line. The implementations use prefix matching, so a name that is a
     * prefix of another must exclude the longer one.
     */
    public boolean isCommand(@NotNull String inInputText);
    /**
     * The full command text is passed on, so the action can parse its own arguments.
     */
    public AbstractCommandAction create(@NotNull CommandLineSocketIO inOut, @NotNull String inCommandText, @NotNull AbstractSession inSourceSession, @NotNull BridgeRouterSession inRouter);
}
