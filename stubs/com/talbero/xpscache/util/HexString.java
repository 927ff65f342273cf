// Stub of the outside com.talbero.xpscache library: hex formatting of byte buffers, written from its callers.
package com.talbero.xpscache.util;

public final class HexString {

  private HexString() {
  }

  /** @return two lower-case hex digits per byte */
  public static String bufferToHex(byte[] inBytes) {
    StringBuilder sb = new StringBuilder(2 * inBytes.length);
    for (byte b : inBytes) {
      sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return sb.toString();
  }
}
