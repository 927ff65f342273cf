package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.esb.BridgeMuleServer;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.framework.portal.AttributeUtils;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.esb.message.DataWrapper;
import com.talbero.xpscache.esb.message.MessageKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;

/**
 * This class is used by {@link BridgeEsbSession} to handle both inbound and outbound Mule operations.
 * Provides methods to insert, update, and delete ECS objects ({@link DomainModel}), as well as its own
 * wrapping of network nodes ({@link NetworkNode}).
 */
public class BridgeMuleInterface
{
	/**
	 * Ctor.
	 *
	 * @param inSession {@link BridgeEsbSession} instance whose interaction we are managing.
	 * @param inConfig {@link Config} object for this application.
	 * @param inNodesCacheSession {@link NetworkNodesCacheSession} instance that we share.
	 */
	public BridgeMuleInterface(
		@NotNull BridgeEsbSession inSession, @NotNull Config inConfig,
		@NotNull NetworkNodesCacheSession inNodesCacheSession, @NotNull N4CacheSession inN4CacheSession,
		@NotNull BridgeMuleServer inMuleServer)
	{
		_session = inSession;
		_nodesCacheSession = inNodesCacheSession;
		_n4CacheSession = inN4CacheSession;

		_outboundToEcn4Uri = inConfig._outboundToEcn4Uri;
		_clientHelper = new ClientHelper(inConfig._scopeName);
		_muleServer = inMuleServer;
		// Registration happens before the Mule client is built, so the handlers can find this
		// object through the registry even while construction is finishing.
		_muleServer.registerBridgeMuleInterface(this);

		// The time to live is in milliseconds and defaults to 60000L (one minute) when the system
		// property is absent.
		_timeToLive = AttributeUtils.getAttributeAsLong(
				System.getProperty("com.talbero.bridge.message.time.expiration.to.ecn4"), 60000L);
		// Every outbound send goes through this client, so each dispatched message carries the
		// time to live.
		_muleClientToEcn4 = new BridgeToEcn4MuleClient(_muleServer.getMuleContext());
	}

	public void terminate()
	{
		// This is never null in practice, since the constructor dereferences it.
		if (_muleServer != null)
		{
			_muleServer.dispose();
		}
	}

