package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

/**
 * Mule message processor to pick up inbound messages that are marked as exchange pattern "OneWay". This
 * class just delegates to
 * {@link BridgeMuleInterface#handleInboundMuleEvent} on whatever {@link BridgeMuleInterface} is
 * registered with the Mule registry. Must be an instance of {@link MessageProcessor} because that's the
 * hookin point for it to happen.
 */
public class BridgeMuleAsyncHandler implements MessageProcessor
{
	@Override
	public MuleEvent process(MuleEvent inEvent)
		throws MuleException
	{
		// The interface is looked up per event rather than held, because Mule creates this
		// processor and it has no other reference to the bridge.
		BridgeMuleInterface bmi =
			(BridgeMuleInterface) inEvent.getMuleContext().getRegistry().get(BridgeMuleInterface.BRIDGE_MULE_INTERFACE_CONTEXT_KEY);
		// Events arriving before the interface is registered are logged and dropped, not retried.
		if (bmi == null)
		{
			LOGGER.error("BridgeMuleAsyncHandler is called before initialization is complete, ignoring event: " + inEvent.toString());
			return inEvent;
		}
		// The event is returned unchanged, so downstream Mule processors see the original message.
		bmi.handleInboundMuleEvent(inEvent);

		return inEvent;
	}

	private static final Logger LOGGER = Logger.getLogger(BridgeMuleAsyncHandler.class);
}
