// Stub of the outside com.talbero.framework util library: a stopwatch that logs to log4j, written from its callers.
package com.talbero.framework.util.time;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Measures elapsed milliseconds from construction (total) and from the last interval mark, and logs
 * {@code <text><elapsed> ms} at the timer's level when the logger is enabled for it.
 */
public class CodeTimer {

  public CodeTimer(Logger inLogger, Level inLevel) {
    this(inLogger, inLevel, 0L, false);
  }

  /** @param inOnlyOverThreshold true: log an entry only when its elapsed time is at least {@code inThresholdMs}. */
  public CodeTimer(Logger inLogger, Level inLevel, long inThresholdMs, boolean inOnlyOverThreshold) {
    _logger = inLogger;
    _level = inLevel;
    _thresholdMs = inOnlyOverThreshold ? inThresholdMs : 0L;
    _start = System.currentTimeMillis();
    _mark = _start;
  }

  /** Logs the time since the timer started; the text is the prefix, e.g. "... executed in ". */
  public void report(String inPrefix) {
    log(inPrefix, System.currentTimeMillis() - _start);
  }

  /** Logs the time since the last interval mark (or the start) and sets the mark to now. */
  public void reportInterval(String inText) {
    reportInterval(inText, false);
  }

  /** @param inRestartTotal true: also restart the total, so reportTotalInterval measures from now (e.g. after a lock wait). */
  public void reportInterval(String inText, boolean inRestartTotal) {
    long now = System.currentTimeMillis();
    log(inText, now - _mark);
    _mark = now;
    if (inRestartTotal) {
      _start = now;
    }
  }

  /** Logs the time since the timer started, or since the last restart of the total. */
  public void reportTotalInterval(String inText) {
    log(inText, System.currentTimeMillis() - _start);
  }

  private void log(String inText, long inElapsedMs) {
    if (inElapsedMs >= _thresholdMs && _logger.isEnabledFor(_level)) {
      _logger.log(_level, inText + (inText.endsWith(" ") ? "" : ": ") + inElapsedMs + " ms");
    }
  }

  private final Logger _logger;
  private final Level _level;
  private final long _thresholdMs;
  private long _start;
  private long _mark;
}
