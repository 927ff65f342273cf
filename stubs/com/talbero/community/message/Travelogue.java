// Stub of the outside com.talbero.community.message library: per-request trace of timed events, written from its callers.
package com.talbero.community.message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A trace of timestamped events for latency diagnostics. Each event keeps the wall-clock time it was recorded;
 * {@link #log} prints each one with its time relative to the start of this travelogue (negative for events
 * copied in from an earlier one). Thread-safe.
 */
public class Travelogue {

  private final String _label;
  private final long _startMillis;
  private final List<Event> _events = new ArrayList<>();

  public Travelogue() {
    this(null);
  }

  public Travelogue(String inLabel) {
    this(inLabel, System.currentTimeMillis());
  }

  public Travelogue(String inLabel, long inStartMillis) {
    _label = inLabel;
    _startMillis = inStartMillis;
  }

  public void recordEvent(String inText) {
    add(new Event(System.currentTimeMillis(), null, inText));
  }

  /** Records an event tagged with the sequence number of the message it concerns. */
  public void recordEvent(long inSequenceNumber, String inText) {
    add(new Event(System.currentTimeMillis(), inSequenceNumber, inText));
  }

  private synchronized void add(Event inEvent) {
    _events.add(inEvent);
  }

  /** Adds a copy of this travelogue's events to the target, which keeps its events in time order. */
  public void copyEventsTo(Travelogue inTarget) {
    List<Event> events;
    synchronized (this) {
      events = new ArrayList<>(_events);
    }
    synchronized (inTarget) {
      inTarget._events.addAll(events);
      inTarget._events.sort(Comparator.comparingLong(e -> e._millis));
    }
  }

  /** Logs the label and every event with its elapsed time, only when the logger is enabled for the level. */
  public void log(String inLabel, Logger inLogger, Level inLevel) {
    if (!inLogger.isEnabledFor(inLevel)) {
      return;
    }
    StringBuilder sb = new StringBuilder(inLabel);
    if (_label != null) {
      sb.append(" [").append(_label).append(']');
    }
    synchronized (this) {
      long last = _events.isEmpty() ? _startMillis : _events.get(_events.size() - 1)._millis;
      sb.append(": ").append(_events.size()).append(" events in ").append(last - _startMillis).append(" ms");
      for (Event event : _events) {
        sb.append("\n  ").append(event._millis - _startMillis).append(" ms ");
        if (event._sequenceNumber != null) {
          sb.append('#').append(event._sequenceNumber).append(' ');
        }
        sb.append(event._text);
      }
    }
    inLogger.log(inLevel, sb);
  }

  private static final class Event {
    private final long _millis;
    private final Long _sequenceNumber;
    private final String _text;

    private Event(long inMillis, Long inSequenceNumber, String inText) {
      _millis = inMillis;
      _sequenceNumber = inSequenceNumber;
      _text = inText;
    }
  }
}
