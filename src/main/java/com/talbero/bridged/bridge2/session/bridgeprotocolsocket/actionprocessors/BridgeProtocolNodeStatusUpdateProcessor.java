package com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors;

import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.bridgedaemon.messages.BridgeProtocolMessage;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Turns a node status update into a message with id 18 whose body is the action's Bento data.
 */
public class BridgeProtocolNodeStatusUpdateProcessor extends ActionProcessor
{

   /**
    * Class constructor adapts this ActionProcessor to handle a NodeStatusUpdate and to send updates
    * through the session.
    *
    * @param inAction       A reference to the NodeStatusUpdateAction that this ActionProcessor is intended to
    *                       handle.
    */
   public BridgeProtocolNodeStatusUpdateProcessor(@NotNull final NodeStatusUpdateAction inAction, @NotNull final BridgeProtocolSession inSession) {
      super(inAction);
      _updateAction = inAction;
      _session = inSession;
   }

   // IMPLEMENTATION : ActionProcessor
   @Override
   public void process() {
      // The travelogue comes from the base action and gathers begin and complete events, then is
      // logged once at TRACE level.
      final Travelogue travelogue = _action.getSafeTravelogue();
      travelogue.recordEvent("BridgeProtocolNodeStatusUpdateProcessor.process: begin.");
      LOGGER.trace(BridgeUtil.fmt(_session, "BridgeNodeStatusUpdateProcessor.process: " + _updateAction));
      BridgeProtocolMessage message = BridgeProtocolMessage.newWithMessageId(18);
      // If serialization fails the error is only logged and the message is still sent, possibly
      // with a partial or empty body.
      try {
         _updateAction.getBento().writeToStream(message);
      }
      catch (IOException e) {
         LOGGER.error("NodeStatusUpdateProcessor.process: Exception serializing Bento data.", e);
      }
      _session.sendMessage(message);
      travelogue.recordEvent("BridgeProtocolNodeStatusUpdateProcessor.process: complete.");
      travelogue.log("BridgeProtocolNodeStatusUpdateProcessor.process", LOGGER, Level.TRACE);
   }

   // INTERNAL DATA MEMBERS

   /** A reference to the NodeStatusUpdateAction that we are intended to handle. */
   private NodeStatusUpdateAction _updateAction;

   private BridgeProtocolSession _session;

   private static final Logger LOGGER = Logger.getLogger(BridgeProtocolNodeStatusUpdateProcessor.class);
}
