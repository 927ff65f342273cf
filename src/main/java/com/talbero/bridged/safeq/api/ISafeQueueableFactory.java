package com.talbero.bridged.safeq.api;

import org.jetbrains.annotations.NotNull;

/**
 * ISafeQueueableFactory is expected to create instances of ISafeQueueable, which then can be used by SafeQueue 
 * to create messages to store/restore when the object transfers information.
 * 
 */
public interface ISafeQueueableFactory {

    /**
     * @return new instance of ISafeQueueable. 
     */
    @NotNull ISafeQueueable createObject();
}
