/*
 * Gives the safe queue a fresh, empty QueueableTransaction on each call, to be populated through
 * readFromStream.
 */
package com.talbero.bridged.bridge2.session.n4interface.safeq;

import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableFactory;

import org.jetbrains.annotations.NotNull;

public class QueueableTransactionFactory implements ISafeQueueableFactory {
    @Override
    @NotNull
    public ISafeQueueable createObject() {
        return new QueueableTransaction();
    }
}
