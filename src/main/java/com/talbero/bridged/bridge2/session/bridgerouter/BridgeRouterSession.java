/*
 * Routes actions among sessions that it creates or adopts. At construction it starts a Mule
 * server, a network-nodes cache session, an objects cache session, a protocol socket listener and
 * an ESB session, plus a command-line listener when a setting enables it. Sessions live in one
 * general list and in typed lists for protocol, ESB and command-line sessions, each guarded by its
 * own monitor, and the adopt and terminate methods keep the general and typed lists in step.
 * Incoming action batches go through processActions, which picks a processor by action kind and,
 * for protocol messages, by message id, then runs it synchronously. The post methods fan an action
 * out to every session of one kind except a given one, and updateNode writes a status string built
 * from queue sizes.
 */
package com.talbero.bridged.bridge2.session.bridgerouter;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.BridgeProtocolMessageAction;
import com.talbero.bridged.bridge2.actions.ExtendStatusUpdateAction;
import com.talbero.bridged.bridge2.actions.NodeStatusUpdateAction;
import com.talbero.bridged.bridge2.esb.BridgeMuleServer;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.ActionProcessor;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.BridgeEsbSession;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.AbstractSocketListener;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolListener;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.BridgeProtocolSession;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolControlProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolGetAllProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolGetCachedFileProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolInitProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolPurgeAllProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolPutProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolReadyProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolRemoveProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolShutdownProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.BridgeProtocolUpdateProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.ExtendStatusUpdateActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.NodeStatusUpdateActionProcessor;
import com.talbero.bridged.bridge2.session.bridgerouter.actionprocessors.RouterPostingActionProcessor;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineListener;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandLineSession;
import com.talbero.bridged.bridge2.session.commandlinesocket.CommandRegistry;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridge2.session.networknodesinterface.NetworkNodesCacheSession;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.constants.BridgeProtocolMessageId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * updateNode fills a node's info string from this router's queues, and the router passes itself to
 * the nodes cache session when startNodesCache builds it.
 */
public class BridgeRouterSession extends AbstractSession implements INetworkNodeUpdater
{
    /*
     * BridgeRouterSession routes actions between the sessions it owns.
     * When data comes in, it must be sent to MOST of the sessions,
     * but not all: the post methods skip the session given as the one to omit,
     * e.g. the session that sent the data in.
     */
    
    static class CommandLineListenerLauncher {
        
        /**
         * Null until startListener runs, and null again after stopListenerIfStarted; the stop
         * method uses that null to tell whether a listener is running.
         */
        private AbstractSocketListener _commandLineSocketListener;
        
        /**
         * Observes the setting that designates whether the Bridge Command Line Listener should be started or not. When the setting
         * is missing or false then nothing happens. 
         * 
         * @param inRouter parent Session.
         * @param inConfig Current Bridge Configuration.
         */
        void startListenerIfConfigured(@NotNull BridgeRouterSession inRouter, @NotNull Config inConfig) {
            
            // The setting is read as a boolean defaulting to false, so a missing setting leaves
            // the listener off without error.
            boolean isTelnetEnabled = inConfig.getAppSettings().getSetting("com.talbero.bridge.listener.ENABLED").booleanValue(false);
            
            if (isTelnetEnabled) {
                // Launching goes through startListener instead of being built inline, so a
                // subclass that overrides startListener replaces only the launch step; the test
                // suite does this to count calls.
                startListener(inRouter, inConfig);    
            }
        }
        
        /**
         * Builds the Bridge Command Line Listener and starts it.
         * 
         * @param inRouter parent Session.
         * @param inConfig Current Bridge Configuration.
         */
        void startListener(@NotNull BridgeRouterSession inRouter, @NotNull Config inConfig) {
            // The field holds only the latest listener, so call this at most once per stop:
            // stopListenerIfStarted can stop only the listener stored here.
            _commandLineSocketListener = new CommandLineListener(inRouter, inConfig);
            _commandLineSocketListener.execute();
        }

