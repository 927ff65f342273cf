/*
 * Applies one network-node cache change carried by a NodeStatusUpdateAction to the
 * NetworkNodeCacheManager passed in at construction. process() reads the action's new value only
 * to choose the branch: a null new value deregisters the node, and anything else registers it.
 * Both branches hand over the action's getUpdate() node, not getNew(). Begin and completion events
 * go to the action's travelogue, which is then logged at DEBUG.
 */
package com.talbero.bridged.bridge2.session.networknodesinterface.actionprocessors;

import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NodesCacheNodeActionProcessor extends ActionProcessor {
    private final NodeStatusUpdateAction _updateAction;
    private final AbstractSession _session;
    private final NetworkNodeCacheManager _nodesCache;

    public NodesCacheNodeActionProcessor(@NotNull NodeStatusUpdateAction inAction,
                                         @NotNull AbstractSession inSession,
                                         @NotNull NetworkNodeCacheManager inNodesCache) {
        super(inAction);
        _updateAction = inAction;
        _session = inSession;
        _nodesCache = inNodesCache;
    }

    @Override
    public void process() {
        // The travelogue collects this step's events and is written to the log once at the end. An
        // exception thrown by deregisterNode leaves process before the completion event and the
        // log call run.
        Travelogue travelogue = _action.getSafeTravelogue();
        travelogue.recordEvent("NodesCacheNodeActionProcessor.process: begin.");

        NetworkNode newValue = _updateAction.getNew();

        // A missing new value marks a removal. The node to remove is still taken from getUpdate(),
        // so the update must carry the node's identity even when getNew() is null.
        if (newValue == null) {
            //  This is a removal of the cache entry.
            processRemoveNode(_updateAction.getUpdate());
        } else {
            processPutNode(_updateAction.getUpdate());
        }

        travelogue.recordEvent("NodesCacheNodeActionProcessor.process: complete.");
        travelogue.log("NodesCacheNodeActionProcessor.process", LOGGER, Level.DEBUG);
    }

    private void processRemoveNode(@NotNull NetworkNode inNode) {
        _nodesCache.deregisterNode(inNode);
    }

    private void processPutNode(@NotNull NetworkNode inNode) {
        try {
            // Any exception from registration is caught here. The error is logged with the
            // session's context, so one failed put does not escape process().
            _nodesCache.registerNode(inNode, true, null);
        } catch (Exception ex) {
            LOGGER.error(BridgeUtil.fmt(_session, "Error processing NetworkNode update message. Coherence ConnectionException."));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(NodesCacheNodeActionProcessor.class);
}
