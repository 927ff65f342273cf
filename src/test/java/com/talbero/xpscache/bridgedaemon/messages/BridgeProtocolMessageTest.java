package com.talbero.xpscache.bridgedaemon.messages;

import static org.junit.Assert.assertEquals;

import com.talbero.community.message.IMessageIdMapper;
import com.talbero.xpscache.constants.BridgeProtocolMessageId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class BridgeProtocolMessageTest {

  private static final IMessageIdMapper MAPPER = BridgeProtocolMessageId::toString;

  @Test
  public void sentFramesAreReceivedWithIdAndBody() throws IOException {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(wire);
    BridgeProtocolMessage first = BridgeProtocolMessage.newWithMessageId(11);
    first.writeString32("broken");
    first.send(out, MAPPER);
    BridgeProtocolMessage second = BridgeProtocolMessage.newWithMessageId(4);
    second.writeInt(34);
    second.send(out, MAPPER);

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
    BridgeProtocolMessage received = BridgeProtocolMessage.newWithSequenceNumber(1);
    received.receive(in, MAPPER, null);
    assertEquals(11, received.getMessageID());
    assertEquals("broken", received.readString32());
    received = BridgeProtocolMessage.newWithSequenceNumber(2);
    received.receive(in, MAPPER, null);
    assertEquals(4, received.getMessageID());
    assertEquals(34, received.readInt());
    assertEquals(4, received.size());
  }

  @Test(expected = EOFException.class)
  public void closedStreamGivesEof() throws IOException {
    BridgeProtocolMessage.newWithSequenceNumber(1)
        .receive(new DataInputStream(new ByteArrayInputStream(new byte[0])), MAPPER, null);
  }
}
