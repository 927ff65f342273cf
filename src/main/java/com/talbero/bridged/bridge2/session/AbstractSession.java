package com.talbero.bridged.bridge2.session;

import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.xpscache.util.IOUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for a session that serves two queues, normal and priority, each drained by its own single
 * thread, so actions within a queue run in posting order, while the two queues run concurrently
 * with each other.
 */
public abstract class AbstractSession {
    private static final Logger LOGGER = Logger.getLogger(AbstractSession.class);

    protected final String _sessionType;
    protected final String _sessionName;
    protected final AbstractSession _router;

    private final LinkedBlockingQueue<Action> _normalQueue;
    private final LinkedBlockingQueue<Action> _priorityQueue;
    private final ExecutorService _normalExecutor;
    private final ExecutorService _priorityExecutor;


    /**
     * Initializes the session.  This creates both normal and priority queues and starts their respective threads.
     *
     * @param inSessionName        name of the session to be serviced by this queue
     * @param inSessionType        type of the session
     * @param inRouter             the routing session which is to be used to contact external legs from this leg (or null)
     * @param inMaxActionGroupSize maximum number of queued actions handed to a handler in one call
     */
    public AbstractSession(@NotNull String inSessionName, @NotNull String inSessionType, @Nullable AbstractSession inRouter, int inMaxActionGroupSize) {
        _sessionName = inSessionName;
        _sessionType = inSessionType;
        _router = inRouter;

        _normalQueue = new LinkedBlockingQueue<Action>();
        _normalExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(inSessionName + "-Normal"));
        // The runner starts at once, so handleActions may run on a subclass before its constructor
        // finishes if actions are posted early.
        _normalExecutor.submit(new ExecutorRunner(inSessionName + "/NQ", _normalQueue, this, false, inMaxActionGroupSize));

