package com.talbero.bridged.bridge2.session.n4interface.safeq;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridge2.session.n4interface.actionprocessors.N4MuleTransactionProcessor;
import com.talbero.bridged.bridge2.session.n4interface.actionprocessors.N4TransactionProcessor;
import com.talbero.bridged.safeq.api.ISafeQueue;
import com.talbero.bridged.safeq.api.ISafeQueueInspector;
import com.talbero.bridged.safeq.api.ISafeQueueableFactory;
import com.talbero.bridged.safeq.api.ISafeQueueableRestorer;
import com.talbero.bridged.safeq.diskbasedqueue.DiskBasedQueue;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.util.time.CodeTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/************************************************************************************************
 * The SafeTransactionQueue is a facade class to the SafeQueue from Bridge. This provides a clean
 * way to initialize, post, acknowledge, and restore a safe queue for N4Bridge itself.
 */
public class SafeTransactionQueue {

    /**
     * Restore runs inside the constructor, so restored actions reach the cache session before the
     * constructor returns.
     */
    public SafeTransactionQueue(@NotNull Config inConfig, @NotNull N4CacheSession inCacheSession) throws IOException {
        _cacheSession = inCacheSession;

        final AppSettings bridgeSettings = inConfig.getAppSettings().getComponent("bridge");
        final AppSettings extendSettings = bridgeSettings.getComponent("extend");
        final boolean extendEnabled = extendSettings.getSetting("ENABLED").booleanValue(false);
        final AppSettings safeqSettings = bridgeSettings.getComponent("safeq");
        // The safe queue defaults to the Extend setting, so it is on only when Extend is on,
        // unless ENABLED is set explicitly.
        _enabled = safeqSettings.getSetting("ENABLED").booleanValue(extendEnabled);

        if (!_enabled) {
            _logger.info("Safe Queue will not be used because we are running in a non-Extend configuration or the feature is disabled.");
            // When disabled, _safeQueue stays null; every public method checks _enabled first for
            // that reason.
            return;
        }

        String safeQueueDataDirPath = safeqSettings.getSetting("QUEUE_DATA_PATH").asString(DEFAULT_SAFE_QUEUE_PATH);
        File queueDataDir = new File(safeQueueDataDirPath);

        ISafeQueueableFactory factory = new QueueableTransactionFactory();

        // A relative default path resolves against the process working directory.
        _safeQueue = new DiskBasedQueue(queueDataDir, factory);

        ISafeQueueableRestorer restorer = new QueueableTransactionRestorer(inCacheSession);

        _safeQueue.initialize(restorer);
        // The restorer has handed every restored transaction to the cache session, which processed
        // them before the session could reach this queue: acknowledge them all here.
        _safeQueue.acknowledge(_safeQueue.getNextSequenceNumber() - 1);
    }

    public void shutdown() {
        if (!_enabled) {
            return;
        }

        synchronized (_safeQueueLock) {
            _safeQueue.close();
        }
    }

