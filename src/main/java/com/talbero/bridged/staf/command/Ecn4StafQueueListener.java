/*
 * Mule message processor that copies JournalTransaction payloads holding at least one journal
 * object into a static, process-wide list, and always passes the event on unchanged.
 * OutboundQueueReport reads snapshots of that list through getEcEvents.
 */
package com.talbero.bridged.staf.command;

import com.talbero.xpscache.cache.JournalTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public class Ecn4StafQueueListener implements MessageProcessor {

	/**
	 * Other payload types and empty transactions are ignored, and the same event is returned in
	 * every case, so the flow continues whether or not anything was stored.
	 */
	@Override
	public MuleEvent process(MuleEvent inEvent) throws MuleException {
		Object payload = inEvent.getMessage().getPayload();
		if (payload instanceof JournalTransaction) {
			JournalTransaction journalTransaction = (JournalTransaction) payload;
			if (!journalTransaction.getJournalObjects().isEmpty()) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Add events -->" + journalTransaction.getJournalObjects().toString());
				}
				addEcEvent(journalTransaction);
			}
		}
		return inEvent;
	}

	/**
	 * @param inEcEvent the ec event
	 */
	public static void addEcEvent(JournalTransaction inEcEvent) {
		// Locking on the list itself uses the same monitor as the synchronized wrapper, so this
		// add cannot interleave with the copy taken in getEcEvents.
		synchronized (EC_EVENTS) {
			EC_EVENTS.add(inEcEvent);
		}
	}

	/**
	 * @return the ec events
	 */
	public static List<JournalTransaction> getEcEvents() {
		// Returns a fresh copy taken under the list's lock, so callers may sort it or modify it
		// without changing the stored events.
		List<JournalTransaction> newList = new ArrayList<>();
		synchronized (EC_EVENTS) {
			newList.addAll(EC_EVENTS);
		}
		return newList;
	}

	/**
	 * Insertion-ordered store of the collected transactions; within this class entries are only
	 * appended, never removed.
	 */
	private static final Collection<JournalTransaction> EC_EVENTS = Collections.synchronizedList(new ArrayList<JournalTransaction>());
	private static final Logger LOGGER = Logger.getLogger(Ecn4StafQueueListener.class);
}
