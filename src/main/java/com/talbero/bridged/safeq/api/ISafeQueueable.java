package com.talbero.bridged.safeq.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ISafeQueueable represents a part of data or object that could be posted to safe queue. It plays major protocol role
 * and part of ProtocolFactory set, because it is passed to and is reused by an instance of ISafeQueueableFactory.
 * 
 */
public interface ISafeQueueable {

    /**
     * Reads data from Data stream. Typically used for restoring the object from persistent store.
     * Notice that the parameters are readonly and queueable has no write access to these.
     *
     * @param inStream data stream that contains object's binary data. 
     * @param inSequenceNumber queueable's sequence number
     * @param inTimestamp receiving time that will be automatically stamped, when the object is used in a queue/message.
     * @param inName user name that will be automatically set, when the object is used in a queue/message.
     * @param inRestoreDataLength length of data to be read into the object
     * @param inOutTruncationDetected optional flag that the queueable sets to true when its stored data is found truncated.
     * @throws java.io.IOException
     */
    void readFromStream(@NotNull DataInput inStream,
                        long inSequenceNumber, long inTimestamp, @NotNull String inName,
                        long inRestoreDataLength, @Nullable AtomicBoolean inOutTruncationDetected) throws IOException;

    /**
     * Writes data to data stream. Typically used when the object is posted to a persistent store.
     * @param inStream data stream that contains object's binary data.
     * @throws java.io.IOException
     */
    void writeToStream(@NotNull DataOutput inStream) throws IOException;



    /**
     * Allows to set sequence number, which will be removed by a message written to a queue.
     * @param inSequenceNumber assigned queueable's sequence number
     */
    public void setSequenceNumber(long inSequenceNumber);

    /**
     * Returns ISafeQueueable's sequence number.
     * @return ISafeQueueable's sequence number.
     */
    public long getSequenceNumber();

    /**
     * Allows to set timestamp, which will be removed by a message written to a queue.
     * @param inTimestamp assigned timestamp of a queueable
     */
    public void setTimestamp(long inTimestamp);

    /**
     * Returns ISafeQueueable's timestamp.
     * @return ISafeQueueable's timestamp.
     */
    public long getTimestamp();

    /**
     * Allows to set a name, which will be removed by a message written to a queue.
     * @param inName instance name
     */
    public void setName(@NotNull String inName);

    /**
     * Returns instance name.
     * @return instance name.
     */
    @NotNull public String getName();

    
    /**
     * @return length of the data contained in of this ISafeQueueabe
     */
    public long getDataLength() throws IOException;
}
