package com.talbero.bridged.bridge2.session.n4interface;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.bridged.bridge2.actions.TransactionAction;
import com.talbero.bridged.bridge2.esb.BridgeMuleServer;
import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.bridged.bridge2.session.n4interface.actionprocessors.N4MuleTransactionProcessor;
import com.talbero.bridged.bridge2.session.n4interface.actionprocessors.N4TransactionProcessor;
import com.talbero.bridged.bridge2.session.n4interface.safeq.SafeTransactionQueue;
import com.talbero.bridged.bridge2.session.networknodesinterface.BridgeNetworkNodeInMemorySource;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.bridged.bridgedaemon.messages.TransactionElement;
import com.talbero.bridged.bridgedaemon.process.XpsOriginators;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.JmsSyncPollingTask;
import com.talbero.framework.esb.server.configuration.ESBActiveMQBridge;
import com.talbero.framework.esb.server.configuration.ESBNodeTypeEnum;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NetworkNodeCacheManager;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.mule.GetDomainModelTask;
import com.talbero.xpscache.util.BatchKeys;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.util.PerfCollector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;

/**
 * This is a session for managing N4 cache.  It talks to N4 to hydrate the cache, and manages the in-memory cache
 * of hydrated XpsObjects.
 *
 */

public class N4CacheSession
        extends AbstractSession
{

    private ExecutorService _highQexecutor;
    private ExecutorService _lowQexecutor;
    private List<JmsSyncPollingTask> _runningTasks = new ArrayList<JmsSyncPollingTask>();
    private ExecutorService _fixedThreadPool;
    private NetworkNode _applicationNode;
    private NetworkNodeCacheManager _networkNodeCacheManager;

    /**
     * Contains a flag specifying whether N4 is ready for cache load.
     * <ul>
     * <li>The flag is initially NULL, until N4 answers the readiness request.
     * <li>We wait for the flag to reach TRUE or FALSE before starting cache load.
     * <li><b>Note:</b> This flag is <b>not</b> synchronized, as it is written from another thread and
     * only read after the latch has been released.
     * </ul>
     */
    private volatile BooleanTriStateEnum _isReadyForCacheLoad;
    /**
     * Latch, which waits for N4 to be ready for cache load.
     */
    private CountDownLatch _readyForCacheLoad;

    /**
     * Latch, which waits for N4 queue to be empty in order to start cache load.
     */
    private CountDownLatch _bridgeQueueSizeLatch;
    /**
     * Mule client for messaging with N4.
     */
    private final MuleClient _muleClient;
    /**
     * Client helper.
     */
    private ClientHelper _clientHelper;
    /**
     * Disk queue of the transactions for N4 (with Extend); null while its constructor replays the
     * stored ones, which are on disk already.
     */
    private SafeTransactionQueue _safeTransactionQueue;
    /**
     * Flag if we're stopped or not.
     */
    private volatile boolean _stopped;

    /**
     * Flag if we're hydrating the cache on startup.
     * When this flag is true, we queue incoming N4 changes and process them after the cache load is complete.
     */
    private volatile boolean _initHydrationInProgress;

    /**
     * Flag if we're synchronizing the cache contents with N4.
     * When this flag is true, we queue incoming N4-bridge changes and process them after the cache load is complete.
     */
    private volatile boolean _extendResyncInProgress;


    /**
     * Timeout in milliseconds after inbound stops before extended resync starts.
     */
    private long _extendResyncIdleMilliseconds;

    /**
     * Duration in milliseconds used to extend resync of yard map contents after N4-Bridge inbound activity
     */
    private long _extendResyncTimeoutMilliseconds;

    /**
     * Count of items to fetch in a single N4 resync request.
     */
    private int _keysChunkSize;

    private final String _baseCacheName;
    private final String _scopeName;

    /**
     * Instance of cache directly owned by this object.  Keyed by the N4 high level object keys.
     */
    private final CacheContentsInfo _hydratedObjectsCache = new CacheContentsInfo();

    /**
     * Queue of inbound change that must be played after a resync.  Must hold the resync state mutex before
     * touching this data.
     */
    private final List<Object> _inboundPendingQueue = new ArrayList<Object>();

    /**
     * Mutex guarding the resync state flags, the pending queue and the hydrated cache.
     */
    private final Object _resyncStateMutex = new Object();

    private final PerfCollector _cacheTransactionTimes = new PerfCollector("Tx Time", 50, 45000L);
    private final PerfCollector _cacheTransactionElementTimes = new PerfCollector("Tx Element Time", 50, 45000L);
    private final PerfCollector _cacheTransactionSizes = new PerfCollector("Tx Size", 50, 45000L);
    private final PerfCollector _n4InboundTravelTimes = new PerfCollector("N4 Travel Time", 50, 45000L);



    private final BridgeMuleServer _muleServer;
    private final Logger _logger = Logger.getLogger(N4CacheSession.class);

    public static final String BRIDGE_ORIGINATOR_PREFIX = "BRIDGE.";

    private static final long RESYNC_SLEEP_INTERVAL_MILLISECONDS = 100L;

    private static final int MAX_ACTION_GROUP_SIZE = 100;


    /**
     * Constructor.
     * @param inRouter - The router that created this session.
     * @param inConfig - The configuration for this session.
     * @param inApplicationNode - network node that corresponds to the bridge application
     * @param inNetworkNodeCacheManager - network node cache manager that will track bridge clients
     * @param inMuleServer - the mule ESB server
     */
    public N4CacheSession(
            @NotNull AbstractSession inRouter,
            @NotNull Config inConfig,
            @NotNull NetworkNode inApplicationNode,
            @NotNull NetworkNodeCacheManager inNetworkNodeCacheManager,
            @NotNull BridgeMuleServer inMuleServer)
    {
        super("N4-CACHE-SESSION", "N4", inRouter, MAX_ACTION_GROUP_SIZE);
        _isReadyForCacheLoad = BooleanTriStateEnum.NULL;
        _readyForCacheLoad = new CountDownLatch(1);
        _bridgeQueueSizeLatch =  new CountDownLatch(1);
        _muleServer = inMuleServer;
        // The client is built on the server's context before the callback is registered, so N4
        // messages arriving from this point can already be answered through this session.
        _muleClient = new DefaultLocalMuleClient(_muleServer.getMuleContext());
        _muleServer.registerN4MessageHandlerCallback(this);
        _stopped = false;
        // Starts true so that any N4 change delivered during the boot load is queued rather than
        // applied to a cache that is about to be replaced by initialize.
        _initHydrationInProgress = true;
        _extendResyncInProgress = false;
        // Drops the first character of the configured scope name; the trimmed value is used for
        // the client helper, the cache name and the bridge queue size lookup, so all three must
        // agree on the same form.
        _scopeName = inConfig._scopeName.substring(1);
        _clientHelper = new ClientHelper(_scopeName);
        _baseCacheName = "XPS:" + _scopeName;
        
        _extendResyncIdleMilliseconds  = inConfig._extendResyncIdleMilliseconds;
        _extendResyncTimeoutMilliseconds = inConfig._extendResyncTimeoutMilliseconds;
        _keysChunkSize  = inConfig._defaultKeysChunkSize;
        _applicationNode = inApplicationNode;
        _networkNodeCacheManager = inNetworkNodeCacheManager;
        // Replays the transactions left on disk before the load, so their journal reaches N4 while
        // the load waits for the N4-Bridge queue to get empty.
        try {
            _safeTransactionQueue = new SafeTransactionQueue(inConfig, this);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open the safe transaction queue", e);
        }
        // Runs the whole cache load inside the constructor, so construction blocks until N4 is
        // ready and hydration is done, and it throws if N4 reports it is not ready.
        initCache(inConfig);
    }

    private void postNodeStatus(NodeStatus inNodeStatus)
    {
        _applicationNode._state = inNodeStatus;
        _networkNodeCacheManager.putNetworkNode(_applicationNode);
    }


    /**
     * Blocks the calling thread until the N4-Bridge queue size reaches zero, polling every 5
     * seconds from a helper thread and marking the node RECOVERING while messages remain.
     */
    private void waitIfMessagesInN4BridgeQueue()
    {
        postNodeStatus(NodeStatus.WAITING);
        // build a Runnable to wait until the N4-Bridge queue is empty
        Runnable waitForEmptyQueueTask = new Runnable() {
            public void run() {
                try {
                    long bridgeQueueSize = ESBServerHelper.getBridgeQueueSize(_muleServer.getMuleContext(), _scopeName);
                    while ( bridgeQueueSize > 0L) {
                        postNodeStatus(NodeStatus.RECOVERING);
                        Thread.sleep(5000L);
                        bridgeQueueSize = ESBServerHelper.getBridgeQueueSize(_muleServer.getMuleContext(), _scopeName);
                    }
                } catch (Exception e) {
                    // A failed size query fails the node, and the waiter below stops startup.
                    _logger.error(e);
                    postNodeStatus(NodeStatus.FAILED);
                } finally {
                    _bridgeQueueSizeLatch.countDown();
                }
            }
        };

        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(waitForEmptyQueueTask);
        LogUtils.forceLogAtInfo(_logger, "Waiting for N4-Bridge queue to get empty ...");
        try {
            _bridgeQueueSizeLatch.await();
        } catch (InterruptedException e) {
            // An interrupt during the wait aborts startup as an unchecked exception, and the
            // finally block still shuts down the helper executor.
            throw new RuntimeException(e);
        } finally {
            service.shutdown();
        }
        if (NodeStatus.FAILED.equals(_applicationNode._state)) {
            throw new RuntimeException("FATAL error: Cannot read the size of the N4-Bridge queue.");
        }
        LogUtils.forceLogAtInfo(_logger, "N4-Bridge queue is empty");
    }



    /**
     * Polls N4 every 5 seconds until it answers TRUE or FALSE, then blocks on the latch. FALSE, or
     * a failed call, marks the node FAILED and aborts startup; TRUE moves the node to LOADING.
     */
    private void waitForN4ReadySignal() {
        postNodeStatus(NodeStatus.WAITING);
        // build a Runnable to wait for the signal from N4 that it is READY for the cache load
        Runnable isReadyForCacheLoadThread = new Runnable() 
        {
        	public void run() 
            {                   
                try 
                {
                    // The flag stays NULL until N4 gives a definite answer, so a NULL reply keeps
                    // the loop polling. An exception from the call ends the loop with the flag
                    // still NULL, which the waiting thread treats as not ready.
                    while( BooleanTriStateEnum.NULL.equals(_isReadyForCacheLoad))
                    {
                    	_isReadyForCacheLoad = _clientHelper.syncCallToN4IsReadyForCacheLoad(_muleClient);
                        Thread.sleep(5000);
                    }
				} catch (Exception e) 
				{
					_logger.error(e);
				} finally {
                	// The only countdown, after the final flag value is written; the flag is
                	// volatile so the waiting thread reads the value written here.
                	_readyForCacheLoad.countDown();
				}
            }
        };
        ExecutorService service = Executors.newSingleThreadExecutor();
    	service.execute(isReadyForCacheLoadThread);
		LogUtils.forceLogAtInfo(_logger, "Waiting for READY signal from N4...");
        try {
			_readyForCacheLoad.await();
		} catch (InterruptedException e) {
            throw new RuntimeException(e);
		} finally {
            service.shutdown();
        }
        if(!BooleanTriStateEnum.TRUE.equals(_isReadyForCacheLoad)) {
            postNodeStatus(NodeStatus.FAILED);
            throw new RuntimeException("FATAL error: Cannot load internal cache. Please check your scope coordinates!");
        }
        LogUtils.forceLogAtInfo(_logger, "N4 is READY to serve requests");
        postNodeStatus(NodeStatus.LOADING);
    }

    //
    // CACHE MANAGEMENT
    //

    
    private void initCache(Config inConfig) 
    {        
        AppSettings appSettings = inConfig.getAppSettings();
        AppSetting miscSetting = appSettings.getSetting("com.talbero.shared.test.files.MISC");
        AppSetting objSetting = appSettings.getSetting("com.talbero.shared.test.files.OBJ");
        AppSetting seedSetting = appSettings.getSetting("com.talbero.shared.test.files.SEED");
        AppSetting yardSetting = appSettings.getSetting("com.talbero.shared.test.files.YARD");
        // A SEED file setting takes precedence over the MISC/OBJ pair; only when none of these
        // file settings is set does the session contact N4.
        if( (seedSetting.asString(StringUtils.EMPTY) != null) && (!seedSetting.asString(StringUtils.EMPTY).isEmpty()))
        {
            // initialize with XML Dump
            loadYardFromFile(yardSetting.asFile(), ObjectTypeEnum.MISC);
            loadCacheFromXmlDumpFile(seedSetting.asFile(), ObjectTypeEnum.DOMAIN_MODEL);
        }
        else if( (miscSetting.asString(StringUtils.EMPTY) != null) && (!miscSetting.asString(StringUtils.EMPTY).isEmpty()) &&
                    (objSetting.asString(StringUtils.EMPTY) != null) && (!objSetting.asString(StringUtils.EMPTY).isEmpty()))
        {
            loadCacheFromFile(miscSetting.asFile(), ObjectTypeEnum.MISC);
            loadCacheFromFile(objSetting.asFile(), ObjectTypeEnum.DOMAIN_MODEL);
        }
        else
        {               
            // Normal boot            
            waitIfMessagesInN4BridgeQueue();
            waitForN4ReadySignal();
            preLoading();
            loadMiscObjects();
            hydrateCacheUsingThreadPool();
            postLoading();
        }
    }
    
    
    private void initNetworkNodes()
    {
        if(((BridgeNetworkNodeInMemorySource) _networkNodeCacheManager.getNetworkNodeDataSource()).isInitialized())
        {
            // the in-memory node source is already populated
            return;
        }
        _logger.warn("Get network nodes info from N4");
        _networkNodeCacheManager.getAllNodes();
        
    }

    
    /**
     * A Mule failure here is only logged, and startup continues with the load.
     */
    private void preLoading()
    {
        try
        {
            _clientHelper.syncCallToN4PreLoading(_muleClient);
        }
        catch (MuleException eM)
        {
            _logger.error(eM.toString());
        }
    }
    
    
    /**
     * Starts the n4-to-bridge service and then the JMS polling consumers. Running this after
     * hydration keeps live N4 traffic out of the cache until the load and its replay are complete.
     */
    private void postLoading()
    {
        try
        {
            // post loading cache activation
            _clientHelper.syncCallToN4PostLoading(_muleClient);
         
            // enable n4-to-bridge
            _muleServer.getMuleContext().getRegistry().lookupService("n4-to-bridge-service").start();
            
            ESBActiveMQBridge generator = new ESBActiveMQBridge();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("brokerURL", getFailoverUrl(generator));
            // Both the high and low queue names end with the site coordinate, so each bridge reads
            // the priority queues for its own site.
            data.put("paramQueueName", "n4." + ClientHelper.PRIORITY_HIGH + "." + generator.getSiteCoordinate());
            data.put("paramDestinationContext", EsbConfigurationTypeEnum.N4_BRIDGE);
            data.put("paramDestinationService", "vm://n4.toBridge");
            data.put("paramIsTransacted", Boolean.FALSE);
            data.put("paramESBClient", new org.mule.module.client.MuleClient(_muleServer.getMuleContext()));
            
            String id = "bridge_" + generator.getHostname() + "_" + generator.getAmqPort() + "_hi";
            ThreadFactory threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), id);
            
            _highQexecutor = Executors.newFixedThreadPool(generator.getNumberOfHighPriorityQueueConsumers(), threadFactory);
            
            for (int i = 0; i < generator.getNumberOfHighPriorityQueueConsumers(); i++)
            {
                // The same map instance is changed on every pass; each task gets its own client ID
                // only if JmsSyncPollingTask copies or reads the map values when it is
                // constructed.
                data.put("paramClientID", id + "_" + i);
                JmsSyncPollingTask task = new JmsSyncPollingTask(data);
                _runningTasks.add(task);
                _highQexecutor.execute(task);
            }
            
            id = "bridge_" + generator.getHostname() + "_" + generator.getAmqPort() + "_lo";
            threadFactory = new NamedThreadFactory(Executors.defaultThreadFactory(), id);
            _lowQexecutor = Executors.newFixedThreadPool(generator.getNumberOfLowPriorityQueueConsumers(), threadFactory);
            // The low-priority map is copied from the high one so it inherits the broker URL and
            // destination settings and only the queue name and client ID are overridden.
            Map<String, Object> data2 = new HashMap<String, Object>(data);
            for (int i = 0; i < generator.getNumberOfLowPriorityQueueConsumers(); i++)
            {
                data2.put("paramQueueName", "n4." + ClientHelper.PRIORITY_LOW + "." + generator.getSiteCoordinate());
                data2.put("paramClientID", id + "_" + i);
                JmsSyncPollingTask task = new JmsSyncPollingTask(data2);
                _runningTasks.add(task);
                _lowQexecutor.execute(task);
            }            
        }
        catch (MuleException eM)
        {
            // Without the inbound service the node gets no N4 changes, so it fails and startup
            // stops. Executors created before the failure may stay null, and terminate guards
            // each shutdown call with a catch.
            postNodeStatus(NodeStatus.FAILED);
            throw new IllegalStateException("Unable to start the N4 inbound service", eM);
        }
    }

    /**
     * DEV nodes connect directly over tcp to the dev broker on port 61400. Other nodes get an
     * ActiveMQ failover URL listing the center URLs joined with ",", with a JMS prefetch limit of
     * 5.
     */
    private String getFailoverUrl(ESBActiveMQBridge inGenerator)
    {
     StringBuilder buffer = new StringBuilder();
     if (ESBNodeTypeEnum.DEV.equals(inGenerator.getNodeType()))
     {
         buffer.append("tcp://");
         buffer.append(inGenerator.getN4DevAmqUrl());
         buffer.append(":");
         buffer.append(61400);
     }
     else
     {
         buffer.append("failover:(");
         buffer.append(inGenerator.centerURLs(","));
         buffer.append(")?jms.prefetchPolicy.all=5");
     }
     return buffer.toString();
    }

    /**
     * Loads the cache contents from an XML dump file.
     *
     * @param inFile the file to read.
     * @param inObjectType the type of objects being loaded, used for logging
     */
    private void loadCacheFromXmlDumpFile(@NotNull File inFile, @NotNull ObjectTypeEnum inObjectType) {
        if (_logger.isInfoEnabled()) {
            _logger.info("Bootstrapping " + inObjectType + " cache data from file '"
                    + inFile.getAbsolutePath() + "'...");
        }
        CachePersister cachePersister = new CachePersister();
        Map<String, XpsObject> objectMap = new HashMap<String, XpsObject>();
        cachePersister.readCacheFromXmlDumpFile(objectMap, inFile);
        if (_logger.isInfoEnabled()) {
            _logger.info("Import of " + inObjectType + " cache data is complete.");
        }


        if (_logger.isInfoEnabled()) {
            _logger.info("Importing  " + objectMap.size() + " objects into bridged");
        }

        // Replaces the domain model contents with every object read from the dump; objects that
        // share a map key in the dump appear only once.
        getCacheContentsInfo().initialize(objectMap.values());

    }

    private void loadYardFromFile(@NotNull File inFile, @NotNull ObjectTypeEnum inObjectType) 
    {
        if (_logger.isInfoEnabled()) {
            _logger.info("Importing " + inObjectType + " cache data from file '"
                    + inFile.getAbsolutePath() + "'...");
        }

        try
        {
            byte[] yardFileBytes = FileUtils.readFileToByteArray(inFile);
            putFile("yard.nyd", yardFileBytes, "XPS");
            
            if (_logger.isInfoEnabled()) {
            _logger.info("Import of " + inObjectType + " cache yard data is complete.");
            }

        }
        catch (IOException ioException)
        {
            // A read failure is logged only at INFO and startup continues, so a bad yard file
            // leaves no "yard.nyd" misc object.
            if (_logger.isInfoEnabled()) {
                _logger.info("Import of " + inObjectType + " cache yard data failed with this exception:"
                + ioException, ioException);
            }
        }
    }

    /**
     * Wraps raw file bytes in an XpsObject whose metadata is zero apart from the originators and
     * key, then stores it as a misc object under inKey. Null bytes are ignored.
     */
    private void putFile(@NotNull String inKey, @Nullable byte[] inFileBytes, @NotNull String inOriginatorId)
    {
            if (inFileBytes == null) 
            {
                return;
            }
            XpsObjectMetadata meta = new XpsObjectMetadata(
                    XpsOriginators.XPS,
                    inOriginatorId,
                    "",
                    0L,
                    0,
                    0L,
                    inKey,
                    0);

            XpsObject xpsObject = new XpsObject(meta, inFileBytes.length);
            xpsObject.writeByteArray(inFileBytes);
            
            getCacheContentsInfo().putMiscObject(inKey, xpsObject);
    }
    
    public void loadCacheFromFile(@NotNull File inFile, @NotNull ObjectTypeEnum inObjectType)
    {
        if (_logger.isInfoEnabled()) {
            _logger.info("Importing " + inObjectType + " cache data from file '"
                    + inFile.getAbsolutePath() + "'...");
        }
        CachePersister cachePersister = new CachePersister();
        Map<String, XpsObject> objectMap = new HashMap<String, XpsObject>();
        try{
            cachePersister.readCacheFromFile(objectMap, inFile);
            if (_logger.isInfoEnabled()) {
                _logger.info("Import of " + inObjectType + " cache data is complete.");
            }
            // MISC files fill the misc object map keyed as read; any other type fills the domain
            // model objects.
            if(ObjectTypeEnum.MISC == inObjectType)
            {
                getCacheContentsInfo().initializeMiscObjects(objectMap);
            }
            else{

                getCacheContentsInfo().initialize(objectMap.values());
            }
        } catch (IOException e) {

            if (_logger.isInfoEnabled()) {
                _logger.info("Import of " + inObjectType + " cache data failed with this exception:" + e, e);
            }
        }

    }


    // Although the name of the method is getPersistedData, it is not reading from a file, but retrieving the data from N4 with the help of ClientHelper.
    // 1. Retrieve the table ids by calling N4 via the mule client
    // 2. Create a fixed thread pool and a CompletionService for the tasks and futures
    // 3. Split the table ids into batches of 20
    // 4. Create a task for each batch and submit it to the completion service
    // 5. Collect the results of all tasks into the persisted data collection
    // 6. Return the persisted data
    public Collection<XpsObject> getPersistedData() {
        Collection<XpsObject> persistedData = new ArrayList<XpsObject>();
        try {
            Collection<Integer> tableIdCollection = _clientHelper.syncCallToN4GetTableIds(_muleClient);

            //create fixed size thread pool executor service
            _fixedThreadPool = Executors.newFixedThreadPool(5);
            //create completion service
            CompletionService<Collection<XpsObject>> completionService =
                    new ExecutorCompletionService<Collection<XpsObject>>(_fixedThreadPool);

            //Partition table Id Collection
            BatchKeys<Integer> tableIdBatch = new BatchKeys<Integer>(tableIdCollection.toArray(new Integer[tableIdCollection.size()]), 20);
            int noOfTasks = 0;
            for (Integer[] tableIds : tableIdBatch) {
                GetDomainModelTask getDomainModelTask = new GetDomainModelTask(tableIds, _clientHelper, _muleClient);
                completionService.submit(getDomainModelTask);

                //increase number of task counter by 1
                noOfTasks++;
            }
            // Takes exactly as many results as tasks were submitted, collecting them in completion
            // order rather than submission order.
            for (int i = 0; i < noOfTasks; i++) {
                Future<Collection<XpsObject>> future = null;
                try {
                    future = completionService.take();
                    if (future != null) {
                        try {
                            Collection<XpsObject> xpsObjectCollection = future.get();
                            persistedData.addAll(xpsObjectCollection);
                        } catch (ExecutionException e) {
                            _logger.error("Error getting the domain model " + e);
                            _fixedThreadPool.shutdownNow();
                            throw new IllegalStateException("Unable to fetch persisted data", e);
                        }
                    }
                } catch (InterruptedException e) {
                    _logger.error("Error getting the future domain model " + e);
                    _fixedThreadPool.shutdownNow();
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Unable to fetch persisted data", e);
                }
            }
            _fixedThreadPool.shutdown();
            // Cleared after shutdown so that terminate only handles a pool that is still in use by
            // an unfinished load.
            _fixedThreadPool = null;
        } catch (MuleException e) {
            throw new IllegalStateException("Unable to fetch persisted data", e);
        }
        return persistedData;
    }

    @Override
    public void terminate()
    {
        _logger.info("Terminating.");
        try
        {
            for (JmsSyncPollingTask task : _runningTasks)
            {
                task.stop();    
            }
            _runningTasks.clear();            
        }
        catch (Exception eG)
        {
            _logger.error(ExceptionUtils.getStackTrace(eG));
        }

        try
        {
            // The executors are null if postLoading never reached them, for example after
            // file-based boot; the catch absorbs the resulting exception so the rest of shutdown
            // still runs.
            _highQexecutor.shutdown();
        }
        catch (Exception eG)
        {
            _logger.error(ExceptionUtils.getStackTrace(eG));
        }
        
        try
        {
            _lowQexecutor.shutdown();
        }
        catch (Exception eG)
        {
            _logger.error(ExceptionUtils.getStackTrace(eG));
        }   

        if (_fixedThreadPool != null)
        {
            _fixedThreadPool.shutdown();
            try
            {
                // Gives in-flight domain model tasks up to 5 seconds to finish before they are
                // interrupted.
                _fixedThreadPool.awaitTermination(5, TimeUnit.SECONDS);
                if (!_fixedThreadPool.isTerminated())
                {
                    _fixedThreadPool.shutdownNow();
                }
            }
            catch (InterruptedException eG)
            {
            }
            _fixedThreadPool = null;
        }
        
        if (_muleServer != null)
        {
            _muleServer.dispose();            
        }
        
        super.terminate();
        _safeTransactionQueue.shutdown();
        
        // Set last, after super.terminate, so the flag only reads true once all shutdown steps
        // have run.
        _stopped = true;
    }

    /**
     * Processes the given actions.
     *
     * @param inActions - A list of actions to be processed in action group order.
     */
    @Override
    public void handleNormalActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handleNormalActions: " + inActions));

        processActions(inActions);
    }

    @Override
    public void handlePriorityActions(@NotNull List<Action> inActions)
    {
        _logger.trace(BridgeUtil.fmt(this, "handlePriorityActions: " + inActions));

        processActions(inActions);
    }
    
    /**
     * determines if object is in cache
     *
     * @param inMetadata - metadata of the object to be checked
     * @return whether or not object is in cache or not
     */
    public boolean objectExistsInCache(@NotNull XpsObjectMetadata inMetadata)
    {
        // Reads the cache without taking the mutex; callers that need a result consistent with a
        // concurrent change must hold the mutex themselves, as processInboundPendingQueue does.
        XpsObject obj = _hydratedObjectsCache.get(inMetadata.getCacheMapKey());
        return(obj != null);
    }

    @NotNull
    public Collection<XpsObject> getObjectsForTable(int inTableId)
    {
        synchronized(_resyncStateMutex)
        {
            return _hydratedObjectsCache.getObjectsForTable(inTableId);
        }
    }

    @Nullable
    public byte[] getMiscObjectBytes(String inFileId)
    {
        return _hydratedObjectsCache.getMiscObjectBytes(inFileId);
    }

    @NotNull
    public CacheContentsInfo getCacheContentsInfo()
    {
        return _hydratedObjectsCache;
    }

    public int getObjectsCacheSize()
    {
        return getCacheContentsInfo().size();
    }

    public long getCacheTransactionTimeMs()
    {
        return( (long)_cacheTransactionTimes.getAverage() );
    }
    
    public long getCacheTransactionElementTimeMs()
    {
        return( (long)_cacheTransactionElementTimes.getAverage() );
    }
    
    public long getCacheTransactionSize()
    {
        return( (long)_cacheTransactionSizes.getAverage() );
    }
    
    public long getN4ToBridgeTravelTimeMs()
    {
        return( (long)_n4InboundTravelTimes.getAverage() );
    }
    
    /**
     * Stuff on a new performance collector event
     * @param inTotalDurationMs - number of milliseconds the transaction took
     * @param inNumElements - number of elements in the transaction
     */
    public void recordTransactionPerformance(
            double inTotalDurationMs, 
            int    inNumElements)
    {
        // The per-element time is total divided by count, for example 90 ms over 30 elements
        // records 3 ms. Zero elements gives infinity or NaN under double division.
        double msPerElement = inTotalDurationMs / inNumElements;
        _cacheTransactionTimes.recordEvent(inTotalDurationMs);
        _cacheTransactionElementTimes.recordEvent(msPerElement);
        _cacheTransactionSizes.recordEvent(inNumElements);
    }
    
    /**
     * Stuff on a new performance collector event
     * @param inDurationMs - number of milliseconds the transaction took
     */
    public void recordN4ObjectCacheInboundTravelTime(double inDurationMs)
    {
        _n4InboundTravelTimes.recordEvent(inDurationMs);
    }
    
    
    /**
     * Applies an echoed transaction element to the cache and posts it to the router.
     * @param inElement the transaction element to handle echo for
     */
    public void handleEchoTransactionElement(@NotNull TransactionElement inElement)
    {
        synchronized(_resyncStateMutex)
        {
            // Action kinds 1, 2 and 3 map to insert, update and delete. An echo is applied right
            // away, even while a hydrate or resync is in progress, unlike the handleEntity
            // methods.
            switch(inElement.getActionKind())
            {
                case TransactionElement.ACTION_INSERT:
                    lockedHandleEntityInserted(inElement.getPutXpsObject(), new Travelogue("N4CacheSession.handleEchoTransactionElement"));
                    break;
                case TransactionElement.ACTION_UPDATE:
                    lockedHandleEntityUpdated(inElement.getPutXpsObject(), new Travelogue("N4CacheSession.handleEchoTransactionElement"));
                    break;
                case TransactionElement.ACTION_DELETE:
                    lockedHandleEntityDeleted(inElement.meta(), new Travelogue("N4CacheSession.handleEchoTransactionElement"));
                    break;
                default:
                    _logger.error(BridgeUtil.fmt(this, "handleEchoTransactionElement: No processor found for transaction element: " + inElement));
                    break;
            }
        }
    }
    
    //
    // POST ACTION HANDLERS (handle echos for N4 event processing)
    //

    private void processActions(@NotNull List<Action> inActions)
    {
        // Collect all transaction actions into a single processor
        N4TransactionProcessor processor = new N4MuleTransactionProcessor(this);

        for (Action action : inActions)
        {
            if (action.getKind() == ActionKind.TRANSACTION)
            {
                if (_safeTransactionQueue != null)
                    _safeTransactionQueue.postTransaction((TransactionAction) action);
                processor.addAction((TransactionAction) action);
            }
            else
                _logger.error(BridgeUtil.fmt(this, "processActions: Received invalid action kind: " + action));
        }

        processor.process();
    }


    protected void handleEntityDeleted(
            @NotNull XpsObjectMetadata inMetadata,
            @NotNull Travelogue inTravelogue)
    {
        synchronized(_resyncStateMutex)
        {
            // While hydration or an extended resync is running, changes are queued in arrival
            // order instead of being applied, so the initialize call cannot overwrite them and
            // they are replayed afterwards.
            if (!_initHydrationInProgress && !_extendResyncInProgress)
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityDeleted: " + inMetadata));
                lockedHandleEntityDeleted(inMetadata, inTravelogue);
            }
            else
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityDeleted queuing during hydrate/resync: " + inMetadata));
                // Deletes are queued as metadata and inserts or updates as whole objects; the
                // replay uses this type difference to tell them apart.
                _inboundPendingQueue.add(inMetadata);
            }
        }
    }


    protected void handleEntityInserted(
            @NotNull XpsObject inPutObject,
            @NotNull Travelogue inTravelogue)
    {
        synchronized(_resyncStateMutex)
        {
            if (!_initHydrationInProgress && !_extendResyncInProgress)
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityInserted: " + inPutObject));
                lockedHandleEntityInserted(inPutObject, inTravelogue);
            }
            else
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityInserted queuing during hydrate/resync: " + inPutObject));
                _inboundPendingQueue.add(inPutObject);
            }
        }
    }


    protected void handleEntityUpdated(
            @NotNull XpsObject inPutObject,
            @NotNull Travelogue inTravelogue)
    {
        synchronized(_resyncStateMutex)
        {
            if (!_initHydrationInProgress && !_extendResyncInProgress)
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityUpdated: " + inPutObject));
                lockedHandleEntityUpdated(inPutObject, inTravelogue);
            }
            else
            {
                _logger.debug(BridgeUtil.fmt(this, "handleEntityUpdated queuing during hydrate/resync: " + inPutObject));
                _inboundPendingQueue.add(inPutObject);
            }
        }
    }

    /**
     * Acknowledges in the safe queue every transaction up to the given one, once it was processed.
     */
    public void acknowledgeTransaction(@NotNull TransactionAction inAction)
    {
        if (_safeTransactionQueue != null)
            _safeTransactionQueue.acknowledgeTransaction(inAction);
    }

    public void handleTransactionElementWasPut(@NotNull XpsObject inPutObject)
    {
        synchronized(_resyncStateMutex)
        {
            lockedHydratedDataPut(inPutObject);
        }
    }

    public void handleTransactionElementWasRemoved(@NotNull XpsObjectMetadata inMetadata)
    {
        synchronized(_resyncStateMutex)
        {
            lockedHydratedDataRemove(inMetadata);
        }
    }

    /**
     * Objects flagged as deleted are removed and all others are put, in the map's iteration order,
     * all under one lock hold.
     */
    public void handleTransactionsElementsWereProcessed(@NotNull Map<String, XpsObject> inElements)
    {
        synchronized(_resyncStateMutex)
        {
            for (XpsObject obj : inElements.values())
            {
                if (obj.isDeleted())
                    lockedHydratedDataRemove(obj.meta());
                else
                    lockedHydratedDataPut(obj);

            }
        }
    }


    /**
     * Replays queued changes and clears both progress flags under the same lock hold. Because of
     * that, no new change can be queued between the replay and the flags being reset, so none is
     * lost.
     */
    private void processInboundPendingQueue()
    {
        synchronized(_resyncStateMutex)
        {
            for (Object o : _inboundPendingQueue)
            {
                if (o instanceof XpsObject)
                {
                    XpsObject obj = (XpsObject)o;
                    _logger.info("sendResyncCacheUpdatesToBridgeClients: Sending update of inbound queued: " + obj);

                    // A queued insert or update is sent as an update if the key is already cached
                    // after the load, and as an insert otherwise, so clients receive a kind that
                    // matches the cache state.
                    if(objectExistsInCache(obj.meta()))
                        lockedHandleEntityUpdated(obj, new Travelogue("N4CacheSession.processInboundPendingQueue"));
                    else
                        lockedHandleEntityInserted(obj, new Travelogue("N4CacheSession.processInboundPendingQueue"));
                }
                else if (o instanceof XpsObjectMetadata)
                {
                    XpsObjectMetadata meta = (XpsObjectMetadata)o;
                    _logger.info("sendResyncCacheUpdatesToBridgeClients: Sending delete for marked-deleted update of inbound queued: " + meta);
                    lockedHandleEntityDeleted(meta, new Travelogue("N4CacheSession.processInboundPendingQueue"));
                }
            }
            _inboundPendingQueue.clear();
            _initHydrationInProgress = false;
            _extendResyncInProgress = false;
        }
    }

    /**
     * These locked methods assume the caller holds the resync mutex. Each one changes the cache
     * before posting to the router, so anything that handles the post sees the new state.
     */
    private void lockedHandleEntityInserted(
            @NotNull XpsObject inPutObject,
            @NotNull Travelogue inTravelogue)
    {
        lockedHydratedDataPut(inPutObject);
        _router.post(new TransactionAction(this, TransactionElement.newInsertElement(inPutObject), inTravelogue));
    }


    private void lockedHandleEntityUpdated(
            @NotNull XpsObject inPutObject,
            @NotNull Travelogue inTravelogue)
    {
        // TODO: do we care to record this update by looking at the original and keeping note of what the original was?
        lockedHydratedDataPut(inPutObject);
        _router.post(new TransactionAction(this, TransactionElement.newUpdateElement(inPutObject), inTravelogue));
    }


    private void lockedHandleEntityDeleted(
            @NotNull XpsObjectMetadata inMetadata,
            @NotNull Travelogue inTravelogue)
    {
        lockedHydratedDataRemove(inMetadata);
        _router.post(new TransactionAction(this, TransactionElement.newRemoveElement(inMetadata), inTravelogue));
    }


    private void lockedHydratedDataPut(@NotNull XpsObject inPutObject)
    {
        _hydratedObjectsCache.put(inPutObject);
        _logger.debug(BridgeUtil.fmt(this, "lockedHydratedDataPut: " + inPutObject));
    }


    private void lockedHydratedDataRemove(@NotNull XpsObjectMetadata inMetadata)
    {
        _hydratedObjectsCache.remove(inMetadata);
        _logger.debug(BridgeUtil.fmt(this, "lockedHydratedDataRemove: " + inMetadata));
    }


    // receives the table ids and retrieves the domain model in a single thread
    private void hydrateCacheInSingleThread(){
        try {
            CodeTimer codeTimer = new CodeTimer(_logger,  Level.INFO);
            _logger.info("start hydration");
            Collection<Integer> tableIds = _clientHelper.syncCallToN4GetTableIds(_muleClient);
            Collection<XpsObject> hydratedObjects = new ArrayList<XpsObject>();
            for (int tableId : tableIds) {
                try {
                    CodeTimer tableCodeTimer = new CodeTimer(_logger,  Level.WARN);
                    _logger.warn("Starting to load Bridge Internal cache for table : " + tableId);
                    Collection<XpsObject> xpsObjects = _clientHelper.syncCallToN4GetDomainModel(_muleClient, tableId);
                    hydratedObjects.addAll(xpsObjects);
                    _logger.warn("Done loading Bridge Internal cache for table : " + tableId);
                    tableCodeTimer.report("Bridge Domain Model Hydration for table:" + tableId + " executed in ");
                }
                catch (MuleException e) {
                    _logger.error("error populating domain model inside bridge for table: " + tableId, e);
                }
            }

            // The initialize call runs before the replay so that the queued changes land on top of
            // the freshly loaded data rather than being overwritten by it.
            _hydratedObjectsCache.initialize(hydratedObjects);
            processInboundPendingQueue();
            _logger.info("hydration done, count of hydrated objects: " + hydratedObjects.size());

            codeTimer.report("Bridge Domain Model Hydration executed in ");
        } catch (MuleException e) {
            throw new IllegalStateException("Unable to initialize Mule.", e);
        }
    }

    private void hydrateCacheUsingThreadPool(){
        long startTime = System.currentTimeMillis();
        LogUtils.forceLogAtInfo(_logger,"Start loading domain model");
        Collection<XpsObject> hydratedObjects = getPersistedData();
        _hydratedObjectsCache.initialize(hydratedObjects);
        processInboundPendingQueue();
        long endTime = System.currentTimeMillis();
        LogUtils.forceLogAtInfo(_logger, "loading done in :" + (endTime - startTime) + "(ms), count of hydrated objects: " + hydratedObjects.size());
        postNodeStatus(NodeStatus.ACTIVE);
    }

    private void loadMiscObjects(){
        try{
            LogUtils.forceLogAtInfo( _logger, "Start loading miscellaneous objects");
            long startTime = System.currentTimeMillis();
            Collection<XpsObject> miscObjectsList = _clientHelper.syncCallToN4GetMiscObjects(_muleClient);
            // Misc objects load before the domain model. A Mule failure aborts startup, unlike a
            // failure in preLoading.
            _hydratedObjectsCache.initializeMiscObjects(miscObjectsList);
            long endTime = System.currentTimeMillis();
            LogUtils.forceLogAtInfo(_logger, "loading done in :" + (endTime - startTime) + "(ms)");
        }
        catch (MuleException e) {
            throw new IllegalStateException("Unable to load misc objects", e);
        }

    }

    /**
     * @return client instance
     */
    @NotNull
    public MuleClient getMuleClient()
    {
        return _muleClient;
    }
    
    /**
     * @return scope name
     */
    public String getScopeName()
    {
        return _scopeName;
    }
    
    
    //
    // INNER CLASSES
    //
    
    /**
     * XPS object type
     */
    private enum ObjectTypeEnum
    {
        MISC,
        DOMAIN_MODEL
    }
}
