/*
 * Turns a transaction action into outbound messages, one per element, sent in the collection's
 * iteration order. Bento elements are skipped. Put elements go out as message id 7 carrying the
 * object, and every other element goes out as id 8 carrying its metadata. Elements whose table id
 * is above 123 are filtered out and only noted in the travelogue. A serialization error drops just
 * that element's message while the loop carries on with the rest, and the travelogue, marked begin
 * and complete, is logged at DEBUG.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors;

import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeProtocolTransactionProcessor extends ActionProcessor
{
       /**
    * Class constructor adapts this ActionProcessor to handle changes to XpsObjects and to send
    * those changes through the session.
    *
    * @param inAction       A reference to the TransactionAction that this ActionProcessor
    *                       is intended to handle.
    */
   public BridgeProtocolTransactionProcessor(@NotNull final TransactionAction inAction, @NotNull final BridgeProtocolSession inSession) {
      super(inAction);
      _transactionAction = inAction;
      _session = inSession;
   }

   // IMPLEMENTATION : ActionProcessor

   @Override
   public void process() {
      // Send one message per transaction element.
      final Travelogue travelogue = _transactionAction.getSafeTravelogue();
      travelogue.recordEvent("BridgeProtocolTransactionProcessor.process: begin.");
      Collection<TransactionElement> elements = _transactionAction.getElements();
      // An empty collection sends nothing but still records begin and complete.
      for(TransactionElement element : elements){
         sendElementMessage(element, travelogue);
      }
      travelogue.recordEvent("BridgeProtocolTransactionProcessor.process: complete.");
      travelogue.log("BridgeProtocolTransactionProcessor.process", LOGGER, Level.DEBUG);
   }
   
   private void sendElementMessage(@NotNull final TransactionElement inElement, @NotNull final Travelogue inTravelogue) {
      // The bento test comes first, so bento elements never reach the filter or either send path.
      if(inElement.isBento()){
         // Ignore bento elements.
      } else if(inElement.isPutElement()){
         sendPutMessage(inElement, inTravelogue);
      } else {
         // Any element that is neither bento nor put is treated as a remove.
         sendRemoveMessage(inElement, inTravelogue);
      }
   }
   
   private void sendPutMessage(@NotNull final TransactionElement inElement, @NotNull final Travelogue inTravelogue) {
      // The filter runs before serialization, so a filtered element never builds a message.
      if(isElementFilteredFromXps(inElement)){
         // Exclude filtered object types.
         inTravelogue.recordEvent("BridgeProtocolTransactionProcessor.sendPutMessage: filtered out: " + inElement);
         return;
      }
      LOGGER.debug(BridgeUtil.fmt(_session, "BridgeProtocolTransactionProcessor.sendPutMessage: " + inElement));
      XpsObject obj = inElement.getPutXpsObject();
      BridgeProtocolMessage message = BridgeProtocolMessage.newWithMessageId(7);
      try {
         obj.writeExternalClientStream(message);
      }
      catch (IOException e) {
         LOGGER.error(BridgeUtil.fmt(_session, "BridgeProtocolTransactionProcessor.sendPutMessage: Error forming PUT message: " + obj + "."), e);
         // Returning here skips the send, so a partly written message never goes out; the caller's
         // loop still handles later elements.
         return;
      }
      inTravelogue.recordEvent("BridgeProtocolTransactionProcessor.sendPutMessage: writing PUT message to socket: " + inElement);
      _session.sendMessage(message);
   }
   
   private void sendRemoveMessage(@NotNull final TransactionElement inElement, @NotNull final Travelogue inTravelogue) {
      if(isElementFilteredFromXps(inElement)){
         // Exclude filtered object types.
         inTravelogue.recordEvent("BridgeProtocolTransactionProcessor.sendRemoveMessage: filtered out: " + inElement);
         return;
      }
      LOGGER.debug(BridgeUtil.fmt(_session, "BridgeProtocolTransactionProcessor.sendRemoveMessage: " + inElement));
      XpsObjectMetadata meta = inElement.meta();
      BridgeProtocolMessage message = BridgeProtocolMessage.newWithMessageId(8);
      try {
         meta.writeExternalClientStream(message);
      }
      catch (IOException e) {
         LOGGER.error(BridgeUtil.fmt(_session, "BridgeProtocolTransactionProcessor.sendRemoveMessage: Error forming REMOVE message: " + meta + "."), e);
         // As with PUT, a failed REMOVE serialization sends nothing for this element only.
         return;
      }
      inTravelogue.recordEvent("BridgeProtocolTransactionProcessor.process: writing REMOVE message to socket: " + inElement);
      _session.sendMessage(message);
   }
   
   private static boolean isElementFilteredFromXps(@NotNull final TransactionElement inElement) {
      if(inElement.isBento()){
         return false;
      }
      // The table id comes from the put object for puts and from the metadata otherwise, matching
      // what each send path writes. For example, table 123 passes and table 124 is filtered.
      int tableId = inElement.isPutElement() ? inElement.getPutXpsObject().getTableId() : inElement.meta().getTableId();
      return tableId > 123;
   }
   
   // INTERNAL DATA MEMBERS

   
   /** 
    * A reference to the TransactionAction that we are 
    *                       intended to handle.
    */
   private TransactionAction _transactionAction;

   private BridgeProtocolSession _session;

   private static final Logger LOGGER = Logger.getLogger(BridgeProtocolTransactionProcessor.class);
}