    /*****************************************************************************************
     * Post the indicated TransactionAction into our Safe Queue. If posting fails, the bridge
     * is shut down.
     * @param inTransactionAction
     * @return - True if successful, false if couldn't post.
     *****************************************************************************************/
    public boolean postTransaction(@NotNull TransactionAction inTransactionAction) {
        // Reports success when disabled, so callers behave the same with or without the queue.
        if (!_enabled) {
            return true;
        }

        boolean failed = false;
        IOException reason = null;

        CodeTimer t = new CodeTimer(_logger, Level.DEBUG, 250, true);
        synchronized(_safeQueueLock) {
            t.reportInterval("Delay: postTransaction: Waited for _safeQueueLock", true);

            QueueableTransaction queueable = new QueueableTransaction(inTransactionAction);

            try {
                // Added to the memory list before the disk post; if the post throws, the entry
                // stays in memory and the bridge is shut down.
                _inMemoryQueue.add(inTransactionAction);
                _safeQueue.post(queueable);
                t.reportInterval("Delay: postTransaction: Waited for _safeQueue.post() to complete");
            }
            catch (IOException ex) {
                failed = true;
                reason = ex;
            }
        }

        // Timing is reported outside the lock so logging does not lengthen the time the lock is
        // held.
        t.reportTotalInterval("Delay: postTransaction: Held _safeQueueLock");

        if (failed) {
            _logger.fatal("Unable to safely queue operation. It is not safe to continue. Shutting down bridge. Details follow:");
            _logger.fatal(" Operation we could not queue: " + inTransactionAction.toString());
            _logger.fatal(" Exception we caught: " + reason);

            // Shutdown is requested after the lock is released, so other threads waiting on it are
            // not blocked by shutdown.
            Bridge2.shutdownWithResultCode(BAD_SHUTDOWN_RESULT_CODE);
        }

        return !failed;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    /*****************************************************************************************
     * Returns the number of transactions currently held in the in-memory queue.
     * @return
     *****************************************************************************************/
    public int getQueueSize() {
        synchronized(_safeQueueLock) {
            return _inMemoryQueue.size();
        }
    }

    /**
     * Removes entries in order up to and including the given sequence number; e.g. with 3, 4, 5
     * queued and 4 acknowledged, 3 and 4 are removed and 5 stays.
     */
    public void acknowledgeTransaction(TransactionAction inTransactionAction) {
        if (!_enabled) {
            return;
        }

        synchronized(_safeQueueLock) {
            long ackSequenceNumber = inTransactionAction.getSafeQueueSequenceNumber();

            // All entries up to and including the acknowledged one are removed.
            while (!_inMemoryQueue.isEmpty()) {
                TransactionAction nextInQueue = _inMemoryQueue.get(0);
                // An entry above the acknowledged number at the head means the acknowledged one is
                // not in memory; nothing more is removed, but the disk acknowledge still runs.
                if (nextInQueue.getSafeQueueSequenceNumber() > ackSequenceNumber) {
                    _logger.error("acknowledgeTransaction: Encountered higher sequence number than " + ackSequenceNumber
                            + " requested: " + nextInQueue);
                    break;
                }
                _inMemoryQueue.remove(0);

                // Stops right after removing the acknowledged entry, so later entries are kept.
                if (nextInQueue.getSafeQueueSequenceNumber() >= ackSequenceNumber) {
                    break;
                }
            }

            // The disk queue is acknowledged inside the same lock so memory and disk drop the same
            // entries together.
            _safeQueue.acknowledge(ackSequenceNumber);
        }
    }

    /*****************************************************************************************
     * Provides the ability to flush the contents of the Safe Queue into N4.
     *
     * Each queued transaction is sent into the Mule Processor and
     * processDirectlyWithEchoOption() is called with the echo option enabled.
     *****************************************************************************************/
    public void flushEchoAcknowledgeAll() {
        if (!_enabled) {
            return;
        }

        synchronized(_safeQueueLock) {
            // This loop never removes entries itself; it ends only if processing leads to
            // acknowledgeTransaction emptying the list on this thread, since the lock is held
            // throughout.
            while (!_inMemoryQueue.isEmpty()) {
                TransactionAction transaction = _inMemoryQueue.get(0);
                _logger.debug("flushEchoAcknowledgeAll: transaction sequence number " + transaction.getSafeQueueSequenceNumber() + ": " + transaction);

                // A new processor for each transaction, so each is sent into N4 on its own with
                // echo enabled.
                N4TransactionProcessor processor = new N4MuleTransactionProcessor(_cacheSession);
                processor.addAction(transaction);
                processor.processDirectlyWithEchoOption(true);
            }
        }
    }

    /*****************************************************************************************
     * Allows the almost raw data detail from the SafeQueue to be dumped to the diagnostic
     * engine to be inspected.
     * @param inInspector - The place to log all the stuff we want to see.
     * @param inExamineMemory - Should the data in memory be examined?
     * @param inExamineDisk - Should the data on disk be examined?
     * @param inShowDetails - Should we show all the details?
     *****************************************************************************************/
    public void inspect(@NotNull ISafeQueueInspector inInspector, boolean inExamineMemory, boolean inExamineDisk, boolean inShowDetails) {
        if (!_enabled) {
            inInspector.printLine(0, "***** SAFEQ IS NOT ENABLED");
            return;
        }

        // Held so posts and acknowledgements cannot change the queue while it is being dumped.
        synchronized(_safeQueueLock) {
            if (inExamineMemory) {
                inInspector.printLine(0, "----- SAFEQ IN-MEMORY DATA BEGIN");
                _safeQueue.examineInMemoryData(inInspector, inShowDetails);
                inInspector.printLine(0, "----- SAFEQ IN-MEMORY DATA END");
            }

            if (inExamineDisk) {
                inInspector.printLine(0, "----- SAFEQ ON-DISK DATA BEGIN");
                _safeQueue.examineStoredData(inInspector, inShowDetails);
                inInspector.printLine(0, "----- SAFEQ ON-DISK DATA END");
            }
        }
    }

    /**
     * Guards both _safeQueue and _inMemoryQueue; every access to either goes through it.
     */
    private final Object _safeQueueLock = new Object();
    private ISafeQueue _safeQueue;
    /**
     * Holds posted but unacknowledged actions in the order they were posted, which
     * acknowledgeTransaction relies on.
     */
    private ArrayList<TransactionAction> _inMemoryQueue = new ArrayList<>();
    private final N4CacheSession _cacheSession;
    private final boolean _enabled;
    /**
     * Exit code used when a post fails.
     */
    private static final int BAD_SHUTDOWN_RESULT_CODE = -1;
    private static final String DEFAULT_SAFE_QUEUE_PATH = "./bridge2_safeq_data";
    private final Logger _logger = Logger.getLogger(SafeTransactionQueue.class);
}
