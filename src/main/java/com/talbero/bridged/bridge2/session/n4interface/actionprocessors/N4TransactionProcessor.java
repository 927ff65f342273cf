/*
 * Batches TransactionActions queued with addAction and applies them together. The puts from every
 * action are gathered into one ordered map for the session's hydrated model, and the journal
 * operations into one JournalTransaction that the listener dispatches to N4. After dispatch the
 * last queued action is acknowledged and performance is recorded. If asked, echoable elements are
 * then echoed to clients. A Travelogue merges the events of all actions and traces each step. A
 * per-element path also exists, which writes the session cache and builds the journal one element
 * at a time.
 */
package com.talbero.bridged.bridge2.session.n4interface.actionprocessors;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helper class for processing transaction actions. It handles all the logic of
 * sifting thru and distributing the TransactionElements from all the TransactionActions.
 */

public class N4TransactionProcessor {
    public N4TransactionProcessor(
            @NotNull N4CacheSession inSession,
            @NotNull IN4TransactionProcessorListener inN4TransactionProcessorListener) {
        _session = inSession;
        _n4TransactionProcessorListener = inN4TransactionProcessorListener;
    }

    /**
     * Actions are kept in insertion order. The first and last set the logged sequence range, and
     * the last one is acknowledged.
     */
    public void addAction(@NotNull TransactionAction inAction) {
        _transactionActions.add(inAction);
    }

    public void process() {
        processDirectlyWithEchoOption(false);
    }

    public void processDirectlyWithEchoOption(boolean inEchoToClients) {
        // An empty batch returns before anything is logged, dispatched or acknowledged; the later
        // get(size - 1) calls depend on this.
        if (_transactionActions.isEmpty()) {
            return;
        }
        logProcessingSequenceRange();
        processFastWay(inEchoToClients);
    }

    private void logProcessingSequenceRange() {
        // E.g. actions #7, #8 and #9 log "process: #7-#9", while a single action #7 logs "process:
        // #7".
        long firstSequenceNumber = _transactionActions.get(0).getSafeQueueSequenceNumber();
        long lastSequenceNumber = _transactionActions.get(_transactionActions.size() - 1).getSafeQueueSequenceNumber();
        if (LOGGER.isDebugEnabled()) {
            if (firstSequenceNumber == lastSequenceNumber) {
                LOGGER.debug(BridgeUtil.fmt(_session, "process: #" + lastSequenceNumber));
            } else {
                LOGGER.debug(BridgeUtil.fmt(_session, "process: #" + firstSequenceNumber + "-#" + lastSequenceNumber));
            }
        }
    }

    private void processFastWay(boolean inEchoToClients) {
        long startTime = System.currentTimeMillis();
        Travelogue travelogue = new Travelogue();
        // Acknowledgement is taken from the last queued action only, and is sent after the cache
        // update and dispatch.
        TransactionAction ackAction = _transactionActions.get(_transactionActions.size() - 1);
        for (TransactionAction action : _transactionActions) {
            action.getSafeTravelogue().copyEventsTo(travelogue);
        }
        travelogue.recordEvent(TRAVELOGUE_LABEL + "building put operation data from " + pluralize(" action", _transactionActions.size()) + ".");
        // Starts empty. Each action's buildCacheOperationData appends journal objects to it and
        // fills putAllMap, consulting the session's cache contents.
        JournalTransaction journalTransaction = new JournalTransaction(0, new JournalObject[0]);
        // LinkedHashMap keeps the order in which actions add entries; a later put for the same key
        // replaces the value but keeps the original position.
        Map<String, XpsObject> putAllMap = new LinkedHashMap<>();
        int totalNumElements = 0;
        for (TransactionAction action : _transactionActions) {
            totalNumElements += action.getNumElements();
            action.buildCacheOperationData(journalTransaction, putAllMap, _session.getCacheContentsInfo());
        }
        // The internal model is updated before the journal is dispatched, and the acknowledgement
        // follows both.
        putAllMapToInternalCache(travelogue, putAllMap);
        dispatchJournalTransactionToN4(travelogue, journalTransaction);
        travelogue.recordEvent(TRAVELOGUE_LABEL + "acknowledging #" + ackAction.getSafeQueueSequenceNumber() + ".");
        _session.acknowledgeTransaction(ackAction);
        long endTime = System.currentTimeMillis();
        // The duration covers building, the cache update, dispatch and acknowledgement, but not
        // the echo step that follows.
        double totalDurationMs = endTime - startTime;
        _session.recordTransactionPerformance(totalDurationMs, totalNumElements);
        if (inEchoToClients) {
            travelogue.recordEvent(TRAVELOGUE_LABEL + "echoing to clients.");
            // The echo walks every element of every action, after acknowledgement;
            // isElementEchoable filters out bento elements and journal-only puts.
            for (TransactionAction action : _transactionActions) {
                for (TransactionElement element : action.getElements()) {
                    if (isElementEchoable(element)) {
                        _session.handleEchoTransactionElement(element);
                    }
                }
            }
        }
        travelogue.recordEvent(TRAVELOGUE_LABEL + "complete.");
        travelogue.log("N4TransactionProcessor.process", LOGGER, Level.DEBUG);
    }

