package com.talbero.bridged.bridge2.session.bridgeesbinterface;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.esb.BridgeMuleServer;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.actionprocessors.BridgeEsbNodeStatusUpdateProcessor;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.actionprocessors.BridgeEsbTransactionProcessor;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.NetworkNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the session that manages interaction with the ESB (Mule). It essentially
 * is as thin a wrapper around Mule as possible, providing the only two functions that Mule is tasked with,
 * which are:
 * <ol><li>To provide a transport for ECS updates</li>
 *     <li>To provide a transport for, and cache the state, of the {@link NetworkNode}s</li></ol>
 * This session in particular manages interaction on the "outbound" end, where it performs three things:
 * <ol><li>Processes {@link TransactionAction} and {@link NodeStatusUpdateAction} instances to convert them
 *         to calls to the Mule API for the "outbound" operations</li>
 *     <li>Offers public API to interact with ECS in terms of XPS objects</li>
 *     <li>Send instances of {@link BentoNode}</li>
 * </ol>
 * The inbound end of this session is handled by {@link BridgeMuleInterface}.
 */
public class BridgeEsbSession extends AbstractSession
{
	/**
	 * The object that manages our interaction with Mule.
	 */
	@Nullable
	private final BridgeMuleInterface	_muleInterface;

	/**
	 * Session-level flag indicating whether we are in a state of initialization or not.
	 */
	private volatile boolean _initializing;

	/**
	 * List of actions queued while we are initializing. Only used while session is initializing.
	 */
	private final List<Action> _queuedActions;

	/**
	 * Constructor.
	 *
	 * @param inRouter Handle to {@link Router}, for various purposes.
	 * @param inConfig Handle to the EC-Bridge configuration for the outbound interface.
	 * @param inNodesCacheSession Handle to the {@link NetworkNodesCacheSession} instance.
	 */
	public BridgeEsbSession(
		@NotNull AbstractSession inRouter, @NotNull Config inConfig,
		@NotNull NetworkNodesCacheSession inNodesCacheSession, @NotNull N4CacheSession inN4CacheSession,
		@NotNull BridgeMuleServer inMuleServer)
	{
		super("ESB-SESSION", "ESB", inRouter, 1);
		_initializing = false;
		_queuedActions = new ArrayList<>();
		// When the ESB is off, _muleInterface stays null and every path that reaches Mule must
		// check for that; post, postPriority and processActions do, the public send methods do
		// not.
		if (inConfig._startEsb)
		{
			_muleInterface = new BridgeMuleInterface(this, inConfig, inNodesCacheSession, inN4CacheSession, inMuleServer);
		}
		else
		{
			_muleInterface = null;
			_logger.info(BridgeUtil.fmt(this, "ESB is configured OFF."));
		}
	}

	/**
	 * Mule is shut down after the session itself terminates, so no further actions are handed to a
	 * disposed Mule server by this session's own processing.
	 */
	@Override
	public void terminate()
	{
		_logger.info("Terminating.");
		super.terminate();
		if (_muleInterface != null)
		{
			_muleInterface.terminate();
		}
	}

	/**
	 * With the ESB configured off, actions are dropped here rather than queued, so the session
	 * never accumulates work it cannot deliver.
	 */
	@Override
	public final void post(@NotNull Action inAction)
	{
		if (_muleInterface != null)
		{
			super.post(inAction);
		}
	}

	@Override
	public final void postPriority(@NotNull Action inAction)
	{
		if (_muleInterface != null)
		{
			super.postPriority(inAction);
		}
	}

	@Override
	public void handleNormalActions(@NotNull List<Action> inActions)
	{
		_logger.trace(BridgeUtil.fmt(this, "handleNormalActions: " + inActions));
		// Locking on _queuedActions makes the initializing check and the queueing atomic with
		// respect to flushQueuedActions, so no batch can slip between the flush and the flag being
		// cleared.
		synchronized (_queuedActions)
		{
			if (_initializing)
			{
				_logger.info(BridgeUtil.fmt(this, "handleNormalActions: Queueing action: " + inActions));
				_queuedActions.addAll(inActions);
			}
			else
			{
				processActions(inActions);
			}
		}
	}

