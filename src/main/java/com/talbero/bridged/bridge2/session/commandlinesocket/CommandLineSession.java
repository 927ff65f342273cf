package com.talbero.bridged.bridge2.session.commandlinesocket;

import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.actionprocessors.AbstractCommandAction;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.util.IOUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * CommandLineSession is a session that implements the means for an operator to pass commands directly to the Bridge.
 */
public class CommandLineSession extends AbstractSession
{
    public CommandLineSession(@NotNull Socket inConnectionSocket, @NotNull BridgeRouterSession inRouter, @NotNull String inBridgeCommandLineAddress) throws IOException
    {
        // The session name is built from the connection name, as "TELNET:<connection>-SESSION".
        super("TELNET:" + IOUtil.getConnectionName(inConnectionSocket) + "-SESSION", "XPS", inRouter, 1);
        _bridgeRouter = inRouter;
        _previousCommand = "";
        _io = new CommandLineSocketIO(this, inConnectionSocket, inBridgeCommandLineAddress);

        // Run the socket IO read loop on a thread dedicated to it, which ends with the loop.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(_io);
        // shutdown() only refuses new tasks. The read loop already submitted keeps running, and
        // the executor's single thread exits once that loop returns.
        executor.shutdown();
    }

    @Override
    public void terminate()
    {
        LOGGER.info(BridgeUtil.fmt(this, "Terminating."));
        // The flag is cleared inside stopRunning() before the socket is closed. The readLine
        // failure this causes is therefore not logged, and the loop still ends by calling
        // processorEnded().
        super.terminate();
        _io.stopRunning();
    }

    /**
     * Normal actions are only logged.
     * @param inActions - the list of actions we need to process.
     */
    @Override
    public void handleNormalActions(@NotNull List<Action> inActions)
    {
        LOGGER.trace(BridgeUtil.fmt(this, "handleNormalAction: " + inActions));
    }

    @Override
    public void handlePriorityActions(@NotNull List<Action> inActions)
    {
        LOGGER.trace(BridgeUtil.fmt(this, "handlePriorityAction: " + inActions));

        for (Action action : inActions)
        {
            // Actions run one at a time in list order on the thread that delivers them.
            handleOneAction(action);
        }
    }

    /**
     * Called from CommandLineSocketIO to allow this object to take action, specifically to trigger the shutdown
     * of this session and session handling in BridgeRouter.
     */
    public void processorEnded()
    {
        // Runs on the read-loop thread after the loop has ended, whether through end of stream, a
        // read or prompt error, or stopRunning().
        _bridgeRouter.terminateCommandLineSession(this);
    }

    private void handleOneAction(@NotNull Action inAction)
    {
        // Only TELNET_COMMAND actions are handled and other kinds are ignored. The cast relies on
        // every action of that kind being an AbstractCommandAction.
        if (ActionKind.TELNET_COMMAND.equals(inAction.getKind()))
        {
            handleCommandAction((AbstractCommandAction) inAction);
        }
    }

    private void handleCommandAction(@NotNull AbstractCommandAction inAction)
    {
        try
        {
            // Any exception from a command is reported to the operator and swallowed, so one
            // failing command does not stop later actions. The boolean result of execute() is
            // ignored.
            inAction.execute();
        }
        catch (Exception e)
        {
            _io.sendLine(String.format("Uncaught exception processing command '%s':", inAction));
            _io.sendLine(e.toString());
        }
    }

    /**
     * This is the entry point for a command and is called from the CommandLineSocketIO. The command "r" repeats
     * the previous command; all others are handled by CommandRegistry.
     *
     * @param inCommand - a command from the operator.
     */
    protected void processCommand(@NotNull String inCommand)
    {
        if (inCommand.isEmpty())
        {
            // A simple newline, nothing to do except, eventually, print another command prompt.
            return;
        }

        // "r" reruns _previousCommand. That is "" until some command has been recognised, and the
        // empty text then goes to the registry like any other input.
        if ("r".equals(inCommand))
        {
            saveAndProcessCommand(_previousCommand);
        }
        else
        {
            saveAndProcessCommand(inCommand);
        }
    }

    /**
     * The command is only posted as a priority action here; it runs later when priority actions
     * are handled. _previousCommand changes only when a handler was found, so unknown input never
     * replaces the text "r" repeats.
     */
    protected void saveAndProcessCommand(@NotNull String inCommand)
    {
        boolean badCommand = false;
        AbstractCommandAction handler = CommandRegistry.createCommandHandler(
            _io,
            inCommand,
            this,
            _bridgeRouter);
        if (handler != null)
        {
            postPriority(handler);
        }
        else
        {
            badCommand = true;
            processUnknownCommand(inCommand);
        }

        if (!badCommand)
        {
            _previousCommand = inCommand;
        }
    }

    private void processUnknownCommand(@NotNull String inCommand)
    {
        _io.sendLine(String.format("Unknown command '%s'. Type 'help' for a list of commands.", inCommand));
    }

    private String _previousCommand;
    private final BridgeRouterSession _bridgeRouter;
    private final CommandLineSocketIO _io;

    private static final Logger LOGGER = Logger.getLogger(CommandLineSession.class);
}