    /**
     * Given a string item and a count, will return the singular or plural.
     *
     * @param inName This is the short name (not pluralized)
     * @return Given
     * 0, "Dog" it will return '0Dogs'
     * 1, "Dog" it will return '1Dog'
     * 2, "Dog" it will return '2Dogs'
     */
    @NotNull
    static String pluralize(@NotNull String inName, int inCount) {
        // The name is appended directly after the count, so callers pass a leading space:
        // pluralize(" action", 2) gives "2 actions" and a count of 1 gives "1 action"; zero and
        // negatives take the plural.
        if (inCount == 1) {
            return inCount + inName;
        }
        return inCount + inName + "s";
    }

    /**
     * Applies one action's elements one at a time against the session cache and a fresh journal,
     * then dispatches. Unlike processFastWay, it logs to the action's own Travelogue and records
     * elements.size() as the element count.
     */
    private void processOneAction(@NotNull TransactionAction inAction, boolean inEchoToClients) {
        Collection<TransactionElement> elements = inAction.getElements();
        JournalTransaction journalTransaction = new JournalTransaction(0, new JournalObject[0]);
        long startTime = System.currentTimeMillis();
        Travelogue travelogue = inAction.getSafeTravelogue();
        travelogue.recordEvent(TRAVELOGUE_LABEL + "processing elements.");
        processTransactionElementsWithEchoOption(elements, journalTransaction, inEchoToClients);
        dispatchJournalTransactionToN4(travelogue, journalTransaction);
        travelogue.recordEvent(TRAVELOGUE_LABEL + "acknowledging.");
        travelogue.recordEvent(TRAVELOGUE_LABEL + "complete.");
        travelogue.log("N4TransactionProcessor.processOneAction", LOGGER, Level.DEBUG);
        long endTime = System.currentTimeMillis();
        double totalDurationMs = endTime - startTime;
        _session.recordTransactionPerformance(totalDurationMs, elements.size());
    }

    private void processTransactionElementsWithEchoOption(@NotNull Collection<TransactionElement> inElements, @NotNull JournalTransaction  inJournalTransactionToBuild, boolean inEchoToClients) {
        for (TransactionElement transactionElement : inElements) {
            processTransactionElement(transactionElement, inJournalTransactionToBuild, inEchoToClients);
        }
    }


