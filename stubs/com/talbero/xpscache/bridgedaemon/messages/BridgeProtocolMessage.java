// Stub of the outside com.talbero.xpscache library: framed XPS bridge-protocol message, written from its callers.
package com.talbero.xpscache.bridgedaemon.messages;

import com.talbero.community.message.IMessageIdMapper;
import com.talbero.community.message.Message;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.constants.BridgeProtocolMessageId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One bridge-protocol message: an id and a body read and written as a {@link Message}.
 * Frame on the wire (big-endian): int message id, int body length, body bytes; nothing else.
 * The sequence number is local to the receiver and not sent.
 */
public class BridgeProtocolMessage extends Message {

  private static final Logger LOGGER = Logger.getLogger(BridgeProtocolMessage.class);

  private int _messageId;
  private long _sequenceNumber;
  private Travelogue _travelogue;

  private BridgeProtocolMessage(int inMessageId, long inSequenceNumber) {
    _messageId = inMessageId;
    _sequenceNumber = inSequenceNumber;
  }

  /** @return an outbound message with an empty body */
  public static BridgeProtocolMessage newWithMessageId(int inMessageId) {
    return new BridgeProtocolMessage(inMessageId, 0);
  }

  /** @return an inbound message to fill with {@link #receive} */
  public static BridgeProtocolMessage newWithSequenceNumber(long inSequenceNumber) {
    return new BridgeProtocolMessage(0, inSequenceNumber);
  }

  public int getMessageID() {
    return _messageId;
  }

  public long getSequenceNumber() {
    return _sequenceNumber;
  }

  public synchronized Travelogue getSafeTravelogue() {
    if (_travelogue == null) {
      _travelogue = new Travelogue(BridgeProtocolMessageId.toString(_messageId));
    }
    return _travelogue;
  }

  /** Data messages (PUT, REMOVE, UPDATE) keep their order on the router's normal queue; the rest are priority. */
  public boolean isQueueable() {
    return _messageId == 7 || _messageId == 8 || _messageId == 15;
  }

  /** Writes the whole frame in one write. */
  public void send(DataOutputStream inOut, IMessageIdMapper inMapper) throws IOException {
    byte[] body = toByteArray();
    inOut.write(ByteBuffer.allocate(8 + body.length).putInt(_messageId).putInt(body.length).put(body).array());
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("sent " + inMapper.messageIdToString(_messageId) + " (" + body.length + " bytes)");
    }
  }

  /**
   * Reads one whole frame and appends its body to this message.
   *
   * @param inLogLevel level at which to log the received message, null for none
   * @throws java.io.EOFException when the peer has closed the stream
   */
  public void receive(DataInputStream inIn, IMessageIdMapper inMapper, Level inLogLevel) throws IOException {
    _messageId = inIn.readInt();
    int length = inIn.readInt();
    if (length < 0) {
      throw new IOException("Negative body length " + length + " in message " + _messageId);
    }
    byte[] body = new byte[length];
    inIn.readFully(body);
    write(body);
    if (inLogLevel != null && LOGGER.isEnabledFor(inLogLevel)) {
      LOGGER.log(inLogLevel, "received " + inMapper.messageIdToString(_messageId) + " #" + _sequenceNumber);
    }
  }

  @Override
  public String toString() {
    return BridgeProtocolMessageId.toString(_messageId) + " #" + _sequenceNumber + " (" + size() + " bytes)";
  }
}
