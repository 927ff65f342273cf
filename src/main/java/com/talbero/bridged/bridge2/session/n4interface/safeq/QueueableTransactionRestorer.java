package com.talbero.bridged.bridge2.session.n4interface.safeq;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableRestorer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/************************************************************************************************
 * TransactionActions are stored on disk as individual messages. When they are restored, they are
 * recombined into larger transactions.
 *
 * Receiving one object at a time, we will assemble a number of transaction actions together until
 * we meet a limit. Upon hitting the limit we will send the TransactionAction into the cache
 * session. Any pending TransactionAction at the end gets forwarded when the restore
 * process is done.
 */
public class QueueableTransactionRestorer implements ISafeQueueableRestorer {
    public QueueableTransactionRestorer(@NotNull N4CacheSession inCacheSession) {
        _cacheSession = inCacheSession;
    }

    /**
     * Always returns true, including when the restored entry has no action, which is only logged.
     */
    @Override
    public boolean objectRestored(@NotNull ISafeQueueable inObject) {
        TransactionAction transaction = ((QueueableTransaction)inObject).getTransaction();
        if (transaction == null) {
            LOGGER.error("objectRestored: TransactionAction is unexpectedly null: " + inObject);
        }
        else {
            restoreNextTransaction(transaction);
        }

        return true;
    }

    /**
     * Appends each restored action's elements to the first pending action, so the pending one
     * grows until it is flushed.
     */
    private void restoreNextTransaction(@NotNull TransactionAction inTransaction) {
        if (_coalescedTransaction == null) {
            _coalescedTransaction = inTransaction;
        } else {
            _coalescedTransaction.addTransactionElements(inTransaction);
        }
        // With the limit at 250, entries of one element each reach a flush on the 250th; a single
        // large entry can exceed the limit and flush at once.
        flushCoalescedTransactionIfCoalesced();
    }

    @Override
    public void allObjectsRestored(@NotNull List<ISafeQueueable> inObjects) {
        // If we have an unprocessed set of Actions, let's get them in now.
        flushCoalescedTransaction();

        LOGGER.info("allObjectsRestored: The Safe Queue data from disk has all been read and put to the cache.");
    }

    /*******************************************************************************************
     * Only flush once we have 250 or more elements in the queue.
     *******************************************************************************************/
    private void flushCoalescedTransactionIfCoalesced() {
        flushCoalescedTransaction(false);
    }

    /*******************************************************************************************
     * Forcibly flush any elements in the pending queue.
     *******************************************************************************************/
    private void flushCoalescedTransaction() {
        flushCoalescedTransaction(true);
    }

    /*******************************************************************************************
     * Flush the pending set of transaction elements to the cache. If inAlwaysFlush is set,
     * the flush will occur even if there are fewer than TRANSACTION_COALESCE_SIZE_LIMIT
     * elements in it.
     * @param inAlwaysFlush
     *******************************************************************************************/
    private void flushCoalescedTransaction(boolean inAlwaysFlush) {
        if (_coalescedTransaction != null) {
            if (inAlwaysFlush || _coalescedTransaction.getNumElements() >= TRANSACTION_COALESCE_SIZE_LIMIT) {
                LOGGER.info("processCoalescedTransaction: Sending coalesced transaction to N4CacheSession: " + _coalescedTransaction.toString());

                // Sent to the cache session as priority actions.
                List<Action> singleActionList = new ArrayList<>();
                singleActionList.add(_coalescedTransaction);
                // The coalesced action goes in as a one-element priority list, ahead of ordinary
                // actions.
                _cacheSession.handlePriorityActions(singleActionList);

                // Cleared so the next restored action starts a new batch rather than appending to
                // one already sent.
                _coalescedTransaction = null;
            }
        }
    }


    private final N4CacheSession _cacheSession;
    private TransactionAction _coalescedTransaction;
    private static final Logger LOGGER = Logger.getLogger(QueueableTransactionRestorer.class);
    private static final int TRANSACTION_COALESCE_SIZE_LIMIT = 250;
}
