package com.talbero.bridged.safeq.api;

import org.jetbrains.annotations.NotNull;

/**
 * AbstractSafeQueueable is a skeletal implementation of ISafeQueueable, with support for common fields such as
 * timestamp and sequence number.
 *
 */
public abstract class AbstractSafeQueueable implements ISafeQueueable {

    /**
     * No check is made here; the value may be ISafeQueue.UNDEFINED_SEQUENCE_NUMBER.
     */
    public void setSequenceNumber(long inSequenceNumber) {
        _sequenceNumber = inSequenceNumber;
    }

    public long getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setTimestamp(long inTimestamp) {
        _timestamp = inTimestamp;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setName(@NotNull String inName) {
        _name = inName;
    }

    @NotNull
    public String getName() {
        return _name;
    }


    /**
     * Fields are protected so subclasses reading from a stream can set them directly; _name stays
     * null until setName is called, even though getName is marked NotNull.
     */
    protected long _sequenceNumber;
    protected long _timestamp;
    protected String _name;

}