	/**
	 * Public API method to insert a {@link DomainModel} object in ECS. If the object {@code inObj} is
	 * null this has essentially no effect.
	 *
	 * @param inObj {@link DomainModel} object to be inserted.
	 */
	public void sendInsertObject(@NotNull XpsObject inObj)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendInsertObject mule insertDomainModel" + inObj));
			_clientHelper.insertDomainModel(_muleClientToEcn4, _outboundToEcn4Uri, inObj);
		}
		catch (MuleException e)
		{
			// Send failures are logged and swallowed; the caller gets no signal that the insert
			// did not reach ECS. The same holds for the other sends.
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by insertDomainModel for " + inObj), e);
		}
	}

	/**
	 * Public API method to update a {@link DomainModel} object in ECS. If the object {@code inObj} is
	 * null or doesn't already exist in ECS this has essentially no effect.
	 *
	 * @param inObj {@link DomainModel} object to be updated.
	 */
	public void sendUpdateObject(@NotNull XpsObject inObj)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendUpdateObject mule updateDomainModel" + inObj));
			_clientHelper.updateDomainModel(_muleClientToEcn4, _outboundToEcn4Uri, inObj);
		}
		catch (MuleException e)
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by updateDomainModel for " + inObj), e);
		}
	}

	/**
	 * Public API method to delete an {@link DomainModel} object from ECS. If the object {@code inMeta} is null
	 * or doesn't already exist in ECS this has essentially no effect.
	 *
	 * @param inMeta {@link XpsObjectMetadata} object to be deleted.
	 */
	public void sendDeleteObject(@NotNull XpsObjectMetadata inMeta)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendDeleteObject mule deleteDomainModel" + inMeta));
			_clientHelper.deleteDomainModel(_muleClientToEcn4, _outboundToEcn4Uri, inMeta);
		}
		catch (MuleException e)
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by deleteDomainModel for " + inMeta), e);
		}
	}

	/**
	 * Sends a stripped down representation of a sparcs node to ECS.
	 *
	 * @param inNode {@link NetworkNode} that represents an sparcs node existence or status change.
	 */
	public void sendNetworkNode(@NotNull NetworkNode inNode)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendNetworkNode mule updateNodeStatus" + inNode));
			_clientHelper.updateNodeStatus(_muleClientToEcn4, _outboundToEcn4Uri, inNode);
		}
		catch (MuleException e)
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by updateNodeStatus for " + inNode), e);
		}
	}

	/**
	 * Deletes a given {@link NetworkNode} from ECS.
	 *
	 * @param inNode {@link NetworkNode} representing the sparcs node to delete.
	 */
	public void sendDeleteNetworkNode(@NotNull NetworkNode inNode)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendDeleteNetworkNode mule deleteNodeStatus" + inNode));
			_clientHelper.deleteNodeStatus(_muleClientToEcn4, _outboundToEcn4Uri, inNode);
		}
		catch (MuleException e)
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by deleteNodeStatus for " + inNode), e);
		}
	}

	/**
	 * Sends a {@link BentoNode} notification to ECS as a message.
	 *
	 * @param inNode {@link BentoNode} to be sent.
	 */
	public void sendBentoNotification(@NotNull BentoNode inNode)
	{
		try
		{
			LOGGER.debug(BridgeUtil.fmt(_session, "sendBentoNotification mule insertMessage" + inNode));
			_clientHelper.insertMessage(_muleClientToEcn4, _outboundToEcn4Uri, inNode);
		}
		catch (MuleException e)
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Exception thrown by insertMessage for " + inNode), e);
		}
	}

	/**
	 * Called from the {@link BridgeMuleAsyncHandler} for Mule message processing, handles the incoming
	 * message by handing it to the appropriate handler, depending on the message channel and kind.
	 *
	 * @param inEvent {@link MuleEvent} we received from Mule event handler callback.
	 */
	public void handleInboundMuleEvent(@NotNull MuleEvent inEvent)
	{
		Travelogue travelogue = new Travelogue("BridgeMuleInterface.handleInboundMuleEvent");
		MuleMessage message = inEvent.getMessage();

		String channel = (String) message.getInboundProperty("Sparcs_MessageChannel");
		String messageKindString = (String) message.getInboundProperty("Sparcs_MessageKind");
		// valueOf throws when the kind property is missing or unknown, so such a message fails
		// before the channel is examined.
		MessageKind mk = MessageKind.valueOf(messageKindString);

		if ("BentoNode".equals(channel))
		{
			// The payload is cast without a check; a payload of the wrong type on this channel
			// throws ClassCastException.
			_session.handleInboundBento((BentoNode) message.getPayload(), travelogue);
		}
		else if ("NetworkNode".equals(channel))
		{
			handleAsynchronousNetworkNodesMessage(message, mk, travelogue);
		}
		else if ("DomainModel".equals(channel))
		{
			handleAsynchronousDomainModelMessage(message, mk, travelogue);
		}
		else
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Received async Mule event on invalid channel '" + channel + "', kind '" + messageKindString + "'."));
		}
	}

	/**
	 * The {@link BridgeMuleSyncHandler} is just a passthrough to this method. Answers pings (optionally
	 * purging the client.asynch queue) and synchronous requests on the network node, miscellaneous and
	 * domain model channels.
	 *
	 * @param inMessage Message we picked up from Mule.
	 * @return Reply payload, or an error message for an unknown channel.
	 */
	public Object handleInboundSyncMuleMessage(@NotNull MuleMessage inMessage)
	{
		String channel = (String) inMessage.getInboundProperty("Sparcs_MessageChannel");
		String messageKindString = (String) inMessage.getInboundProperty("Sparcs_MessageKind");
		MessageKind mk = MessageKind.valueOf(messageKindString);

		if ("Ping".equals(channel))
		{
			// A missing property defaults to FALSE, so a plain ping never purges the queue.
			Boolean cleanupFlag = inMessage.getInboundProperty("clear.clientAsynch.queue", Boolean.FALSE);
			if (cleanupFlag)
			{
				try
				{
					LOGGER.info("Clearing client.asynch queue");
					// Any failure here, including a missing broker or a JMX error, is caught so
					// the ping is still answered.
					BrokerService broker = (BrokerService) _muleServer.getMuleContext().getRegistry().lookupObject(
						"bridgeBroker");
					QueueViewMBean queueView =
						(QueueViewMBean) broker.getManagementContext().newProxyInstance(new ObjectName(OBJECT_NAME + broker.getBrokerName()), QueueViewMBean.class, true);
					queueView.purge();
				}
				catch (Exception e)
				{
					LOGGER.error("Not able to clear client.asynch queue", e);
				}
			}
			// The pong is returned whether or not the purge succeeded.
			return "Bridge says 'Pong'.";
		}
		else if ("NetworkNode".equals(channel))
		{
			return handleSynchronousNetworkNodesMessage(mk);
		}
		else if ("Miscellaneous".equals(channel))
		{
			return handleSynchronousMiscellaneousMessage(inMessage, mk);
		}
		else if ("DomainModel".equals(channel))
		{
			return handleSynchronousDomainModelMessage(inMessage, mk);
		}
		String errorMessage = BridgeUtil.fmt(_session, "Received sync Mule event on invalid channel '" + channel + "', kind '" + messageKindString + "'.");
		LOGGER.error(errorMessage);
		return errorMessage;
	}

	/**
	 * {@link #handleAsynchronousNetworkNodesMessage} handles the various kinds of {@link MessageKind}
	 * instances for network node messages.
	 *
	 * @param inMessage Message we picked up from Mule.
	 * @param inMessageKind Kind extracted from {@code inMessage}.
	 */
	private void handleAsynchronousNetworkNodesMessage(@NotNull MuleMessage inMessage, @NotNull MessageKind inMessageKind, @NotNull Travelogue inTravelogue)
	{
		NetworkNode node = (NetworkNode) inMessage.getPayload();
		// Kinds not listed fall through the switch and are ignored without logging.
		switch (inMessageKind)
		{
			case INSERT:
			case UPDATE:
				_session.handleInboundNode(node, inTravelogue);
				break;

			case DELETE:
				_session.handleInboundRemoveNode(node, inTravelogue);
				break;

			case GET:
				LOGGER.error(BridgeUtil.fmt(_session, "Received invalid Mule async GET for SPARCS_MESSAGE_CHANNEL_NETWORK_NODE. " + "Should by sync."));
				break;
		}
	}

	/**
	 * Handles synchronous network node messages. Returns an empty list unless
	 * {@code inMessageKind} is {@link MessageKind#GET}. For that
	 * kind we return the {@link NetworkNode} objects held in the internal network nodes cache.
	 *
	 * @param inMessageKind {@link MessageKind} of the message being received.
	 */
	@NotNull
	private Object handleSynchronousNetworkNodesMessage(@NotNull MessageKind inMessageKind)
	{
		if (!MessageKind.GET.equals(inMessageKind))
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Received invalid Mule sync " + inMessageKind + " for SPARCS_MESSAGE_CHANNEL_NETWORK_NODE. Should by async."));
			return Collections.emptyList();
		}

		// Returned as is; BridgeMuleSyncHandler serializes it, so the value must be Serializable.
		return _nodesCacheSession.getAllNetworkNodes();
	}

	/**
	 * Handles asynchronous DomainModel messages. INSERT and UPDATE are passed on as puts, DELETE as removes;
	 * GET is not supported asynchronously and is only logged.
	 *
	 * @param inMessage Message in which the asynchronous request came.
	 * @param inMessageKind {@link MessageKind} of the message being received.
	 */
	private void handleAsynchronousDomainModelMessage(@NotNull MuleMessage inMessage, @NotNull MessageKind inMessageKind, @NotNull Travelogue inTravelogue)
	{
		switch (inMessageKind)
		{
			case INSERT:
			case UPDATE:
				_session.handleInboundPut((XpsObject) inMessage.getPayload(), inTravelogue);
				break;

			case DELETE:
				_session.handleInboundRemove((XpsObjectMetadata) inMessage.getPayload(), inTravelogue);
				break;

			case GET:
				LOGGER.error(BridgeUtil.fmt(_session, "Received invalid Mule async GET for SPARCS_MESSAGE_CHANNEL_DOMAIN_MODEL. Should be sync."));
				break;
		}
	}

	/**
	 * Handles synchronous Miscellaneous messages, which can only be GET. Takes stuff out of the local n4
	 * persistence store, then returns the stuff to ECS-SPARCS so it can be stored.
	 *
	 * @param inMessage Message in which the synchronous request came.
	 * @param inMessageKind {@link MessageKind} of the message being received.
	 * @return List of {@link DataWrapper} objects found, or an empty list for a kind other than GET.
	 */
	@NotNull
	private Object handleSynchronousMiscellaneousMessage(@NotNull MuleMessage inMessage, @NotNull MessageKind inMessageKind)
	{
		if (!MessageKind.GET.equals(inMessageKind))
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Received invalid Mule sync " + inMessageKind + " for SPARCS_MESSAGE_CHANNEL_MISCELLANEOUS. Should by async."));
			return Collections.emptyList();
		}

		List<DataWrapper> values = new ArrayList<>();
		for (DataWrapper.Kind kind : DataWrapper.Kind.values())
		{
			// Every Kind other than YardFile and BerthFile maps to the settings key, so any
			// further Kind added would share that key.
			String key = DataWrapper.Kind.YardFile == kind ? "yard.nyd" : DataWrapper.Kind.BerthFile == kind ? "berths.txt" : "sparcs settings.txt";
			byte[] miscObjectBytes = _n4CacheSession.getMiscObjectBytes(key);

			// Entries missing from the store are skipped, so the reply can hold fewer wrappers
			// than there are kinds, or none.
			if (miscObjectBytes != null)
			{
				values.add(new DataWrapper(kind, miscObjectBytes));
			}
		}
		return values;
	}

	/**
	 * Handles synchronous DomainModel messages, which can only be GET. Takes stuff out of the local n4
	 * persistence store, then returns the stuff to ECS-SPARCS so it can be cached.
	 *
	 * @param inMessage Message in which the synchronous request came.
	 * @param inMessageKind {@link MessageKind} of the message being received.
	 * @return Objects of the requested table, or an empty list for a kind other than GET.
	 */
	@NotNull
	private Object handleSynchronousDomainModelMessage(@NotNull MuleMessage inMessage, @NotNull MessageKind inMessageKind)
	{
		if (!MessageKind.GET.equals(inMessageKind))
		{
			LOGGER.error(BridgeUtil.fmt(_session, "Received invalid Mule sync " + inMessageKind + " for SPARCS_MESSAGE_CHANNEL_DOMAIN_MODEL. Should by async."));
			return Collections.emptyList();
		}

		String tableIdString = (String) inMessage.getInboundProperty("Sparcs_MessageTable");

		// parseInt throws NumberFormatException when the table property is missing or not numeric,
		// and nothing here catches it.
		return _n4CacheSession.getObjectsForTable(Integer.parseInt(tableIdString));
	}

	private BridgeEsbSession _session;
	private NetworkNodesCacheSession _nodesCacheSession;
	private N4CacheSession _n4CacheSession;
	private ClientHelper _clientHelper;
	private MuleClient _muleClientToEcn4;
	private Long _timeToLive;
	private BridgeMuleServer _muleServer;
	private String _outboundToEcn4Uri;
	private static final String OBJECT_NAME = "org.apache.activemq:Type=Queue,Destination=client.asynch,BrokerName=";
	public static final String BRIDGE_MULE_INTERFACE_CONTEXT_KEY = "bridgeMuleInterfaceContext";

	private static final Logger LOGGER = Logger.getLogger(BridgeMuleInterface.class);

	/**
	 * Mule client that adds the configured time to live to every message dispatched to ECN4.
	 */
	private class BridgeToEcn4MuleClient extends DefaultLocalMuleClient
	{
		BridgeToEcn4MuleClient(MuleContext inMuleContext)
		{
			super(inMuleContext);
		}

		@Override
		public void dispatch(String inEcn4Uri, Object inPayload, Map<String, Object> inMessageProperties)
			throws MuleException
		{
			// This writes into the caller's map, so the map passed to dispatch must be mutable.
			inMessageProperties.put("timeToLive", _timeToLive);
			super.dispatch(inEcn4Uri, inPayload, inMessageProperties);
		}
	}
}
