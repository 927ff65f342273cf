package com.talbero.bridged.safeq.api;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * ISafeQueue represents a message queue for which:
 *  <ul>
 *      <li> Messages do not get lost once they are "posted" while the queue is active.
 *      <li> Persistence of unacknowledged messages is used when the subscribers are active and the application is shutting down.
 *      <li> Acknowledged messages are not posted to persistence.
 *      <li> Unacknowledged messages are restored on startup, delivered, and then posted to persistence. 
 *  </ul>
 */
public interface ISafeQueue {

    /**
     * See: @link ISafeQueueable#getSequenceNumber method.
     */
    public static final long UNDEFINED_SEQUENCE_NUMBER = -1;
    
    /**
     * Initializes the queue.
     */
    public void initialize(@NotNull ISafeQueueableRestorer inRestorer);

    /**
     * Closes the queue.
     */
    public void close();

    /**
     * Sends a queueable to the queue.
     * @param inQueueable to be placed on the queue.
     * @return the sequence number assigned to the posted object.
     */
    public long post(@NotNull ISafeQueueable inQueueable) throws IOException;

    /**
     * Communicates to the queue that the queueable has been successfully sent out.
     * @param inSequenceNumber sequence number of the queueable to be acknowledged.
     */
    public void acknowledge(long inSequenceNumber);

    /**
     * @return next sequence number to be assigned to a posted object.
     */
    public long getNextSequenceNumber();
    

    /**
     * Examines from data from queue's memory buffer.
     */
    public void examineInMemoryData(@NotNull ISafeQueueInspector inInspector, boolean inDetailed);
    
    /**
     * Examines from data from queue's persistent data store.
     */
    public void examineStoredData(@NotNull ISafeQueueInspector inInspector, boolean inDetailed);
}
