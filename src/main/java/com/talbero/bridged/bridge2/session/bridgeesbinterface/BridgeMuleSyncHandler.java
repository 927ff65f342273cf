package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import java.io.Serializable;

import org.apache.commons.lang.SerializationUtils;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;

/**
 * Implementation of Mule's {@link Callable} interface for synchronous messages. It simply delegates to
 * {@link BridgeMuleInterface#handleInboundSyncMuleMessage} on whatever {@link BridgeMuleInterface} is
 * registered with the Mule registry, and returns the serialized reply.
 */
public class BridgeMuleSyncHandler implements Callable
{
	@Override
	public Object onCall(MuleEventContext inEventContext)
	{
		BridgeMuleInterface bmi =
			(BridgeMuleInterface) inEventContext.getMuleContext().getRegistry().get(BridgeMuleInterface.BRIDGE_MULE_INTERFACE_CONTEXT_KEY);
		// Before registration, a null reply is returned instead of a serialized payload.
		if (bmi == null)
		{
			return null;
		}
		MuleMessage msg = inEventContext.getMessage();
		Object replyPayload = bmi.handleInboundSyncMuleMessage(msg);

		// The cast throws ClassCastException if the reply is not Serializable; the reply goes back
		// as a byte array, not an object.
		return SerializationUtils.serialize((Serializable) replyPayload);
	}
}
