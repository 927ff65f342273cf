/*
 * Reads messages from a socket on a dedicated thread and hands each one to its session, one at a
 * time. Each message gets a sequence number from a static counter shared by every reader. The loop
 * ends when terminate clears the flag or when the stream ends or fails. In every case the session
 * is told the reader ended, and only then is the stream closed.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import com.talbero.bridged.util.BridgeUtil;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;
import com.talbero.xpscache.util.IOUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * BridgeProtocolSocketReader is a Runnable that runs in a separate thread and continuously reads
 * messages over a socket connection and hands them to its session.
 *
 * @see com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession
 */
public class BridgeProtocolSocketReader implements Runnable {

  public BridgeProtocolSocketReader(@NotNull final BridgeProtocolSession inSession, @NotNull final Socket inConnectionSocket)
    throws IOException
  {
    _session = inSession;
    _inputStream = inConnectionSocket.getInputStream();
  }

  /**
   * Synchronized: the counter is shared across all readers.
   */
  private static synchronized long getNextSequenceNumber() {
    // Post-increment, so the first call returns 1, the next returns 2, and so on.
    return gNextSequenceNumber++;
  }

  public void terminate() {
    // The flag is checked only between messages, so a read already in progress continues until it
    // returns or fails.
    _keepRunning = false;
  }

  // IMPLEMENTATION : Runnable

  @Override
  public void run(){
    final DataInputStream in = new DataInputStream(_inputStream);
    try{
      while (_keepRunning)
        processNextMessage(in);
    }
    catch (EOFException e) {
      // This catch must come before the IOException catch because EOFException is a subclass of
      // it; it marks a normal close by the client.
      LOGGER.info(BridgeUtil.fmt(_session, "EOFException indicates client has closed socket. Session ending. "));
    }
    catch (IOException e){
      LOGGER.warn(BridgeUtil.fmt(_session, "IOException indicates socket error. Session ending. " + e));
    }
    finally {
      // Runs on every exit, including a clean stop through terminate. The session is notified
      // before the stream is closed.
      _session.handleReaderEnded();
      IOUtil.safeClose(in, IOUtil.fmtSessionPrefix(_session.toString()));
    }
  }

  private void processNextMessage(DataInputStream inStream) throws IOException {
    // Read the next complete message from the stream.
    BridgeProtocolMessage m = BridgeProtocolMessage.newWithSequenceNumber(getNextSequenceNumber());
    // The sequence number is taken before the read, so a number is used up even if receive throws.
    m.receive(inStream, _session, null);
    m.getSafeTravelogue().recordEvent(m.getSequenceNumber(), "MessageInputThread.run: finished reading message from socket.");
    // This call runs on the reader thread, so the next message is not read until the session
    // returns from it.
    _session.handleInboundMessage(m);
  }

  // DATA MEMBERS

  private BridgeProtocolSession _session;
  private volatile boolean _keepRunning = true;
  private InputStream _inputStream;
  private static long gNextSequenceNumber = 1;

  private static final Logger LOGGER = Logger.getLogger(BridgeProtocolSocketReader.class);
}
