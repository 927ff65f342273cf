package com.talbero.bridged.bridge2.actions;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.MemoryStream;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of transaction elements. These are written to and read from the safe queue, and are used to
 * build the updates for two caches: the hydrated objects cache and the journal cache.
 *
 * The safe queue sequence number is only set for data read in from the safe queue; otherwise it is -1.
 */
public class TransactionAction extends Action {
    /**
     * Stays -1 unless read from the safe queue or merged with a transaction that was.
     */
    private long _safeQueueSequenceNumber = -1; // the sequence number of the action in the safe queue
    private final Collection<TransactionElement> _elements = new ArrayList<>();

    public TransactionAction(@Nullable AbstractSession inSourceSession,
                             @NotNull Travelogue inTravelogue) {
        super(ActionKind.TRANSACTION, inSourceSession, inTravelogue);
    }

    public TransactionAction(@Nullable AbstractSession inSourceSession,
                             @NotNull TransactionElement inElement,
                             @NotNull Travelogue inTravelogue) {
        super(ActionKind.TRANSACTION, inSourceSession, inTravelogue);
        addTransactionElement(inElement);
    }

    public static TransactionAction transactionActionFromSafeQueueStream(@NotNull DataInput inStream,
                                                                         long inDataLength,
                                                                         long inSequenceNumber,
                                                                         @Nullable AtomicBoolean inOutTruncationDetected) {
        // No source session, since the data comes from the safe queue rather than a live session.
        TransactionAction transaction = new TransactionAction(null, new Travelogue("transactionActionFromSafeQueueStream"));
        transaction.setSafeQueueSequenceNumber(inSequenceNumber);
        int objectIndex = 0;
        try {
            // Layout is an int element count followed by that many elements, matching
            // writeToSafeQueueStream.
            int numElements = inStream.readInt();
            for ( ; objectIndex < numElements; ++objectIndex) {
                transaction.addTransactionElement(TransactionElement.newFromSafeQueueStream(inStream));
            }
        } catch (EOFException ignore) {
            // objectIndex - 1 is the last element fully read; for example, failing on the third
            // element gives index 1, and failing on the count gives -1.
            LOGGER.error("transactionActionFromSafeQueueStream() EOFException. Q file appears truncated after obj index " + (objectIndex - 1) + ".");
            if (inOutTruncationDetected != null) {
                inOutTruncationDetected.set(true);
            }
        } catch (Exception e) {
            LOGGER.error("transactionActionFromSafeQueueStream() exception. Q file appears truncated after obj index " + (objectIndex - 1) + ".", e);
            if (inOutTruncationDetected != null) {
                inOutTruncationDetected.set(true);
            }
        }
        return transaction;
    }

