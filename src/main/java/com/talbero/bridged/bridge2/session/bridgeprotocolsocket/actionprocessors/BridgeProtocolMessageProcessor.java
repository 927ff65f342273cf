package com.talbero.bridged.bridge2.session.bridgeprotocolsocket.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession;
import com.talbero.bridged.util.BridgeUtil;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Sends a message that is already formed, with no filtering or serialization of its own.
 */
public class BridgeProtocolMessageProcessor extends ActionProcessor
{

   /**
    * Class constructor adapts this ActionProcessor to handle a BridgeProtocolMessageAction
    * and to send its message through the session.
    *
    * @param inAction       A reference to the BridgeProtocolMessageAction that this ActionProcessor is intended to
    *                       handle.
    */
   public BridgeProtocolMessageProcessor(@NotNull final BridgeProtocolMessageAction inAction, @NotNull final BridgeProtocolSession inSession) {
      // The superclass keeps the action as well; the typed copy avoids a cast when fetching the
      // message.
      super(inAction);
      _messageAction = inAction;
      _session = inSession;
   }

   // IMPLEMENTATION : ActionProcessor
   @Override
   public void process() {
      LOGGER.debug(BridgeUtil.fmt(_session, "BridgeProtocolMessageProcessor.process: " + _messageAction));
      // No check of the message here; whatever the action holds is passed to the session as is.
      _session.sendMessage(_messageAction.getMessage());
   }

   // INTERNAL DATA MEMBERS

   /** A reference to the BridgeProtocolMessageAction that we are intended to handle. */
   private BridgeProtocolMessageAction _messageAction;

   private BridgeProtocolSession _session;

   private static final Logger LOGGER = Logger.getLogger(BridgeProtocolMessageProcessor.class);
}
