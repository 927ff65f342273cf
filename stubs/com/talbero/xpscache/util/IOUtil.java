// Stub of the outside com.talbero.xpscache library: small I/O and log-format helpers, written from their callers.
package com.talbero.xpscache.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public final class IOUtil {

  private static final Logger LOGGER = Logger.getLogger(IOUtil.class);

  private IOUtil() {
  }

  /** @return the prefix that starts every log line of the named session */
  public static String fmtSessionPrefix(String inName) {
    return "[" + inName + "] ";
  }

  public static String fmt(String inName, String inText) {
    return fmtSessionPrefix(inName) + inText;
  }

  /** @return the peer's address; asks the socket for its remote address only, once */
  public static String getConnectionName(Socket inSocket) {
    return String.valueOf(inSocket.getRemoteSocketAddress());
  }

  /** Closes and logs a failure with the context instead of throwing it. */
  public static void safeClose(Closeable inCloseable, String inContext) {
    try {
      inCloseable.close();
    } catch (IOException e) {
      LOGGER.warn(inContext + " close failed: " + e);
    }
  }

  /** Sleeps; an interrupt ends the sleep early and is swallowed. */
  public static void safeThreadSleep(long inMillis) {
    try {
      Thread.sleep(inMillis);
    } catch (InterruptedException e) {
      LOGGER.debug("safeThreadSleep interrupted");
    }
  }
}