        _priorityQueue = new LinkedBlockingQueue<Action>();
        _priorityExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory(inSessionName + "-High"));
        // A separate thread lets priority actions be handled while a long normal batch is still
        // running.
        _priorityExecutor.submit(new ExecutorRunner(inSessionName + "/PQ", _priorityQueue, this, true, inMaxActionGroupSize));
    }

    @Override
    @NotNull
    public String toString() {
        return _sessionName;
    }

    @NotNull
    public String getSessionType() {
        return _sessionType;
    }

    /**
     * Stops the event handler threads.
     */
    public void terminate() {
        safeShutdown(_normalExecutor);
        safeShutdown(_priorityExecutor);
    }

    /**
     * Used during shutdown to stop the event handler threads.
     *
     * @param inService service to be shut down
     */
    private void safeShutdown(@NotNull ExecutorService inService) {
        inService.shutdown();
        try {
            // Waits up to 5 seconds for the loop to stop, then interrupts it and waits up to 5
            // more before logging the failure.
            if (!inService.awaitTermination(5, TimeUnit.SECONDS)) {
                inService.shutdownNow();
                if (!inService.awaitTermination(5, TimeUnit.SECONDS))
                    LOGGER.error(String.format("Service >%s< did not terminate", inService));
            }
        } catch (InterruptedException ie) {
            // Restores the caller's interrupt flag after forcing the shutdown.
            inService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The travelogue event is recorded only on the first action of a batch.
     */
    void handleActions(@NotNull List<Action> inActions, boolean inIsPriority) {
        if(!inActions.isEmpty()) {
            inActions.get(0).getSafeTravelogue().recordEvent("AbstractSession.handleAction: " + (inIsPriority ? "(priority) " : "") + this);
        }

        if (inIsPriority)
            handlePriorityActions(inActions);
        else
            handleNormalActions(inActions);
    }

    /**
     * Handles a batch of actions taken from _normalQueue.  This method must reside in the subclass because each
     * subclass has its own set of action kinds it must be capable of handling.
     *
     * @param inActions actions to be handled
     */
    public abstract void handleNormalActions(@NotNull List<Action> inActions);

    /**
     * Handles a batch of actions taken from _priorityQueue.  This method must reside in the subclass because each
     * subclass has its own set of action kinds it must be capable of handling.
     *
     * @param inActions actions to be handled
     */
    public abstract void handlePriorityActions(@NotNull List<Action> inActions);

    @Nullable
    public Action formErrorMessageAction(@Nullable AbstractSession inSourceSession, @NotNull String inErrorText, @Nullable Exception inException) {
        // Default yields no error action; subclasses may override.
        return null;
    }

    /**
     * Posts an action to the normal event queue for later consumption by the normal event handling loop.
     *
     * @param inAction action to be posted
     */
    public void post(@NotNull final Action inAction) {
        LOGGER.trace("Posting to " + this + ": " + inAction);
        inAction.getSafeTravelogue().recordEvent("AbstractSession.post: to " + this + ": " + inAction);
        _normalQueue.add(inAction);
    }

    /**
     * Records a travelogue event for each action before adding them all to the normal queue.
     */
    public void post(@NotNull final Collection<Action> inActions) {
        LOGGER.trace("Posting to " + this + ": " + inActions);
        for(Action action : inActions)
            action.getSafeTravelogue().recordEvent("AbstractSession.postAll: to " + this + ": " + action);
        _normalQueue.addAll(inActions);
    }

    /**
     * Posts an action to the priority queue for later consumption by the priority handling loop.
     *
     * @param inAction action to be posted
     */
    public void postPriority(@NotNull final Action inAction) {
        LOGGER.trace("Posting priority to " + this + ": " + inAction);
        inAction.getSafeTravelogue().recordEvent("AbstractSession.postPriority: to " + this + ": " + inAction);
        _priorityQueue.add(inAction);
    }

    public int getNormalQueueSize() {
        return _normalQueue.size();
    }

    public int getPriorityQueueSize() {
        return _priorityQueue.size();
    }

    /**
     * Sum of both queues at roughly the same moment, not an atomic snapshot.
     */
    public int getTotalQueueSize() {
        return getNormalQueueSize() + getPriorityQueueSize();
    }

    /**
     * Event loop for one queue: blocks for one action, then drains up to the group size minus one
     * more into the same batch.
     */
    private static class ExecutorRunner implements Runnable {
        private static final Logger INNER_LOGGER = Logger.getLogger(ExecutorRunner.class);

        private final String _name;
        private final LinkedBlockingQueue<Action> _q;
        private final AbstractSession _session;
        private final boolean _isPriority;
        private final int _maxActionGroupSize;

        ExecutorRunner(@NotNull String inName, @NotNull LinkedBlockingQueue<Action> inActionQueue,
                       @NotNull AbstractSession inSession, boolean inIsPriority, int inMaxActionGroupSize) {
            _name = inName;
            _q = inActionQueue;
            _session = inSession;
            _isPriority = inIsPriority;
            _maxActionGroupSize = inMaxActionGroupSize;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                List<Action> actions = new ArrayList<Action>();

                try {
                    Action action = _q.take();
                    actions.add(action);
                    // With a group size of 1 or less each batch holds exactly one action; with 10
                    // a batch holds at most 10.
                    if(_maxActionGroupSize > 1)
                        _q.drainTo(actions, _maxActionGroupSize - 1);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    // Setting the flag again and continuing makes the while condition end the
                    // loop.
                    continue;
                }

                try {
                    _session.handleActions(actions, _isPriority);
                } catch (Exception t) {
                    INNER_LOGGER.error(IOUtil.fmt(_name, "Exception thrown by session handleAction()."), t);
                }
            }
            cleanUp();
        }

        private void cleanUp() {
            INNER_LOGGER.debug(IOUtil.fmt(_name, String.format("Event loop thread interrupted; event queue has %d elements.", _q.size())));
            // Actions still queued at shutdown are discarded without being handled.
            _q.clear();
        }
    }
}