	@Override
	public void handlePriorityActions(@NotNull List<Action> inActions)
	{
		_logger.trace(BridgeUtil.fmt(this, "handlePriorityActions: " + inActions));
		// If we are still initializing queue these actions
		synchronized (_queuedActions)
		{
			// During initialization only node status updates are held back; transactions and any
			// other priority actions are still processed immediately.
			if (_initializing)
			{
				// Check for node status updates, queue them
				List<Action> actionsToProcessDuringInit = new ArrayList<>();
				for (Action action : inActions)
				{
					if (action.getKind().equals(ActionKind.NODE_STATUS_UPDATE))
					{
						// This logs the whole incoming batch once per queued node status update,
						// so a batch with three such updates logs three identical lines.
						_logger.info(BridgeUtil.fmt(this, "handlePriorityActions: " + "Queueing actions: " + inActions));
						_queuedActions.add(action);
					}
					else
					{
						actionsToProcessDuringInit.add(action);
					}
				}
				// An empty list is harmless here: processActions simply loops over nothing.
				processActions(actionsToProcessDuringInit);
			}
			else
			{
				processActions(inActions);
			}
		}
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 * @param inObj {@link DomainModel} object to be inserted.
	 */
	public void sendInsertObject(@NotNull XpsObject inObj)
	{
		// Unlike post, this does not check _muleInterface, so calling it with the ESB configured
		// off throws NullPointerException. The same holds for the other send methods below.
		_muleInterface.sendInsertObject(inObj);
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 * @param inObj {@link DomainModel} object to be updated.
	 */
	public void sendUpdateObject(@NotNull XpsObject inObj)
	{
		_muleInterface.sendUpdateObject(inObj);
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 * @param inMeta {@link XpsObjectMetadata} object to be deleted.
	 */
	public void sendDeleteObject(@NotNull XpsObjectMetadata inMeta)
	{
		_muleInterface.sendDeleteObject(inMeta);
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 * @param inNode {@link NetworkNode} that represents an sparcs node existence or status change.
	 */
	public void sendNetworkNode(@NotNull NetworkNode inNode)
	{
		_muleInterface.sendNetworkNode(inNode);
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 * @param inNode {@link NetworkNode} that represents a sparcs node deletion.
	 */
	public void sendDeleteNetworkNode(@NotNull NetworkNode inNode)
	{
		_muleInterface.sendDeleteNetworkNode(inNode);
	}

	/**
	 * Public API method, forwards to {@link BridgeMuleInterface} instance for this session.
	 *
	 * @param inNode {@link BentoNode} representing Web Client update.
	 */
	public void sendBentoNotification(@NotNull BentoNode inNode)
	{
		_muleInterface.sendBentoNotification(inNode);
	}

	/**
	 * Handle an inbound PUT received by the {@link BridgeMuleInterface}. This builds
	 * a {@link TransactionAction} that contains the contents of the inbound PUT, and posts such action to
	 * our router instance.
	 *
	 * @param inObj {@link XpsObject} being PUT from ECS.
	 * @param inTravelogue {@link Travelogue} associated with the object, or at least context.
	 */
	protected void handleInboundPut(@NotNull XpsObject inObj, @NotNull Travelogue inTravelogue)
	{
		_router.post(new TransactionAction(this, TransactionElement.newPutElement(inObj), inTravelogue));
	}

	/**
	 * Handle an inbound REMOVE received by the {@link BridgeMuleInterface}. This builds
	 * a {@link TransactionAction} that contains the contents of the inbound REMOVE, and posts such action to
	 * our router instance.
	 *
	 * @param inMetadata {@link XpsObjectMetadata} identifying the object to be REMOVE.
	 * @param inTravelogue {@link Travelogue} associated with the object, or at least context.
	 */
	protected void handleInboundRemove(@NotNull XpsObjectMetadata inMetadata, @NotNull Travelogue inTravelogue)
	{
		_router.post(new TransactionAction(this, TransactionElement.newRemoveElement(inMetadata), inTravelogue));
	}

	/**
	 * Handle an inbound NODE received by the {@link BridgeMuleInterface}. This builds
	 * a {@link NodeStatusUpdateAction} that contains the contents of the inbound NODE, and posts such action to
	 * our router instance with priority.
	 *
	 * @param inNode {@link NetworkNode} identifying the new ECS node.
	 * @param inTravelogue {@link Travelogue} associated with the object, or at least context.
	 */
	protected void handleInboundNode(@NotNull NetworkNode inNode, @NotNull Travelogue inTravelogue)
	{
		// This notification is coming from the source, create an originating update with no destination.
		Action action = new NodeStatusUpdateAction(this, null, inNode, inNode, inTravelogue);
		_router.postPriority(action);

	}

	/**
	 * Handle an inbound REMOVE NODE received by the {@link BridgeMuleInterface}. This
	 * builds a {@link NodeStatusUpdateAction} that contains the contents of the inbound REMOVE NODE, and posts
	 * such action to our router instance with priority.
	 *
	 * @param inNode {@link NetworkNode} identifying the ECS node being removed.
	 * @param inTravelogue {@link Travelogue} associated with the object, or at least context.
	 */
	protected void handleInboundRemoveNode(@NotNull NetworkNode inNode, @NotNull Travelogue inTravelogue)
	{
		// This notification is coming from the source, create an originating update with no destination.
		Action action = new NodeStatusUpdateAction(this, inNode, null, inNode, inTravelogue);
		_router.postPriority(action);
	}

	/**
	 * Handle an inbound BENTO received by the {@link BridgeMuleInterface}. This builds
	 * a {@link TransactionAction} that contains the contents of the inbound BENTO, and posts such action to
	 * our router instance.
	 *
	 * @param inNode {@link BentoNode} being sent from ECS.
	 * @param inTravelogue {@link Travelogue} associated with the object, or at least context.
	 */
	protected void handleInboundBento(@NotNull BentoNode inNode, @NotNull Travelogue inTravelogue)
	{
		_router.post(new TransactionAction(this, TransactionElement.newBentoElement(inNode), inTravelogue));
	}

	/**
	 * Handles the list of actions by passing them to {@link #processOneAction}, which dispatches them to the
	 * correct handler method.
	 *
	 * @param inActions {@link Action} list being processed.
	 */
	private void processActions(@NotNull List<Action> inActions)
	{
		// Guards against the ESB being off, which can still be reached through flushQueuedActions
		// since post filters nothing already queued.
		if (_muleInterface == null)
		{
			return;
		}

		for (Action action : inActions)
		{
			processOneAction(action);
		}
	}

	/**
	 * Use {@link #processorFactory} to get the appropriate {@link ActionProcessor} for the given {@link Action},
	 * and tell it to process.
	 *
	 * @param inAction {@link Action} being processed.
	 */
	private void processOneAction(@NotNull Action inAction)
	{
		ActionProcessor processor = processorFactory(inAction);
		if (processor != null)
		{
			processor.process();
		}
	}

	/**
	 * Re-posts the queued actions through the normal queue and only then clears the flag, all
	 * under the same lock the handlers use. New arrivals therefore wait until the flag is cleared
	 * and are processed without being queued again.
	 */
	private void flushQueuedActions()
	{
		synchronized (_queuedActions)
		{
			// The list is passed as a whole, so post resolves to an overload taking a list; the
			// list is not cleared afterwards.
			post(_queuedActions);
			_initializing = false;
		}
	}

	/**
	 * A switch that matches {@link Action} instances in their various {@link ActionKind} forms against
	 * their matching {@link ActionProcessor} instances. Returns null if the given {@link Action} has no
	 * matching {@link ActionProcessor} instance. Creates a new processor instance for every action.
	 *
	 * @param inAction {@link Action} in need of a {@link ActionProcessor} instance to process it.
	 * @return {@link ActionProcessor} matching the given {@link Action}, or null if none if found.
	 */
	@Nullable
	private ActionProcessor processorFactory(@NotNull Action inAction)
	{
		// Each casting branch relies on getKind matching the concrete action class; an action
		// reporting NODE_STATUS_UPDATE that is not a NodeStatusUpdateAction would fail with
		// ClassCastException.
		switch (inAction.getKind())
		{
			case NODE_STATUS_UPDATE:
				return new BridgeEsbNodeStatusUpdateProcessor((NodeStatusUpdateAction) inAction, this);

			case TRANSACTION:
				return new BridgeEsbTransactionProcessor((TransactionAction) inAction, this);

			default:
				// Unhandled kinds are silently skipped by processOneAction.
				return null;
		}
	}

	/**
	 * Logger :).
	 */
	private final Logger _logger = Logger.getLogger(BridgeEsbSession.class);
}
