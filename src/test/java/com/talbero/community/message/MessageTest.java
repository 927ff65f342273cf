package com.talbero.community.message;

import java.io.EOFException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MessageTest {

  private static Message newMessage() {
    return new Message() {
    };
  }

  @Test
  public void primitivesAndStringsRoundTripInWriteOrder() throws Exception {
    Message message = newMessage();
    message.writeInt(7);
    message.writeString32("h\u00e9llo \u20ac");
    message.writeString32(null);
    message.writeString32("");
    message.writeLong(-2L);
    message.writeBoolean(true);
    message.writeUTF("utf");
    message.write(new byte[]{1, 2});
    // 4 + (4 + 10) + 4 + 4 + 8 + 1 + (2 + 3) + 2
    assertEquals(42, message.size());

    assertEquals(7, message.readInt());
    assertEquals("h\u00e9llo \u20ac", message.readString32());
    assertNull(message.readString32());
    assertEquals("", message.readString32());
    assertEquals(-2L, message.readLong());
    assertEquals(true, message.readBoolean());
    assertEquals("utf", message.readUTF());
    byte[] tail = new byte[2];
    message.readFully(tail);
    assertArrayEquals(new byte[]{1, 2}, tail);
    assertEquals(42, message.toByteArray().length);
  }

  @Test(expected = EOFException.class)
  public void readingPastTheEndThrowsEof() throws Exception {
    Message message = newMessage();
    message.writeShort(1);
    message.readInt();
  }

  @Test(expected = EOFException.class)
  public void truncatedString32ThrowsEof() throws Exception {
    Message message = newMessage();
    message.writeInt(5);
    message.write(new byte[]{'a', 'b'});
    message.readString32();
  }
}
