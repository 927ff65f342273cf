/*
 * Decodes a bridge protocol UPDATE message: an int count, then that many commands, each an int
 * command id, a long byte length and that many bytes of data. Each command's bytes are copied into
 * their own buffer and handed to a put, remove or Bento handler, and these append elements to one
 * shared TransactionAction. The transaction is posted to bridge protocol, ESB and N4 sessions only
 * after every command decodes, so a framing error posts nothing at all.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeProtocolUpdateProcessor extends ActionProcessor
{

	private BridgeProtocolMessageAction _messageAction;
	private BridgeRouterSession _routerSession;
	private long _messageSequenceNumber;  //sequence number of the incoming message, used in log output

	//----------------------------------------------------------------------------------------------
	public BridgeProtocolUpdateProcessor(@NotNull BridgeProtocolMessageAction inAction,
										 @NotNull BridgeRouterSession inSession)
	//----------------------------------------------------------------------------------------------
	{
		super(inAction);
		_messageAction = inAction;
		_routerSession = inSession;
		// Captured once so every debug line for this message's commands carries the same number.
		_messageSequenceNumber = inAction.getMessage().getSequenceNumber();
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		BridgeProtocolMessage message = _messageAction.getMessage();
		TransactionAction transaction = new TransactionAction(_routerSession, _messageAction.getSafeTravelogue());

		try {
			// Any IOException in this loop, from the framing or from a put or remove command,
			// aborts the whole message; elements already added are discarded because the
			// transaction is never posted.
			int numCommands = message.readInt();
			for (int i = 0; i < numCommands; i++) {
				int commandID = message.readInt();
				long dataLength = message.readLong();
				// The length arrives as a long but arrays are int-indexed, so anything negative or
				// above Integer.MAX_VALUE is rejected before the cast below.
				if (dataLength < 0 || dataLength > Integer.MAX_VALUE) {
					throw new IOException("Invalid command data length: " + dataLength);
				}
				// Reading exactly dataLength bytes before dispatch keeps the message positioned at
				// the next command header even when the command id is unknown and its data goes
				// unused.
				byte[] data = readCommandData(message, (int) dataLength);

				// Each handler reads from a stream bounded to this command's bytes, so a handler
				// that reads too little cannot misalign later commands.
				DataInputStream reader = new DataInputStream(new ByteArrayInputStream(data));
				try {
					// command ids: 0 = put, 1 = remove, 2 = bento; others are ignored
					switch (commandID) {
						case 2:
							processBentoCommand(transaction, reader);
							break;
						case 0:
							processPutCommand(transaction, reader);
							break;
						case 1:
							processRemoveCommand(transaction, reader);
							break;
					}
				} finally {
					reader.close();
				}
			}

		} catch (IOException e) {
			LOGGER.info(BridgeUtil.fmt(_routerSession, "Exception deserializing update message stream."), e);
			return;
		}

		_routerSession.postToAllBridgeProtocolSessions(transaction, _action.getSource());
		_routerSession.postToAllEsbSessions(transaction, null);
		_routerSession.postToAllN4Sessions(transaction, null);

	}

	/**
	 * Fills a buffer of exactly inLength bytes in chunks of at most 8192; for 20000 bytes it reads
	 * 8192, 8192, then a last chunk resized to 3616. A length of 0 skips the loop and returns an
	 * empty array.
	 */
	private static byte[] readCommandData(@NotNull BridgeProtocolMessage inMessage, int inLength) throws IOException {
		// read in chunks so the buffer only grows as data actually arrives
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(inLength, 8192));
		byte[] chunk = new byte[Math.min(inLength, 8192)];
		int remaining = inLength;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			inMessage.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	/**
	 * Unlike put and remove, a Bento read failure is caught here, so only this command is skipped
	 * and the rest of the message is still processed and posted.
	 */
	private void processBentoCommand(@NotNull TransactionAction inTransactionAction, @NotNull DataInputStream inReader){
		BentoNode node;
		try {
			node = new BentoNode(inReader);
		} catch (IOException e) {
			LOGGER.error(BridgeUtil.fmt(_routerSession, "IOException reading Bento data stream. Skipping over Bento command."));
			return;
		}
		inTransactionAction.addTransactionElement(TransactionElement.newBentoElement(node));

		LOGGER.debug(BridgeUtil.fmt(_routerSession, "added to transaction: message #" + _messageSequenceNumber + " UPDATE element bento: " + node));
	}

	private void processPutCommand(@NotNull TransactionAction inTransactionAction, @NotNull DataInputStream inReader) throws IOException {

		XpsObject obj = XpsObject.newFromReadExternalClientStream(inReader);

		final int tableId = obj.getTableId();
		if (XpsDbManagerId.isTableImplementedInN4(tableId)) {
			boolean objectExists = _routerSession.objectExistsInCache(obj.meta());
			// A put becomes an update element when the router session reports the object's
			// metadata already in its cache, and an insert element otherwise.
			TransactionElement transactionElement = objectExists ? TransactionElement.newUpdateElement(obj) : TransactionElement.newInsertElement(obj);
			inTransactionAction.addTransactionElement(transactionElement);
			LOGGER.debug(BridgeUtil.fmt(_routerSession, "added to transaction: message #" + _messageSequenceNumber + " UPDATE element put for " + (objectExists ? "update" : "insert") + ": " + obj));
		} else {
			LOGGER.info(BridgeUtil.fmt(_routerSession, XpsDbManagerId.getTableName(tableId) + " (PUT) not yet implemented in N4. Ignoring."));
		}
	}

	/**
	 * As with put, a table not implemented in N4 is logged and skipped without failing the
	 * message; only a metadata read error propagates and aborts it.
	 */
	private void processRemoveCommand(@NotNull TransactionAction inTransactionAction, @NotNull DataInputStream inReader) throws IOException {

		XpsObjectMetadata meta = XpsObjectMetadata.newFromReadExternalClientStream(inReader);

		final int tableId = meta.getTableId();
		if (XpsDbManagerId.isTableImplementedInN4(tableId)) {
			inTransactionAction.addTransactionElement(TransactionElement.newRemoveElement(meta));
			LOGGER.debug(BridgeUtil.fmt(_routerSession, "added to transaction: message #" + _messageSequenceNumber + " UPDATE element remove for: " + meta));
		} else {
			LOGGER.info(BridgeUtil.fmt(_routerSession, XpsDbManagerId.getTableName(tableId) + " (REMOVE) not yet implemented in N4. Ignoring."));
		}

	}
	private static final Logger	 		LOGGER					= Logger.getLogger(BridgeProtocolUpdateProcessor.class);
}
