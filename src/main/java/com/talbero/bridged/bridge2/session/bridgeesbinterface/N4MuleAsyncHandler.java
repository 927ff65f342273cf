/*
 * Routes incoming cache events from a Mule flow to the "n4MessageHandler" bean in the Mule
 * registry, then returns the event unchanged so the flow continues. process reads the channel and
 * message kind from inbound properties and picks a branch by channel. JournalObjectUpdate payloads
 * go to handleJournalObjectFailure as a collection, and Miscellaneous payloads go to the
 * put/remove path. DomainModel payloads, single or batched, go through handleDomainModelEvent,
 * which sends objects from misc cache tables to the misc path and the rest to the insert, update
 * or delete handler.
 */
package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import com.talbero.bridged.bridge2.session.n4interface.N4MessageHandler;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.esb.message.MessageKind;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

public class N4MuleAsyncHandler implements MessageProcessor {
    private static final Logger LOGGER = Logger.getLogger(N4MuleAsyncHandler.class);

    public N4MuleAsyncHandler() {
    }

    @Override
    public MuleEvent process(MuleEvent inEvent) throws MuleException {
        // The handler is looked up in the registry on every call rather than held in a field.
        N4MessageHandler n4MessageHandler = (N4MessageHandler) inEvent.getMuleContext().getRegistry().get("n4MessageHandler");
        MuleMessage message = inEvent.getMessage();
        String coordinate = (String) message.getInboundProperty("siteCoordinate");
        String channel = (String) message.getInboundProperty("Sparcs_MessageChannel");
        String messageKindString = (String) message.getInboundProperty("Sparcs_MessageKind");
        // Enum.valueOf throws IllegalArgumentException for a name that is not a MessageKind
        // constant, and NullPointerException if the property is absent. Because the kind is parsed
        // before any channel test, a bad kind fails even on channels that never use it.
        MessageKind messageKind = MessageKind.valueOf(messageKindString);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("Channel: " + channel + ", Coordinate: " + coordinate + ", Message Kind: " + messageKindString);
        }
        // A channel other than these three falls through, and the event is returned with no
        // handler call.
        if ("JournalObjectUpdate".equals(channel)) {
            Collection<XpsObject> xpsObjects = (Collection<XpsObject>)message.getPayload();
            n4MessageHandler.handleJournalObjectFailure(xpsObjects);
        } else if ("Miscellaneous".equals(channel)) {
            XpsObject xpsObject = (XpsObject)message.getPayload();
            handleMiscellaneousObjectEvent(xpsObject, messageKind, n4MessageHandler);
        } else if ("DomainModel".equals(channel)) {
            Object payload = message.getPayload();
            // DomainModel may carry one object or a batch; every object in a batch is handled with
            // the same message-level kind.
            if (payload instanceof Collection) {
                Collection<XpsObject> xpsObjects = (Collection<XpsObject>) payload;
                for (XpsObject xpsObject : xpsObjects) {
                    handleDomainModelEvent(xpsObject, messageKind, n4MessageHandler);
                }
            } else {
                XpsObject xpsObject = (XpsObject) message.getPayload();
                handleDomainModelEvent(xpsObject, messageKind, n4MessageHandler);
            }
        }
        return inEvent;
    }

    /**
     * Every kind other than DELETE, including INSERT and UPDATE, is treated as a put.
     */
    private void handleMiscellaneousObjectEvent(XpsObject inXpsObject, MessageKind inMessageKind, N4MessageHandler inN4MessageHandler) {
        LogUtils.forceLogAtInfo(LOGGER, "Received miscellaneous object " + inXpsObject);
        if (MessageKind.DELETE.equals(inMessageKind)) {
            inN4MessageHandler.removeMiscObject(inXpsObject);
        } else {
            inN4MessageHandler.putMiscObject(inXpsObject);
        }
    }

    private void handleDomainModelEvent(XpsObject inXpsObject, MessageKind inMessageKind, N4MessageHandler inN4MessageHandler) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info("xpsObject: " + inXpsObject);
        }
        // Objects from misc cache tables that arrive on DomainModel take the put/remove path and
        // never reach the insert, update or delete handlers.
        if (XpsDbManagerId.isMiscCacheTableId(inXpsObject.getTableId())) {
            handleMiscellaneousObjectEvent(inXpsObject, inMessageKind, inN4MessageHandler);
            return;
        }
        // A kind set on the object itself overrides the message-level kind. For example, a message
        // tagged UPDATE that holds an object whose own kind is DELETE is sent to
        // handleXpsObjectDeleted.
        inMessageKind = inXpsObject.getMessageKind() == null ? inMessageKind : inXpsObject.getMessageKind();
        switch (inMessageKind) {
            case INSERT:
                inN4MessageHandler.handleXpsObjectInsert(inXpsObject);
                break;
            case UPDATE:
                inN4MessageHandler.handleXpsObjectUpdate(inXpsObject);
                break;
            case DELETE:
                inN4MessageHandler.handleXpsObjectDeleted(inXpsObject);
                break;
            // Any other MessageKind constant is only logged, and nothing is sent to the handler.
            default:
                LOGGER.warn("Ignoring an un unknown action type" + inMessageKind);
                break;
        }
    }
}
