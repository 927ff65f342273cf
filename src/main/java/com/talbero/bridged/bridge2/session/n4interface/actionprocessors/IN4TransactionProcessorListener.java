package com.talbero.bridged.bridge2.session.n4interface.actionprocessors;

import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalTransaction;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the cache and journal events produced by N4TransactionProcessor; all arguments are
 * non-null.
 */
public interface IN4TransactionProcessorListener {

    /**
     * This will be called by the owning N4TransactionProcessor, in its
     * own sequence, after the cache has been written into.
     * @param inJournalTransaction not null
     */
    void dispatchJournalTransactionToN4(@NotNull JournalTransaction inJournalTransaction);

    /**
     * This will be called by the TransactionProcessor immediately after
     * the cache has been written into.
     * @param inPutAllMap not null
     */
    void onPutAllXpsObjectMapIntoCache(@NotNull Map<String, XpsObject> inPutAllMap);

    /**
     * This will be called by the TransactionProcessor immediately after
     * the cache has been written into, in the same sequence as the
     * received remove.
     * @param inMeta not null
     */
    void onRemoveXpsObjectFromCache(@NotNull XpsObjectMetadata inMeta);

    /**
     * This will be called by the TransactionProcessor immediately after
     * the cache has been written into, in the same sequence as the
     * received put.
     * @param inXpsObject not null
     */
    void onPutXpsObjectIntoCache(@NotNull XpsObject inXpsObject);
}