        /**
         * After the first call the field is null, so repeated calls do nothing; terminate relies
         * on this when the listener was never enabled.
         */
        void stopListenerIfStarted() {
            if (_commandLineSocketListener != null) {
                _commandLineSocketListener.stopRunning();
                _commandLineSocketListener = null;
            }
        }
    }
    

    /**
     * The session lists are created before any listener or session receives this router, because
     * the adopt methods synchronize on those lists and would fail on a null monitor if called
     * earlier.
     */
    public BridgeRouterSession(@NotNull Config inConfig)
    {
        // Registers this session under the ROUTER type with MAX_ACTION_GROUP_SIZE, which is 50.
        super("BRIDGE-ROUTER-SESSION", SessionTypes.ROUTER, null, MAX_ACTION_GROUP_SIZE);
        _scopeName = inConfig._scopeName;
        
        _xpsSessions  = new ArrayList<BridgeProtocolSession>();
        _esbSessions  = new ArrayList<BridgeEsbSession>();
        _commandLineSessions  = new ArrayList<CommandLineSession>();
        _sessions = new ArrayList<AbstractSession>();
                
        // The Mule server starts and learns about this router before any cache session is built,
        // since startNodesCache and startObjectsCache assert that it exists and take its context
        // or the server itself.
        _muleServer = new BridgeMuleServer();
        _muleServer.startMuleServer(inConfig);
        _muleServer.registerBridgeRouterSession(this);
        
        //  must start nodes cache BEFORE socket listener, because
        //  socket listener can bring in connections and 
        //  the connections need the nodes cache session for
        //  control messages
        startNodesCache(inConfig);
        // The objects cache reads the bridge node entry and the node cache manager from the nodes
        // cache, so it must start after startNodesCache; XPS connections use it, so it starts
        // before the socket listener.
        startObjectsCache(inConfig);
        startXpsListener(inConfig);
        // The ESB session takes both cache sessions and the Mule server as arguments, so it has to
        // come after startNodesCache and startObjectsCache.
        startEcn4(inConfig);
        // Runs before the launcher, so the registry is initialized before any command-line
        // listener exists.
        CommandRegistry.initialize();
        _commandLineListenerLauncher = new CommandLineListenerLauncher();
       // Whether a listener starts depends only on the setting read inside the launcher; the
       // launcher object itself always exists, so terminate can call it without a null check.
       _commandLineListenerLauncher.startListenerIfConfigured(this, inConfig);
    }
    
    
    