    private static void addBentoElement(@NotNull TransactionElement inElement,
                                        @NotNull JournalTransaction inJournalTransactionToBuild) {
        BentoNode bento = inElement.getBentoData();
        try {
            inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalBentoObject(bento));
        } catch (IOException e) {
            // The bento element is dropped from the journal and processing of later elements
            // continues.
            LOGGER.error("addBentoElement: Exception serializing bento data: " + bento);
        }
    }

    private static void addPutElement(@NotNull TransactionElement inElement,
                                      @NotNull JournalTransaction inJournalTransactionToBuild,
                                      @NotNull Map<String, XpsObject> inObjectsCacheUpdateMapToBuild) {
        XpsObject obj = inElement.getPutXpsObject();
        // Ensure all originator names are prepended with BRIDGE.
        obj.setOriginator(getBridgePrependedOriginator(obj.getOriginator()));
        String objectsCacheMapKey = obj.getCacheMapKey();
        int tableId = obj.getTableId();
        // Checks elements earlier in this same transaction, since the map is shared across the
        // whole build.
        XpsObject existingObjectInMap = inObjectsCacheUpdateMapToBuild.get(objectsCacheMapKey);
        boolean deleteAlreadySeen = existingObjectInMap != null && existingObjectInMap.isDeleted();
        if (deleteAlreadySeen) {
            // an earlier element in this transaction already marked this object for deletion
            LOGGER.warn("addPutElement: skipping put of object already present marked for deletion: " + existingObjectInMap);
            return;
        }
        // Table 100 skips the journal; tables 99, 56 and above 123 skip the objects cache; all
        // other tables go to both.
        if (!isTableIdObjectsCacheOnly(tableId)) {
            inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalPutOperation(obj));
        }
        if (!isTableIdJournalCacheOnly(tableId)) {
            // add or replace it; no clone during put
            inObjectsCacheUpdateMapToBuild.put(obj.getCacheMapKey(), obj);
        }
    }

    private static void addDeleteElement(@NotNull TransactionElement inElement,
                                         @NotNull JournalTransaction inJournalTransactionToBuild,
                                         @NotNull Map<String, XpsObject> inObjectsCacheUpdateMapToBuild,
                                         @NotNull CacheContentsInfo inCacheContentsInfo) {
        XpsObjectMetadata meta = inElement.meta();
        // Ensure all originator names are prepended with BRIDGE.
        meta.setOriginator(getBridgePrependedOriginator(meta.getOriginator()));
        String objectsCacheMapKey = meta.getCacheMapKey();
        int tableId = meta.getTableId();
        if (!isTableIdObjectsCacheOnly(tableId)) {
            inJournalTransactionToBuild.addJournalObject(JournalObject.newJournalRemoveOperation(meta));
        }
        if (!isTableIdJournalCacheOnly(tableId)) {
            // A put earlier in this transaction takes precedence over the cached copy.
            XpsObject obj = inObjectsCacheUpdateMapToBuild.get(objectsCacheMapKey);
            if (obj == null) {
                XpsObject hydratedObject = inCacheContentsInfo.get(objectsCacheMapKey);
                if (hydratedObject != null) {
                    // The cached object is cloned so that marking it deleted does not change the
                    // cache contents.
                    obj = hydratedObject.cloneXpsObject();
                }
            }
            if (obj == null) {
                // With no prior copy there is nothing to mark, so the objects cache gets no entry,
                // but the journal removal above is still recorded.
                LOGGER.error("addDeleteElement: object not found in hydrated map, cannot clone for deletion: " + meta);
            } else {
                obj.setMeta(meta); // record the metadata of the delete in the hydrated object
                obj.markDeleted();
                inObjectsCacheUpdateMapToBuild.put(objectsCacheMapKey, obj);
            }
        }
    }

    public static boolean isTableIdJournalCacheOnly(int inTableId) {
        // objects of these tables go only to the journal cache, never to the objects cache
        return inTableId == 99 || inTableId == 56 || inTableId > 123;
    }

    public static boolean isTableIdObjectsCacheOnly(int inTableId) {
        // objects of this table go only to the objects cache, never to the journal
        return inTableId == 100;
    }

    @NotNull
    public static Originator getBridgePrependedOriginator(@NotNull Originator inOriginator) {
        String originalOriginatorName = inOriginator.getName();
        // Idempotent: a name that already has the prefix is left unchanged, so applying this twice
        // never gives BRIDGE.BRIDGE.
        if (originalOriginatorName.startsWith("BRIDGE.")) {
            return inOriginator;
        } else {
            return Originator.valueOf("BRIDGE." + originalOriginatorName);
        }
    }

    public long getSafeQueueSequenceNumber() {
        return _safeQueueSequenceNumber;
    }

    public void setSafeQueueSequenceNumber(long inSequenceNumber) {
        _safeQueueSequenceNumber = inSequenceNumber;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (TransactionElement element : _elements) {
            sb.append(" ");
            sb.append(element);
        }
        // The number is shown only when the data came from the safe queue.
        String safeqSequenceNumber = (_safeQueueSequenceNumber == -1) ? ""
                : "#" + Long.toString(_safeQueueSequenceNumber) + " ";
        return safeqSequenceNumber + _kind + " from " + _source + ":" + " TRANSACTION" + sb;
    }

    /*
     * add a new element to this transaction
     */
    public final void addTransactionElement(@NotNull TransactionElement inElement) {
        // Declared final because the constructor calls it, so subclasses cannot override it.
        _elements.add(inElement);
    }

    public final void addTransactionElements(@NotNull TransactionAction inAction) {
        // keep the highest safe queue sequence number of the merged transactions
        _elements.addAll(inAction.getElements());
        // Max with -1 keeps any real sequence number from either side; if both are -1, the result
        // stays -1.
        _safeQueueSequenceNumber = Math.max(_safeQueueSequenceNumber, inAction.getSafeQueueSequenceNumber());
    }

    /*
     * fetch a read-only view of the element collection in this transaction
     */
    public final Collection<TransactionElement> getElements() {
        return Collections.unmodifiableCollection(_elements);
    }

    public int getNumElements() {
        return _elements.size();
    }

    /*
     * Compute the serialized length by writing the transaction to a memory stream
     */
    public long getSafeQueueStreamLength() throws IOException {
        // Serializes the whole transaction just to measure it, so the cost grows with the element
        // count.
        MemoryStream temp = new MemoryStream();
        writeToSafeQueueStream(temp);
        return temp.size();
    }

    public void writeToSafeQueueStream(@NotNull DataOutput inStream) throws IOException {
        inStream.writeInt(_elements.size());
        for (TransactionElement element : _elements) {
            element.writeToSafeqStream(inStream);
        }
    }

    /**
     * Given a transaction, adds the following to what is passed in:
     *   1) the journal objects for each element
     *   2) each put or deleted object to the objects cache update map
     */
    public void buildCacheOperationData(@NotNull JournalTransaction inJournalTransactionToBuild,
                                        @NotNull Map<String, XpsObject> inObjectsCacheUpdateMapToBuild,
                                        @NotNull CacheContentsInfo inCacheContentsInfo) {
        // Elements are applied in order, so a put after a delete of the same key in this
        // transaction is skipped, while a delete after a put marks the put object deleted.
        for (TransactionElement element : _elements) {
            if (element.isBento()) {
                addBentoElement(element, inJournalTransactionToBuild);
                continue;
            }
            if (element.isPutElement()) {
                addPutElement(element, inJournalTransactionToBuild, inObjectsCacheUpdateMapToBuild);
                continue;
            }
            // Anything that is neither a bento nor a put is treated as a delete.
            addDeleteElement(element, inJournalTransactionToBuild, inObjectsCacheUpdateMapToBuild, inCacheContentsInfo);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(TransactionAction.class);
}
