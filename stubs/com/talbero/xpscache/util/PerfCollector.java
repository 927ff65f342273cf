// Stub of the outside com.talbero.xpscache library: rolling average of recent samples, written from its callers.
package com.talbero.xpscache.util;

import java.util.ArrayDeque;
import java.util.Deque;

/** Average of the last maxSamples values recorded within the last maxAgeMillis. Thread-safe. */
public class PerfCollector {

  private final String _name;
  private final int _maxSamples;
  private final long _maxAgeMillis;
  private final Deque<long[]> _samples = new ArrayDeque<>(); // {time, Double bits}

  public PerfCollector(String inName, int inMaxSamples, long inMaxAgeMillis) {
    _name = inName;
    _maxSamples = inMaxSamples;
    _maxAgeMillis = inMaxAgeMillis;
  }

  public synchronized void recordEvent(double inValue) {
    _samples.addLast(new long[]{System.currentTimeMillis(), Double.doubleToLongBits(inValue)});
    if (_samples.size() > _maxSamples) {
      _samples.removeFirst();
    }
  }

  /** @return the average of the current samples, 0 when there are none */
  public synchronized double getAverage() {
    long oldest = System.currentTimeMillis() - _maxAgeMillis;
    while (!_samples.isEmpty() && _samples.peekFirst()[0] < oldest) {
      _samples.removeFirst();
    }
    double sum = 0;
    for (long[] sample : _samples) {
      sum += Double.longBitsToDouble(sample[1]);
    }
    return _samples.isEmpty() ? 0 : sum / _samples.size();
  }

  @Override
  public String toString() {
    return _name + " average " + getAverage();
  }
}
