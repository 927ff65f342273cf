/*
 * Runs one bridge protocol connection. Inbound messages reach handleInboundMessage and are posted
 * to the router as actions. Actions routed to this session become processors, which write back
 * through sendMessage. Until a READY message (ID 6) arrives the session is initializing: normal
 * actions and node status updates wait in _queuedActions and are released together on READY, while
 * other priority actions run at once. The lock on _queuedActions serializes queueing, processing
 * and flushing, and a one-shot latch lets a thread wait until the router has adopted the session.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors.BridgeProtocolMessageProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors.BridgeProtocolNodeStatusUpdateProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors.BridgeProtocolTransactionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.IMessageIdMapper;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.constants.BridgeProtocolMessageId;
import com.talbero.xpscache.util.IOUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates a socket connection to an external server process using Bridge Protocol messaging.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class BridgeProtocolSession extends AbstractSession implements IMessageIdMapper
{
    /**
     * Creates a new BridgeProtocolSession.
     *
     * @param inConnectionSocket - the new socket for the connection.
     * @param inRouter           - the router session for delivering inbound actions.
     * @throws IOException when the socket's output stream cannot be retrieved.
     */
    public BridgeProtocolSession(@NotNull Socket inConnectionSocket,
                                 @NotNull BridgeRouterSession inRouter) throws IOException
    {
        // Each action group holds a single action. The name carries the remote connection so log
        // lines can be told apart.
        super("XPS:" + IOUtil.getConnectionName(inConnectionSocket) + "-SESSION", "XPS", inRouter, 1);
        _bridgeRouter = inRouter;
        // Only flushQueuedActions, on READY, ends the initializing state.
        _initializing = true;
        _queuedActions = new ArrayList<>();
        _reader = new BridgeProtocolSocketReader(this, inConnectionSocket);
        _outputStream = new DataOutputStream(inConnectionSocket.getOutputStream());
        _isWriter = false;

        // The reader is started last, after every field it could reach through this session has
        // been assigned.
        _executor = Executors.newSingleThreadExecutor();
        _executor.execute(_reader);
    }

    /**
     * This method provides an outlet to terminate the threads and other session resources when a client disconnects.
     */
    @Override
    public void terminate()
    {
        _logger.info(BridgeUtil.fmt(this, "Terminating."));
        // Base-class teardown runs first, and the reader stop, executor shutdown and stream close
        // follow it.
        super.terminate();

        // When flagged, this will stop the reader from waiting on the socket.
        _reader.terminate();

        // Shutdown the single thread used by the reader.
        _executor.shutdown();

        IOUtil.safeClose(_outputStream, "BridgeProtocolSession.terminate");
    }

    /**
     * Returns the string value for an Bridge Protocol Message ID. Required for satisfying the IMessageIdMapper
     * interface for connection management purposes.
     *
     * @param inMessageId integer message ID
     * @return string version of message ID
     */
    @NotNull
    public String messageIdToString(int inMessageId)
    {
        return BridgeProtocolMessageId.toString(inMessageId);
    }

    @Override
    public void handleNormalActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handleNormalActions: " + inActions));
        // Processing happens while the queue lock is held, so a READY flush on another thread
        // waits until this batch is finished.
        synchronized (_queuedActions)
        {
            // During initialization every normal action is held back, in arrival order, until
            // READY.
            if (_initializing)
            {
                _logger.info(BridgeUtil.fmt(this, "handleNormalActions: Queueing actions: " + inActions));
                _queuedActions.addAll(inActions);
            }
            else
            {
                processActions(inActions);
            }
        }
    }

    @Override
    public void handlePriorityActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handlePriorityActions: " + inActions));
        synchronized (_queuedActions)
        {
            if (_initializing)
            {
                List<Action> actionsToProcessDuringInit = new ArrayList<>();
                for (Action action : inActions)
                {
                    // Only node status updates are deferred during initialization; every other
                    // priority action is processed now. Example: a batch [NODE_STATUS_UPDATE,
                    // TRANSACTION] queues the first and processes the second immediately.
                    if (action.getKind().equals(ActionKind.NODE_STATUS_UPDATE))
                    {
                        _logger.trace(BridgeUtil.fmt(this, "handlePriorityActions: Queueing actions: " + inActions));
                        _queuedActions.add(action);
                    }
                    else
                    {
                        actionsToProcessDuringInit.add(action);
                    }
                }
                // The list is empty when every action was queued, and then nothing is processed.
                processActions(actionsToProcessDuringInit);
            }
            else
            {
                processActions(inActions);
            }
        }
    }

    @Override
    @Nullable
    public Action formErrorMessageAction(@Nullable AbstractSession inSourceSession,
                                         @NotNull String inErrorText,
                                         @Nullable Exception inException)
    {
        // Example: "Bad request" with an exception gives "Bad request " followed by the
        // exception's toString.
        StringBuilder fullErrorText = new StringBuilder(inErrorText);
        if (inException != null)
        {
            fullErrorText.append(" ");
            fullErrorText.append(inException);
        }

        // The text goes into a new message with ID 11, wrapped as an action whose source is the
        // given session.
        BridgeProtocolMessage errorMessage = BridgeProtocolMessage
                .newWithMessageId(11);
        try
        {
            errorMessage.writeString32(fullErrorText.toString());
            return new BridgeProtocolMessageAction(inSourceSession, errorMessage);
        }
        catch (IOException inE)
        {
            _logger.error(BridgeUtil
                                  .fmt(this, "Exception while forming error response message for: " + fullErrorText),
                          inE);
        }

        // Null is returned only when writing the text into the message fails, so callers must
        // handle it.
        return null;
    }

    public void handleInboundMessage(@NotNull BridgeProtocolMessage inMessage)
    {
        // Message ID 10 is the client's DISCONNECT notification.
        if (inMessage.getMessageID() == 10)
        {
            // DISCONNECT is only logged. It is not posted to the router and does not end the
            // session here.
            _logger.info(BridgeUtil.fmt(this, "Received DISCONNECT notification from client."));
            return;
        }
        // Message ID 6 is READY; queued actions are released on its receipt.
        if(inMessage.getMessageID() == 6)
        {
            // The queue is flushed before the READY message itself becomes an action, so the held
            // actions are handed on first.
            flushQueuedActions();
        }
        Action action = new BridgeProtocolMessageAction(this, inMessage);

        // Queueable messages take the router's normal path, and all others take its priority path.
        if (inMessage.isQueueable())
        {
            _router.post(action);
        }
        else
        {
            _router.postPriority(action);
        }
    }

    public void handleReaderEnded()
    {
        // The session asks the router to tear it down rather than terminating itself.
        _bridgeRouter.terminateBridgeProtocolSession(this);
    }

    /**
     * Tests if the session is the writer.
     *
     * @return true if this session is the writer.
     */
    public boolean isWriter()
    {
        return _isWriter;
    }

    /**
     * Session becomes the writer.
     */
    public void setIsWriter()
    {
        _isWriter = true;
    }

    /**
     * Called by the router once it has adopted this session, to release any thread waiting in
     * awaitSessionAdopted.
     */
    public void sessionAdopted()
    {
        LogUtils.forceLogAtInfo(_logger, BridgeUtil.fmt(this, "Session adopted."));
        // The latch starts at 1, so the first call releases every waiter and later calls have no
        // effect.
        _sessionAdopted.countDown();
    }

    /**
     * Wait for session adopted for a timeout of 10 seconds and log a message on result.
     */
    public void awaitSessionAdopted()
    {
        LogUtils.forceLogAtInfo(_logger, BridgeUtil.fmt(this, "Waiting for session adopted."));
        boolean awaited = false;
        try
        {
            // Returns true at once if sessionAdopted has already run; otherwise blocks for up to
            // 10 seconds.
            awaited = _sessionAdopted.await(AWAIT_ADOPT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        }
        catch (InterruptedException inE)
        {
            _logger.error(BridgeUtil.fmt(this, "Thread interrupted while waiting for session adopted."));
            // An interrupt ends the wait early and keeps the interrupt status. The failure branch
            // below then also logs.
            Thread.currentThread().interrupt();
        }
        // Neither a timeout nor an interrupt reaches the caller; the outcome shows only in the
        // log.
        if (awaited)
        {
            LogUtils.forceLogAtInfo(_logger, BridgeUtil.fmt(this, "Successfully awaited session adopted."));
        }
        else
        {
            _logger.error(BridgeUtil.fmt(this, "Giving up after awaiting session adoption for " +
                                                       AWAIT_ADOPT_TIMEOUT_IN_SECONDS + " seconds."));
        }
    }

    private void flushQueuedActions()
    {
        synchronized (_queuedActions)
        {
            if (!_queuedActions.isEmpty())
            {
                _logger.info(BridgeUtil.fmt(this,
                                            "Flushing " + _queuedActions.size() +
                                                    " queued actions to XPS upon READY receipt."));
                // The queued actions go to post before the list is cleared and initialization
                // ends. All of this happens under the queue lock, so no handler can queue or
                // process at the same time.
                post(_queuedActions);
                _queuedActions.clear();
                _logger.info(BridgeUtil.fmt(this,
                                            "Cleared queued actions. Queue size should be zero: " + _queuedActions.size()));
            }
            // This is set even when nothing was queued, so any READY ends initialization, and a
            // later READY finds an empty queue.
            _initializing = false;
        }
    }

    private void processActions(@NotNull List<Action> inActions)
    {
        for (Action action : inActions)
        {
            processOneAction(action);
        }
    }

    private void processOneAction(@NotNull Action inAction)
    {
        // Actions of kinds that have no processor yield null and are skipped without a log entry.
        ActionProcessor processor = processorFactory(inAction);

        if (processor != null)
        {
            processor.process();
        }
    }

    public void sendMessage(@NotNull BridgeProtocolMessage inMessage)
    {
        try
        {
            // Locking the stream keeps messages sent from different threads from interleaving on
            // the socket.
            synchronized (_outputStream)
            {
                Level levelForMessage = getLogLevelForMessage(inMessage.getMessageID());
                if (_logger.isEnabledFor(levelForMessage))
                {
                    _logger.log(levelForMessage, BridgeUtil.fmt(this, "sendMessage: " + inMessage));
                }
                inMessage.send(_outputStream, this);
            }
        }
        catch (IOException inE)
        {
            _logger.error(BridgeUtil
                                  .fmt(this, "Unexpected exception while sending " +
                                          BridgeProtocolMessageId.toString(inMessage.getMessageID()) +
                                          " message to XPS. Shutting down session. Exception: "), inE);

            // An I/O failure ends the session through the router. Any other exception below is
            // only logged, and the session stays up.
            _bridgeRouter.terminateBridgeProtocolSession(this);
        }
        catch (Exception inE)
        {
            _logger.error(BridgeUtil.fmt(this, "sendMessage: Caught exception."), inE);
        }
    }

    // This is ok because it's a translation from bridge protocol message id constants to log4j levels.
    @SuppressWarnings("fallthrough")
    private static Level getLogLevelForMessage(int inBridgeProtocolMessageId)
    {
        // Example: ID 6 falls into the shared cases and is logged at DEBUG; an ID not listed, such
        // as 5, stays at TRACE.
        Level result = Level.TRACE;
        switch (inBridgeProtocolMessageId)
        {
            // Intentional non-breaking switch fall-through. Consolidating case
            // fall-through for the Bridge Protocol message IDs that indicate
            // major events.
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
                result = Level.DEBUG;

            default:
                // Do nothing.
                break;
        }

        return result;
    }

    @Nullable
    private ActionProcessor processorFactory(@NotNull Action inAction)
    {
        switch (inAction.getKind())
        {
            case NODE_STATUS_UPDATE:
                return new BridgeProtocolNodeStatusUpdateProcessor((NodeStatusUpdateAction) inAction, this);

            case TRANSACTION:
                return new BridgeProtocolTransactionProcessor((TransactionAction) inAction, this);

            case BRIDGE_PROTOCOL_MESSAGE:
                return new BridgeProtocolMessageProcessor((BridgeProtocolMessageAction) inAction, this);

            default:
                break;
        }

        return null;
    }

    @NotNull
    private final CountDownLatch _sessionAdopted = new CountDownLatch(1);
    /**
     * Volatile, and written only while the queue lock is held.
     */
    private volatile boolean _initializing;
    private final List<Action> _queuedActions;
    private final BridgeProtocolSocketReader _reader;
    private final DataOutputStream _outputStream;
    /**
     * Set only by setIsWriter and never cleared.
     */
    private boolean _isWriter;
    private final ExecutorService _executor;
    private final BridgeRouterSession _bridgeRouter;

    private final Logger _logger = Logger.getLogger(BridgeProtocolSession.class);
    /**
     * Package-visible so that tests can compare elapsed time against it.
     */
    static final int AWAIT_ADOPT_TIMEOUT_IN_SECONDS = 10;
}
