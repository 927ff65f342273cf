/*
 * Wraps a TransactionAction so a safe queue can store, restore and number it. Posting uses the
 * action constructor. Restoring uses the no-arg constructor, and readFromStream then fills in the
 * sequence number, timestamp, name and the decoded action. Writing, length and renumbering all
 * delegate to the wrapped action. They need a non-null action, so on a restored instance
 * readFromStream must come first.
 */
package com.talbero.bridged.bridge2.session.n4interface.safeq;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.safeq.api.AbstractSafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueueableTransaction extends AbstractSafeQueueable {

    /**
     * Used on restore: the name is a placeholder and the action stays null until readFromStream
     * supplies both.
     */
    public QueueableTransaction() {
        super();
        _sequenceNumber = ISafeQueue.UNDEFINED_SEQUENCE_NUMBER;
        _timestamp = 0;
        _name = "not-yet-named";
        _transactionAction = null;
    }

    public QueueableTransaction(@NotNull TransactionAction inAction) {
        super();
        _sequenceNumber = ISafeQueue.UNDEFINED_SEQUENCE_NUMBER;
        _timestamp = 0;
        // The name is taken once from the action's toString and is not updated if the action
        // changes later.
        _name = inAction.toString();
        _transactionAction = inAction;
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public void readFromStream(@NotNull DataInput inStream, long inSequenceNumber, long inUTCTimeStamp, @NotNull String inObjectName, long inDataLength, @Nullable AtomicBoolean inOutTruncationDetected) throws IOException {
        // The superclass _name becomes the stored object name
        _sequenceNumber = inSequenceNumber;
        _timestamp = inUTCTimeStamp;
        _name = inObjectName;
        // The action decodes its own bytes, given their length and sequence number; the flag is
        // passed through so truncation can be reported.
        _transactionAction = TransactionAction.transactionActionFromSafeQueueStream(inStream, inDataLength, _sequenceNumber, inOutTruncationDetected);
    }

    @Override
    public void writeToStream(@NotNull DataOutput inStream) throws IOException {
        // Throws if no action is set, which is the case for a no-arg instance before
        // readFromStream.
        _transactionAction.writeToSafeQueueStream(inStream);
    }

    @Override
    public long getDataLength() throws IOException {
        return _transactionAction.getSafeQueueStreamLength();
    }

    @Nullable
    public TransactionAction getTransaction() { return _transactionAction; }

    /*******************************************************************************************
     * The setSequenceNumber() method is overridden to provide the current sequence number to
     * the Queued transaction itself.
     * @param inSequenceNumber
     *******************************************************************************************/
    @Override
    public void setSequenceNumber(long inSequenceNumber) {
        super.setSequenceNumber(inSequenceNumber);
        // The action gets the same number as the queueable, so acknowledging by the action's
        // number matches the stored entry.
        _transactionAction.setSafeQueueSequenceNumber(inSequenceNumber);
    }


    private TransactionAction _transactionAction;
}
