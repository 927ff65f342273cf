package com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors;

import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSocketIO;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * CommandAction provide convenience for commands processors so we don't have to reinvent methods for output
 * or identification of ourselves (for the Action processing critters).
 */
public abstract class AbstractCommandAction extends Action
{
    public AbstractCommandAction(
        @NotNull CommandLineSocketIO inOut,
        @NotNull String inCommandText,
        @NotNull AbstractSession inSourceSession,
        @NotNull BridgeRouterSession inRouter)
    {
        // Every command is an action of kind TELNET_COMMAND. That kind is what lets
        // CommandLineSession cast it back and run it.
        super(ActionKind.TELNET_COMMAND, inSourceSession);
        _out = inOut;
        _commandText = inCommandText;
        _bridge = inRouter;
    }

    /**
     * Do whatever is required to implement this command.
     * @return true if the processing was correct and false otherwise; the session does not use the return value.
     */
    public abstract boolean execute();

    /**
     * Useful for diagnostics, this just returns the command as the operator typed it in.
     * @return the full command.
     */
    @Override
    @NotNull
    public String toString()
    {
        // This also fills the "Uncaught exception" message, so the operator sees their own raw
        // input there.
        return _commandText;
    }

    /**
     * Output always goes to the operator. Passing true also records the same text at info level.
     */
    public void print(@NotNull String inText, boolean inAlsoUseLogger)
    {
        _out.sendLine(inText);
        if (inAlsoUseLogger)
        {
            LOGGER.info(inText);
        }
    }

    /**
     * The fields are set in the constructor before any subclass field initializer runs.
     * DeveloperDebug relies on this when it reads _bridge in its own initializer.
     */
    protected CommandLineSocketIO _out;
    protected String _commandText;
    protected BridgeRouterSession _bridge;

    private static final Logger LOGGER = Logger.getLogger(AbstractCommandAction.class);
}
