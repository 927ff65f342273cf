/*
 * Routes cache map insert, update and delete events for one N4CacheSession to that session's
 * entity handlers. Each public handle method funnels into handleXpsObjectEvent. That method
 * records the event time, drops null objects and drops events whose originator name starts with
 * "BRIDGE.". It then runs one of three callback objects, which forward to the session along with a
 * fresh Travelogue. Updates first pass a stale check against a small LRU cache keyed by cache map
 * key, so an update older than one already seen for the same key is skipped. An update whose key
 * is absent from the session's cache contents is handled as an insert.
 */
package com.talbero.bridged.bridge2.session.n4interface;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talbero.bridged.util.BridgeUtil;
import com.talbero.community.message.Travelogue;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.XpsObject;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class for handling map inserts, updates and deletes.
 */

public class N4MessageHandler {

    /**
     * _lastMapEventTime starts at zero, so getLastMapEventTime returns 0 until the first event of
     * any kind arrives, including a null one.
     */
    public N4MessageHandler(@NotNull N4CacheSession inSession) {
        _session = inSession;
        _lastMapEventTime = 0L;
        _xpsObjectDeleteHandler = new XpsObjectDeleteHandler();
        _xpsObjectUpdateHandler = new XpsObjectUpdateHandler();
        _xpsObjectInsertHandler = new XpsObjectInsertHandler();
    }

    public void handleXpsObjectInsert(XpsObject inXpsObject) {
        handleXpsObjectEvent(inXpsObject, _xpsObjectInsertHandler);
    }

    public void handleXpsObjectUpdate(XpsObject inXpsObject) {
        // The stale check runs only for updates. A null object skips it and is then logged and
        // dropped in handleXpsObjectEvent. A non-stale update is stored in the LRU cache before it
        // is dispatched.
        if (inXpsObject != null && isStaleMessage(inXpsObject)) {
            return;
        }
        handleXpsObjectEvent(inXpsObject, _xpsObjectUpdateHandler);
    }

    public void handleXpsObjectDeleted(XpsObject inXpsObject) {
        handleXpsObjectEvent(inXpsObject, _xpsObjectDeleteHandler);
    }

    public long getLastMapEventTime() {
        return _lastMapEventTime;
    }

    public void handleXpsObjectEvent(XpsObject inXpsObject, IN4MessageHandlerCallback inMessageHandlerCallback) {
        // The time is stamped before any filtering, so null and bridge-originated events still
        // count as map activity.
        _lastMapEventTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        if (inXpsObject == null) {
            LOGGER.debug(BridgeUtil.fmt(_session, "handleXpsObjectEvent: Passed null object"));
            return;
        }
        // events originating from the bridge itself are not handled again
        if (inXpsObject.getOriginator().getName().startsWith("BRIDGE.")) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(BridgeUtil.fmt(_session, "handleXpsObjectEvent: Ignoring cache map event for our own update: " + inXpsObject));
            }
            return;
        }
        Travelogue travelogue = new Travelogue("N4MessageHandler.handleXpsObjectEvent", now);
        inMessageHandlerCallback.handle(inXpsObject, _session, travelogue);
        // Travel time is now minus the object's timestamp, clamped at zero, so a timestamp ahead
        // of the local clock records 0 instead of a negative value; e.g. now 1000 and timestamp
        // 1200 gives 0, while timestamp 900 gives 100.
        _session.recordN4ObjectCacheInboundTravelTime(Math.max(0, now - inXpsObject.getTimeStamp()));
    }

    /**
     * Each object of the failed journal is replayed as an update, so it goes through the stale
     * check and becomes an insert if its key is not in the cache contents.
     */
    public void handleJournalObjectFailure(Collection<XpsObject> inXpsObjects) {
        for (XpsObject xpsObject : inXpsObjects) {
            handleXpsObjectUpdate(xpsObject);
        }
    }

    public void removeMiscObject(XpsObject inXpsObject) {
        _session.getCacheContentsInfo().removeMiscObject(inXpsObject);
    }

    public void putMiscObject(XpsObject inXpsObject) {
        _session.getCacheContentsInfo().putMiscObject(inXpsObject);
    }

    /**
     * Only consider newer messages, so check the record of the latest and drop the others.
     * @return true if the message should be ignored
     */
    private boolean isStaleMessage(XpsObject inXpsObject) {
        String key = inXpsObject.getCacheMapKey();
        XpsObject inCache = _lruMessageCache.getIfPresent(key);
        // The comparison is strictly greater, so an update with the same timestamp as the cached
        // one is not stale and replaces it; e.g. cached 500 and incoming 400 is skipped, while
        // incoming 500 is processed.
        if (inCache != null && inCache.getTimeStamp() > inXpsObject.getTimeStamp()) {

            LogUtils.forceLogAtInfo(LOGGER, "Skip stale message: " + inXpsObject + "  Cache has seen newer: " + inCache + "CachMapKey: " + key);

            return true;
        }
        // Because of the size and expiry limits, a key that has been evicted accepts any update,
        // including one older than what was seen before.
        _lruMessageCache.put(key, inXpsObject);
        return false;
    }


    private class XpsObjectDeleteHandler implements IN4MessageHandlerCallback {

        @Override
        public void handle(XpsObject inXpsObject, N4CacheSession inSession, Travelogue inTravelogue) {
            _session.handleEntityDeleted(inXpsObject.meta(), inTravelogue);
        }
    }

    private class XpsObjectInsertHandler implements IN4MessageHandlerCallback {

        @Override
        public void handle(XpsObject inXpsObject, N4CacheSession inSession, Travelogue inTravelogue) {
            _session.handleEntityInserted(inXpsObject, inTravelogue);
        }
    }

    private class XpsObjectUpdateHandler implements IN4MessageHandlerCallback {

        @Override
        public void handle(XpsObject inXpsObject, N4CacheSession inSession, Travelogue inTravelogue) {
            // Whether this becomes an insert or an update depends only on whether the session's
            // cache contents hold an entry for the object's cache map key.
            if (_session.getCacheContentsInfo().get(inXpsObject.getCacheMapKey()) == null) {
                _session.handleEntityInserted(inXpsObject, inTravelogue);
            } else {
                _session.handleEntityUpdated(inXpsObject, inTravelogue);
            }
        }
    }

    @FunctionalInterface
    private interface IN4MessageHandlerCallback {
        void handle(XpsObject inXpsObject, N4CacheSession inSession, Travelogue inTravelogue);
    }

    /**
     * Latest update seen per cache map key, holding at most 1000 keys, each dropped 60 seconds
     * after its last access; only isStaleMessage reads or writes it.
     */
    private Cache<String, XpsObject> _lruMessageCache =
            CacheBuilder.newBuilder().maximumSize(1000).expireAfterAccess(60, TimeUnit.SECONDS).build();
    private long _lastMapEventTime;
    private final N4CacheSession _session;
    private XpsObjectInsertHandler _xpsObjectInsertHandler;
    private XpsObjectUpdateHandler _xpsObjectUpdateHandler;

    private XpsObjectDeleteHandler _xpsObjectDeleteHandler;
    public static final String N4_MESSAGE_HANDLER_KEY = "n4MessageHandler";
    private static final Logger LOGGER = Logger.getLogger(N4MessageHandler.class);
}