    private void processTransactionElement(@NotNull TransactionElement inElement, @NotNull JournalTransaction inJournalTransactionToBuild
            , boolean inEchoToClients) {
        String elementLoggerString = getTransactionElementLoggerString(inElement);
        LOGGER.debug(BridgeUtil.fmt(_session, "processElement: " + elementLoggerString));
        // There are three kinds of element: bento data goes only to the journal, puts are routed
        // by table id, and anything else is treated as a remove.
        if (inElement.isBento()) {
            LOGGER.debug(BridgeUtil.fmt(_session, "UPDATE.PUT (bento JOURNAL-only) " + elementLoggerString));
            // A bento that fails to serialize is logged and left out of the journal, and the
            // remaining elements are still processed.
            try {
                inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalBentoObject(inElement.getBentoData()));
            } catch (IOException e) {
                LOGGER.error(BridgeUtil.fmt(_session, "UPDATE.PUT (bento JOURNAL-only) exception serializing bento: " + elementLoggerString), e);
            }
        }
        else if (inElement.isPutElement()) {
            XpsObject xpsObject = inElement.getPutXpsObject();
            // The originator is rewritten through getBridgePrependedOriginator before any cache or
            // journal write, so both destinations see the same originator.
            xpsObject.setOriginator(TransactionAction.getBridgePrependedOriginator(xpsObject.getOriginator()));
            int tableId = inElement.meta().getTableId();
            // Journal-only tables are checked first. A table id that matches neither test is
            // written to both the internal cache and the journal.
            if (TransactionAction.isTableIdJournalCacheOnly(tableId)) {
                LOGGER.debug(BridgeUtil.fmt(_session, "UPDATE.PUT (JOURNAL-only) " + elementLoggerString));
                inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalPutOperation(xpsObject));
            }
            else if (TransactionAction.isTableIdObjectsCacheOnly(tableId)) {
                LOGGER.debug(BridgeUtil.fmt(_session, "UPDATE.PUT (OBJECTS-only) " + elementLoggerString));
                putToInternalCache(xpsObject);
            }
            else {
                inElement.meta().getCacheMapKey();
                putToInternalCache(xpsObject);
                inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalPutOperation(xpsObject));
            }
        }
        else {
            // Any element that is neither bento nor put is a remove. It takes the bridge
            // originator, is removed from the internal cache and is then journaled as a remove.
            XpsObjectMetadata meta = inElement.meta();
            meta.setOriginator(TransactionAction.getBridgePrependedOriginator(meta.getOriginator()));
            LOGGER.debug(BridgeUtil.fmt(_session, "UPDATE.REMOVE " + elementLoggerString));
            removeFromInternalCache(meta);
            inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalRemoveOperation(meta));
        }
        // Echo happens per element, right after that element is applied, so clients can see early
        // elements before the journal is dispatched.
        if (inEchoToClients) {
            if (isElementEchoable(inElement)) {
                _session.handleEchoTransactionElement(inElement);
            }
        }
    }

    /**
     * The session is updated first and the listener is told afterwards, matching the listener's
     * contract of being called after the cache write.
     */
    private void removeFromInternalCache(XpsObjectMetadata inMeta) {
        _session.handleTransactionElementWasRemoved(inMeta);
        _n4TransactionProcessorListener.onRemoveXpsObjectFromCache(inMeta);
    }

    private void putToInternalCache(XpsObject inXpsObject) {
        _session.handleTransactionElementWasPut(inXpsObject);
        _n4TransactionProcessorListener.onPutXpsObjectIntoCache(inXpsObject);
    }


    private void putAllMapToInternalCache(Travelogue inTravelogue, Map<String, XpsObject> inPutAllMap) {
        inTravelogue.recordEvent(TRAVELOGUE_LABEL + "updating hydrated model.");
        _session.handleTransactionsElementsWereProcessed(inPutAllMap);
        _n4TransactionProcessorListener.onPutAllXpsObjectMapIntoCache(inPutAllMap);
    }


    /**
     * The journal is dispatched even when it is empty; e.g. an action holding only objects-only
     * puts records "putting journal transaction with 0 elements.".
     */
    private void dispatchJournalTransactionToN4(Travelogue inTravelogue, JournalTransaction inJournalTransaction) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Message received, dispatch to n4: " + inJournalTransaction);
        }
        inTravelogue.recordEvent(TRAVELOGUE_LABEL + "putting journal transaction with " + pluralize(" element", inJournalTransaction.getSize()) + ".");
        _n4TransactionProcessorListener.dispatchJournalTransactionToN4(inJournalTransaction);
    }


    /**
     * Bento elements and puts to journal-only tables are not echoed, while removes and all other
     * puts are. For example, a remove on a journal-only table is still echoed, because the table
     * check applies only to puts.
     */
    private static boolean isElementEchoable(@NotNull TransactionElement inElement) {
        if (inElement.isBento()) {
            return false;
        }
        if (!inElement.isPutElement()) {
            return true;
        }
        if (TransactionAction.isTableIdJournalCacheOnly(inElement.meta().getTableId())) {
            return false;
        }
        return true;
    }

    private static String getTransactionElementLoggerString(TransactionElement inElement) {
        if (inElement.isBento()) {
            return "bento " + inElement.getBentoData().writeToBentoTextString();
        }
        if (inElement.isPutElement()) {
            return "put " + inElement.getPutXpsObject().toString();
        }
        return "remove " + inElement.meta().toString();
    }


    private List<TransactionAction> _transactionActions = new ArrayList<>();
    private N4CacheSession _session;
    private IN4TransactionProcessorListener _n4TransactionProcessorListener;
    private static final Logger LOGGER = Logger.getLogger(N4TransactionProcessor.class);
    protected static final String TRAVELOGUE_LABEL = "N4TransactionProcessor: ";
}
