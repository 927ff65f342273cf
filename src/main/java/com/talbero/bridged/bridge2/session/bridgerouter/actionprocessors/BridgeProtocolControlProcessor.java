/*
 * Handles a bridge-protocol CONTROL message by parsing its payload into a BentoNode and
 * dispatching on its "control-kind" string. A service-status-update builds a new NetworkNode from
 * the request together with the currently registered node. A remove-service reports the registered
 * node with no replacement. Both paths derive the cache key from the request's singleton flag,
 * service type and name plus the router session's scope name, then post a NodeStatusUpdateAction
 * at priority on the router session. Unknown kinds do nothing; exceptions caught by a handler go
 * back to the sender as an error action and are logged, and anything else reaching process() is
 * only logged.
 */
package com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors;

import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.bento.BentoNode;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class    BridgeProtocolControlProcessor
    extends     ActionProcessor
{
    private final   BridgeProtocolMessageAction _messageAction;
    private final   BridgeRouterSession         _session;
    private final   NetworkNodesCacheSession    _nodesCacheSession;
    /**
     * Taken from the nodes cache session once at construction and used only to look up the
     * currently registered node.
     */
    private final   NetworkNodeCacheManager     _nodesCache;

    public BridgeProtocolControlProcessor(
        @NotNull    BridgeProtocolMessageAction inAction,
        @NotNull    BridgeRouterSession         inSession,
        @NotNull    NetworkNodesCacheSession    inNodesCacheSession )
    {
        super( inAction );
        _messageAction = inAction;
        _session = inSession;
        _nodesCacheSession = inNodesCacheSession;
        _nodesCache = inNodesCacheSession.getNodeCacheManager();
    }

    @Override
    public void process()
    {
        try
        {
            // A parse failure here lands in the catch below and is only logged, with no reply to
            // the client.
            BentoNode request = new BentoNode( _messageAction.getMessage() );
            String controlKind = request.getString( "control-kind" );
            // Constant-first equals means a null control-kind is simply false, so such a message
            // falls through every branch and nothing is posted.
            if ( "service-status-update".equals( controlKind ) )
            {
                processServiceStatusUpdate( request );
            }
            else if ( "remove-service".equals( controlKind ) )
            {
                processRemoveService( request );
            }
        }
        catch ( Exception e )
        {
            LOGGER.error( BridgeUtil.fmt( _session, "Error in CONTROL processing." ), e );
        }
    }

    private void processServiceStatusUpdate( @NotNull BentoNode inRequest )
    {
        try
        {
            String key = calculateNodeKeyFromBento( inRequest );
            // The registered node is looked up before the new one is built so the update action
            // can carry both the prior and the new state.
            NetworkNode oldNode = _nodesCache.getRegisteredNode( key );
            // The converter is given the old node as well as the request.
            NetworkNode newNode = _nodesCacheSession.xpsBentoToNetworkNode( inRequest, oldNode );
            // The new node fills both the second and third node slots; the removal path instead
            // passes null and the old node, so in both paths the third slot holds the node the
            // update concerns.
            NodeStatusUpdateAction action = new NodeStatusUpdateAction( _action.getSource(),
                                                                        oldNode, newNode, newNode,
                                                                        _action.getSafeTravelogue() );
            // The update is not applied here; it is posted at priority to the router session,
            // which handles it later.
            _session.postPriority( action );

        }
        catch ( Exception ex )
        {
            logAndSendErrorResponse( "Error processing CONTROL/service-status-update message: ", ex );
        }
    }

    private void processRemoveService( @NotNull BentoNode inRequest )
    {
        try
        {
            String key = calculateNodeKeyFromBento( inRequest );
            NetworkNode oldNode = _nodesCache.getRegisteredNode( key );
            // Passing null where the update path passes the new node is what distinguishes a
            // removal.
            NodeStatusUpdateAction action = new NodeStatusUpdateAction( _action.getSource(),
                                                                        oldNode, null, oldNode,
                                                                        _action.getSafeTravelogue() );
            _session.postPriority( action );
        }
        catch ( BizFailure ex )
        {
            // Only BizFailure is caught in this handler; any other exception propagates to
            // process(), which logs it without replying to the client.
            logAndSendErrorResponse( "Error processing CONTROL/remove-service message: ", ex );
        }
    }

    @NotNull
    private String calculateNodeKeyFromBento( @NotNull BentoNode inRequest )
    {
        boolean isSingleton = inRequest.getBoolean( "service-is-singleton" );
        String serviceType = inRequest.getString( "service-type" );
        String serviceName = inRequest.getString( "service-name" );
        // The key combines the three request fields with this router session's scope name, so both
        // handlers look up the same entry for the same request fields.
        return NetworkNode.calculateNodeKey( isSingleton, _session.getScopeName(),
                                             serviceType, serviceName );
    }

    private void logAndSendErrorResponse(
        @NotNull    String          inMessage,
        @Nullable   Exception       inEx )
    {
        // formErrorMessageAction may return null, in which case nothing is sent to the client but
        // the message is still logged.
        AbstractSession client = _action.getSource();
        Action errorAction = client.formErrorMessageAction(_session, inMessage, inEx);
        if (errorAction != null)
            client.postPriority( errorAction );
        // Only the message text is logged; the exception goes into the error action but not into
        // this log call.
        LOGGER.error( BridgeUtil.fmt( _session, inMessage ) );
    }

    private static final    Logger  LOGGER = Logger.getLogger( BridgeProtocolControlProcessor.class );
}
