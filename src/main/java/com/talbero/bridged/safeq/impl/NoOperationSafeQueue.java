/*
 * Sequence-number source that implements ISafeQueue but keeps no queued objects, so there is
 * nothing to restore, acknowledge or inspect. Only post has an effect: it stamps each posted
 * object with the next number in a counter.
 */
package com.talbero.bridged.safeq.impl;

import com.talbero.bridged.safeq.api.ISafeQueue;
import com.talbero.bridged.safeq.api.ISafeQueueInspector;
import com.talbero.bridged.safeq.api.ISafeQueueable;
import com.talbero.bridged.safeq.api.ISafeQueueableRestorer;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Safe Queue Implementation which provides no queuing persistence capabilities; it only hands out sequence numbers.
 */
public class NoOperationSafeQueue implements ISafeQueue {

	/**
	 * Holds the last number handed out; it starts at 0, so the first post yields 1.
	 */
	private int _nextSequenceNumber;

	public NoOperationSafeQueue() {

	}

	@Override
	public void initialize(@NotNull ISafeQueueableRestorer inRestorer) {
		// NO-OP
	}

	@Override
	public void close() {
		// NO-OP
	}

	@Override
	public long post(@NotNull ISafeQueueable inObj) throws IOException {
		// Pre-increment means the object and the caller get the same new value, for example 1,
		// then 2, and so on.
		inObj.setSequenceNumber(++_nextSequenceNumber);
		return _nextSequenceNumber;
	}

	@Override
	/**
	 * NO-OP
	 */
	public void acknowledge(long inSequenceNumber) {
		/* NO-OP */
	}

	@Override
	public long getNextSequenceNumber() {
		// Returns the last number assigned rather than the upcoming one: 0 before any post, and 3
		// after three posts.
		return _nextSequenceNumber;
	}

	@Override
	public void examineInMemoryData(@NotNull ISafeQueueInspector inInspector, boolean inShowDetails) {
		/* NO-OP */
	}

	@Override
	public void examineStoredData(@NotNull ISafeQueueInspector inInspector, boolean inShowDetails) {
		/* NO-OP */
	}

}