    @Override
    public void terminate()
    {
        _logger.info(BridgeUtil.fmt(this, "Terminating."));
        // Order: this router's own session first, then the protocol listener, then the
        // command-line listener, and only then every adopted session.
        super.terminate();
        _xpsSocketListener.stopRunning();
        _commandLineListenerLauncher.stopListenerIfStarted();
        // Every session is also in _sessions, so terminating that list reaches the typed lists
        // too; each of those lists is then cleared under its own lock.
        synchronized (_sessions)
        {
            // Within this class no other method holds two of these monitors at once, so this is
            // the only nesting, always _sessions first. Sessions terminate while _sessions is
            // locked, so any adopt or remove on another thread waits until the loop finishes.
            for (AbstractSession session : _sessions)
                session.terminate();
            
            synchronized (_xpsSessions) { _xpsSessions.clear(); }
            synchronized (_esbSessions) { _esbSessions.clear(); }
            synchronized (_commandLineSessions) { _commandLineSessions.clear(); }
            _sessions.clear();
        }
    }
    
    
    @Override
    public void handleNormalActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handleNormalActions: " + inActions));
        processActions(inActions);
    }
    
    /**
     * Normal and priority batches are processed identically by this router.
     */
    @Override
    public void handlePriorityActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handlePriorityActions: " + inActions));
        processActions(inActions);
    }
    
    /**
     * The list monitor is held while posting, so adopting or removing a protocol session waits
     * until every post call returns. Omission is by identity, so passing null, or a session not in
     * the list, posts to every protocol session.
     */
    public void postToAllBridgeProtocolSessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        synchronized (_xpsSessions)
        {
            for (AbstractSession session : _xpsSessions)
            {
                if (session != inOmitSession)
                    session.post(inAction);
            }
        }
    }
    
    
    /**
     * Same fan-out and omission rule as postToAllBridgeProtocolSessions, but through postPriority.
     */
    public void postPriorityToAllBridgeProtocolSessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        synchronized (_xpsSessions)
        {
            for (AbstractSession session : _xpsSessions)
            {
                if (session != inOmitSession)
                    session.postPriority(inAction);
            }
        }
    }
    
    
    /**
     * Same pattern over the ESB list, holding its monitor while posting.
     */
    public void postToAllEsbSessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        synchronized (_esbSessions)
        {
            for (AbstractSession session : _esbSessions)
            {
                if (session != inOmitSession)
                    session.post(inAction);
            }
        }
    }
    
    
    public void postPriorityToAllEsbSessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        synchronized (_esbSessions)
        {
            for (AbstractSession session : _esbSessions)
            {
                if (session != inOmitSession)
                    session.postPriority(inAction);
            }
        }
    }
    
    
    /**
     * There is at most one objects cache session, so "all" means that single session when it
     * exists and is not the omitted one; otherwise nothing is posted.
     */
    public void postToAllN4Sessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        if (_n4CacheSession != null &&
            _n4CacheSession != inOmitSession)
            _n4CacheSession.post(inAction);
    }


    public void postPriorityToAllN4Sessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession)
    {
        if (_n4CacheSession != null &&
            _n4CacheSession != inOmitSession)
            _n4CacheSession.postPriority(inAction);
    }
    
    /**
     * Like the N4 variant, this reaches only the single nodes cache session, skipping it when null
     * or omitted.
     */
    public void postPriorityToAllNodesCacheSessions(@NotNull Action inAction, @Nullable AbstractSession inOmitSession) {
        
        if (_nodesCacheSession != null && _nodesCacheSession != inOmitSession) {
            _nodesCacheSession.postPriority(inAction);
        }
    }    

    /**
     * No null check here: the objects cache session is set in the constructor before any listener
     * starts.
     */
    public boolean objectExistsInCache(@NotNull XpsObjectMetadata inMetadata)
    {
        return _n4CacheSession.objectExistsInCache(inMetadata);
    }
    
    
    /**
     * The session goes into _sessions before _xpsSessions, taking each monitor separately.
     * sessionAdopted is signalled only after both lists hold it, which pairs with the
     * awaitSessionAdopted call at the start of terminateBridgeProtocolSession.
     */
    public void adoptBridgeProtocolSession(@NotNull BridgeProtocolSession inSession)
    {
        _logger.info(BridgeUtil.fmt(this, "adoptBridgeProtocolSession: Adopting session: " + inSession));
        synchronized (_sessions)
        {
            _sessions.add(inSession);
        }
        
        synchronized (_xpsSessions)
        {
            // A second protocol session is accepted and only logged; extra writer sessions are
            // pruned separately by handleBridgeProtocolInitMessageForWriter.
            if (!_xpsSessions.isEmpty())
                _logger.warn("One or more Sessions for XPS already exist, but adding a new one anyway: " + inSession.toString());
            _xpsSessions.add(inSession);
        }

        inSession.sessionAdopted();
    }
    
    
    /**
     * Marks the given session as writer and collects every other writer under the list monitor,
     * then terminates them only after releasing it. Terminating while holding the monitor could
     * stall, because awaitSessionAdopted may wait for an adoption that itself needs _xpsSessions.
     */
    public void handleBridgeProtocolInitMessageForWriter(@NotNull BridgeProtocolSession inOmitSession){
    
        //Collect existing bridge protocol writer sessions
        List<BridgeProtocolSession> existingBridgeProtocolWriterSessions = new ArrayList<BridgeProtocolSession>();
        synchronized (_xpsSessions) {
            // The flag is set inside the monitor. So if sessions A and B both send an init,
            // whichever call takes the monitor second sees the other already marked as writer and
            // terminates it, and only one writer remains.
            inOmitSession.setIsWriter();
            for (BridgeProtocolSession session : _xpsSessions) {
                if ((session != inOmitSession) && (session.isWriter())) {
                    existingBridgeProtocolWriterSessions.add(session);
                }
            }
        }

        
        if (! existingBridgeProtocolWriterSessions.isEmpty()) {
            _logger.warn(BridgeUtil.fmt(this, "terminateAllBridgeProtocolWriterSessions: Dead or existing bridge protocol writer sessions exist and will be terminated due to creation of new writer session " + inOmitSession));
        }
        
        //Terminate existing bridge protocol writer sessions
        for (BridgeProtocolSession sessionToTerminate : existingBridgeProtocolWriterSessions ) {
            terminateBridgeProtocolSession(sessionToTerminate);
        }
    }
    
    /**
     * Waiting for adoption first stops a session that is still being adopted from being removed
     * before adoptBridgeProtocolSession adds it. Removing a session that is no longer in a list
     * changes nothing, so a repeated call only repeats inSession.terminate().
     */
    public void terminateBridgeProtocolSession(@NotNull BridgeProtocolSession inSession) {
        
        inSession.awaitSessionAdopted();
        synchronized (_xpsSessions)
        {
            _xpsSessions.remove(inSession);
        }

        synchronized (_sessions)
        {
            _sessions.remove(inSession);
        }
        inSession.terminate();
    }
    
    
    
    public void adoptEsbSession(@NotNull BridgeEsbSession inSession)
    {
        _logger.info(BridgeUtil.fmt(this, "adoptEsbSession: Adopting session: " + inSession));
        synchronized (_sessions)
        {
            _sessions.add(inSession);
        }
        
        synchronized (_esbSessions)
        {
            _esbSessions.add(inSession);
        }
    }


    public void adoptCommandLineSession(@NotNull CommandLineSession inSession) 
    {
        _logger.info(BridgeUtil.fmt(this, "adoptCommandLineSession: Adopting session: " + inSession));
        synchronized (_sessions) 
        {
            _sessions.add(inSession);
        }
    
        synchronized (_commandLineSessions)
        {
            _commandLineSessions.add(inSession);
        }
    }
        
        
        
    /**
     * Removes from the typed list before _sessions, taking each monitor separately, then
     * terminates the session outside both monitors.
     */
    public void terminateCommandLineSession(@NotNull CommandLineSession inSession)
    {
        _logger.info(BridgeUtil.fmt(this, "terminateBridgeProtocolSession: Removing session from lists and terminating it: " + inSession));
        synchronized (_commandLineSessions)
        {
            _commandLineSessions.remove(inSession);
        }

        synchronized (_sessions)
        {
            _sessions.remove(inSession);
        }
        
        inSession.terminate();
    }
    
    
    /**
     * Sums queue sizes across all protocol sessions and logs each size at info. With no sessions
     * the sum is 0; with two sessions holding 3 and 5 it is 8.
     */
    public int getBridgeToXpsOutputQueueSize()
    {
        int sizeSum = 0;
        synchronized (_xpsSessions)
        {
            if (!_xpsSessions.isEmpty())
            {
                for (BridgeProtocolSession session : _xpsSessions)
                {
                    int size = session.getTotalQueueSize();
                    LogUtils.forceLogAtInfo(_logger,"Size for xps session:"+ session.toString()+"=" + size);
                    sizeSum += size;
                }
            }
        }
        return sizeSum;
    }
    
    
    /**
     * Reports only the first ESB session. -1 means no session was found or the lookup threw, and
     * updateNode uses that value to leave out the eoq# part.
     */
    public int getBridgeToEsbOutputQueueSize()
    {
        int size = -1;
        try{
        if (_esbSessions != null && !_esbSessions.isEmpty())
        {
            BridgeEsbSession session = _esbSessions.get(0);
            if (session != null)
                size = session.getTotalQueueSize();
        }
        }catch(Exception e){
            _logger.debug("error while doing getBridgeToEsbOutputQueueSize: ",e);
        }
        return size;
    }
    
    
    public int getRouterQueueSize()
    {
        return getTotalQueueSize();
    }
    
    
    /**
     * Returns the number of protocol sessions, not a flag: 0 means none is adopted, and 2 means
     * two exist at once.
     */
    public int getXpsConnectionState()
    {
        synchronized (_xpsSessions)
        {
            return _xpsSessions.size();
        }
    }
    
    
    /**
     * Adds to _sessions only, so the cache sessions are terminated with the router but never
     * receive typed fan-out; the post methods reach them through their own fields instead.
     */
    private void adoptGenericSession(@NotNull AbstractSession inSession)
    {
        synchronized (_sessions)
        {
            _sessions.add(inSession);
        }
    }
    
    
    /**
     * The assert checks only when assertions are enabled; otherwise a missing server would fail at
     * getMuleContext.
     */
    private void startNodesCache(@NotNull Config inConfig)
    {
        assert _muleServer != null : "no mule server"; 
        
        _nodesCacheSession = new NetworkNodesCacheSession(this, inConfig, this, _muleServer.getMuleContext());
        adoptGenericSession(_nodesCacheSession);
    }
    

    /**
     * Kept in a field so terminate can stop it; terminate calls stopRunning without a null check,
     * relying on the constructor having set it.
     */
    private void startXpsListener(@NotNull Config inConfig)
    {
        _xpsSocketListener = new BridgeProtocolListener(this, inConfig);
        _xpsSocketListener.execute();
    }
    
    
    private void startObjectsCache(@NotNull Config inConfig)
    {
        assert _muleServer != null : "no mule server";
        
        _n4CacheSession = new N4CacheSession(this, inConfig, _nodesCacheSession.getBridgeNodeEntry(), _nodesCacheSession.getNodeCacheManager(), _muleServer);
        adoptGenericSession(_n4CacheSession);
    }
    
    
    /**
     * Going through adoptEsbSession puts this session in both _sessions and _esbSessions, so it
     * receives the ESB fan-out and is terminated with the router.
     */
    private void startEcn4(@NotNull Config inConfig)
    {
        BridgeEsbSession esbSession = new BridgeEsbSession(this, inConfig, _nodesCacheSession, _n4CacheSession, _muleServer);
        adoptEsbSession(esbSession);
    }
    
    
    /**
     * Each action has its own try block, so a failing action is logged and the rest of the batch
     * still runs in order.
     */
    private void processActions(@NotNull List<Action> inActions)
    {
        for (Action action : inActions)
        {
            try {
                processOneAction(action);
            }
            catch (Exception e) {
                _logger.error("processActions: exception on action: " + action, e);
            }            
        }
    }
    
    
    /**
     * Unknown kinds and unknown message ids both arrive here as null, and the action is logged and
     * dropped. An unknown message id is logged twice, once in the factory and once here.
     */
    private void processOneAction(@NotNull Action inAction)
    {
        ActionProcessor processor = processorFactory(inAction);
        
        if (processor == null)
            _logger.error(BridgeUtil.fmt(this, "processAction: No processor found for action: " + inAction));
        else
            processor.process();
    }
    
    
    @Nullable
    private ActionProcessor processorFactory(@NotNull Action inAction)
    {
        // Each cast relies on getKind matching the action's class; a mismatch throws
        // ClassCastException, which processActions catches and logs.
        switch (inAction.getKind())
        {
            case BRIDGE_PROTOCOL_MESSAGE:
                return bridgeProtocolMessageActionFactory((BridgeProtocolMessageAction) inAction);
        
            case NODE_STATUS_UPDATE:
                return new NodeStatusUpdateActionProcessor((NodeStatusUpdateAction) inAction, this);

            case EXTEND_STATUS_UPDATE:
                return new ExtendStatusUpdateActionProcessor((ExtendStatusUpdateAction) inAction, this,
                                                             _nodesCacheSession);

            case TRANSACTION:
                return new RouterPostingActionProcessor(inAction, this);
            
            default:
                return null;
        }
    }
    
    
    
    @Nullable
    private ActionProcessor bridgeProtocolMessageActionFactory(@NotNull BridgeProtocolMessageAction inAction)
    {
        // Only the ids listed below have processors; any other id, such as 4 or 5, is logged by
        // its BridgeProtocolMessageId name and yields null.
        int messageId = inAction.getMessage().getMessageID();
        
        // message ids of the bridge protocol
        switch (messageId)
        {
            case 1:
                return new BridgeProtocolInitProcessor(inAction, this, _nodesCacheSession);
                
            case 2:
                return new BridgeProtocolGetAllProcessor(inAction, this, _n4CacheSession);    
                
            
            case 3:
                return new BridgeProtocolPurgeAllProcessor(inAction ,this);
                
            
            case 6:
                return new BridgeProtocolReadyProcessor(inAction, this);
                
                
            case 7:
                return new BridgeProtocolPutProcessor(inAction, this);
            
            case 8:
                return new BridgeProtocolRemoveProcessor(inAction, this);
            
            case 9:
                // The shutdown processor is the only one in this switch built without a reference
                // to the router.
                return new BridgeProtocolShutdownProcessor(inAction);

            case 14:
                return new BridgeProtocolControlProcessor(inAction, this, _nodesCacheSession);
                
            case 15:
                return new BridgeProtocolUpdateProcessor(inAction, this);
                
            case 19: 
                return new BridgeProtocolGetCachedFileProcessor(inAction, this, _n4CacheSession);
                    
            default:
                _logger.error(BridgeUtil.fmt(this, "bridgeProtocolMessageActionFactory: No processor found for message id " +
                                                BridgeProtocolMessageId.toString(messageId)));
                return null;
        }
    }
    
    
    @NotNull public String getScopeName()
    {
        return _scopeName;
    }

    public N4CacheSession getN4CacheSession()
    {
        return _n4CacheSession;
    }


    public NetworkNodesCacheSession getNetworkNodesCacheSession()
    {
        return _nodesCacheSession;
    }


    /**
     * Overwrites the node's _info with tag#count parts, leaving a part out when its source is
     * missing or reports -1. Example: router queue 2, objects queue 0, protocol sum 8, no ESB
     * session and 120 cached objects give "inq#2 noq#0 xoq#8 o#120".
     */
    public void updateNode(@NotNull NetworkNode inNode)
    {
        // get queue sizes ------------------------------------------------------------------
        int numXpsOutputQueueElements     = getBridgeToXpsOutputQueueSize();
        int numEsbOutputQueueElements     = getBridgeToEsbOutputQueueSize();
        // get queue sizes ------------------------------------------------------------------


        // Add strings for updating nodes entry  
        
        String inputQueueSizeString = "inq#" + getRouterQueueSize();                       
        String n4QueueSizeString    = _n4CacheSession == null ? ""
                                                              : " noq#" + _n4CacheSession.getTotalQueueSize();
        String xpsQueueSizeString   = numXpsOutputQueueElements == -1 ? ""
                                                                      : " xoq#" + numXpsOutputQueueElements;
        String esbQueueSizeString   = numEsbOutputQueueElements == -1 ? ""
                                                                      : " eoq#" + numEsbOutputQueueElements;
        String objCacheSizeString   = _n4CacheSession == null ? ""
                                                              : " o#" + _n4CacheSession.getObjectsCacheSize();

        inNode._info = inputQueueSizeString +
                       n4QueueSizeString    +
                       xpsQueueSizeString   +
                       esbQueueSizeString   +
                       objCacheSizeString;
        
    }


    private final Logger _logger = Logger.getLogger(BridgeRouterSession.class);
    
    private final String _scopeName;                          //  Scope name from the config
    private final BridgeMuleServer _muleServer;               //  Shared Mule server
    
    /**
     * Every adopted session, including both cache sessions and each session also held in a typed
     * list; terminate walks this list.
     */
    private final List<AbstractSession> _sessions;
    /**
     * Protocol sessions only; the fan-out, writer, count and queue-size methods read it under its
     * own monitor.
     */
    private final List<BridgeProtocolSession> _xpsSessions;
    private final List<BridgeEsbSession> _esbSessions;
    private final List<CommandLineSession> _commandLineSessions;
    
    /**
     * Set once during construction; the post methods check it for null, while other methods use it
     * directly.
     */
    private NetworkNodesCacheSession _nodesCacheSession;
    private N4CacheSession _n4CacheSession;
    private AbstractSocketListener _xpsSocketListener;
    private CommandLineListenerLauncher _commandLineListenerLauncher;
    
    
    /**
     * Passed to AbstractSession as the action group size.
     */
    private static final int MAX_ACTION_GROUP_SIZE = 50;
}
