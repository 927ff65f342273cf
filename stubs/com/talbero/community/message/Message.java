// Stub of the outside com.talbero.community.message library: in-memory message body, written from its callers.
package com.talbero.community.message;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The body of a protocol message: a {@link MemoryStream} that subclasses frame and send. Adds String32, a string
 * written as a 32-bit big-endian byte count followed by that many UTF-8 bytes; null is written as count -1 and
 * read back as null.
 */
public abstract class Message extends MemoryStream {

  protected Message() {
  }

  public void writeString32(String inValue) throws IOException {
    if (inValue == null) {
      writeInt(-1);
      return;
    }
    byte[] bytes = inValue.getBytes(StandardCharsets.UTF_8);
    writeInt(bytes.length);
    write(bytes);
  }

  /** @throws EOFException when the body ends before the string does */
  public String readString32() throws IOException {
    int length = readInt();
    if (length < 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
