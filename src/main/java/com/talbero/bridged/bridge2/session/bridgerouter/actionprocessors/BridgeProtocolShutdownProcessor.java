/*
 * Reacts to a bridge protocol shutdown message by shutting down the whole bridge through Bridge2;
 * the message contents are never read.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.session.ActionProcessor;

import org.jetbrains.annotations.NotNull;

public class BridgeProtocolShutdownProcessor extends ActionProcessor
{
	//----------------------------------------------------------------------------------------------
	public BridgeProtocolShutdownProcessor(@NotNull BridgeProtocolMessageAction inAction)
//----------------------------------------------------------------------------------------------
	{
		super(inAction);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public void process()
	//----------------------------------------------------------------------------------------------
	{
		// Result code 0 is passed no matter what the message holds.
		Bridge2.shutdownWithResultCode(0);
	}
}
