/*
 * Exposes runtime bridge gauges and JMS group switches through BridgeStatisticsMBean without
 * holding any state of its own. Each getter reaches through the Bridge2 singleton at call time, to
 * either its router or the router's N4 cache session, so every read is a live snapshot. Table
 * queries come in two forms: the numeric-id form calls the cache session's CacheContentsInfo, and
 * the name form first turns the name into an id through XpsDbManagerId and then calls the int
 * overload. The JMS operations only read or set the group flags held by ClientHelper.
 */
package com.talbero.bridged.bridge2.util;

import com.talbero.bridged.bridge2.Bridge2;
import com.talbero.bridged.bridgedaemon.cache.CacheContentsInfo;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the interface for Bridge related statistics.
 *
 */
public class BridgeStatistics implements BridgeStatisticsMBean {

    @Override
    public int getBridgeRouterInputQueueSize() {
        // Nothing is cached here. Each JMX read asks the router again.
        return Bridge2.instance().getRouter().getRouterQueueSize();
    }

    @Override
    public int getBridgeToXpsOutputQueueSize() {
        return Bridge2.instance().getRouter().getBridgeToXpsOutputQueueSize();
    }


    @Override
    public int getBridgeToEsbOutputQueueSize() {
        return Bridge2.instance().getRouter().getBridgeToEsbOutputQueueSize();
    }

    @Override
    public int getBridgeToN4OutputQueueSize() {
        // This output queue size comes from the N4 cache session's total, not from a router
        // counter like the other queue sizes.
        return Bridge2.instance().getRouter().getN4CacheSession().getTotalQueueSize();
    }

    @Override
    public int getJournalCacheSize() {
        return 0;
    }

    @Override
    public int getObjectsCacheSize() {
        return Bridge2.instance().getRouter().getN4CacheSession().getObjectsCacheSize();
    }

    @Override
    public int getXpsConnectionState() {
        return Bridge2.instance().getRouter().getXpsConnectionState();
    }

    @Override
    public long getCacheTransactionTimeMs() {
        return Bridge2.instance().getRouter().getN4CacheSession().getCacheTransactionTimeMs();
    }

    @Override
    public long getCacheTransactionElementTimeMs() {
        return Bridge2.instance().getRouter().getN4CacheSession().getCacheTransactionElementTimeMs();
    }

    @Override
    public long getCacheTransactionSize() {
        return Bridge2.instance().getRouter().getN4CacheSession().getCacheTransactionSize();
    }

    @Override
    public long getN4ToBridgeTravelTimeMs() {
        return Bridge2.instance().getRouter().getN4CacheSession().getN4ToBridgeTravelTimeMs();
    }

    @Override
    public Collection<String> fetchNumXpsObjectsPerTable() {
        Collection<String> results = new ArrayList<>();
        // Ids 0 through 123 inclusive give 124 lines of the form "name(id) -> count". For example,
        // a table with id 5 holding 17 objects yields "<name>(5) -> 17". Each line makes a
        // separate call to fetchNumXpsObjectsInTable, which fetches the cache contents info again.
        for (int tableId = 0; tableId <= 123; tableId++) {
            String info =
                XpsDbManagerId.getTableName(tableId) + "(" +
                    Integer.toString(tableId) + ") -> " + fetchNumXpsObjectsInTable(tableId);
            results.add(info);
        }
        return results;
    }

    @Override
    public int fetchNumXpsObjectsInTable(int inTableId) {
        return Bridge2.instance().getRouter().getN4CacheSession().getCacheContentsInfo().getSizeForTable(inTableId);
    }

    @Override
    public int fetchNumXpsObjectsInTable(@NotNull String inTableIdName) {
        // The name form resolves the id once and delegates, so both overloads count through the
        // same lookup.
        int tableId = XpsDbManagerId.getTableId(inTableIdName);
        return fetchNumXpsObjectsInTable(tableId);
    }



    @Override
    public Collection<String> fetchEntityNamesInTable(int inTableId) {
        CacheContentsInfo info = Bridge2.instance().getRouter().getN4CacheSession().getCacheContentsInfo();
        // The result is wrapped as an unmodifiable view, so callers cannot change the collection
        // returned by CacheContentsInfo through it.
        return Collections.unmodifiableCollection(info.getEntityNamesForTable(inTableId));
    }

    @Override
    public Collection<String> fetchEntityNamesInTable(@NotNull String inTableIdName) {
        int tableId = XpsDbManagerId.getTableId(inTableIdName);
        return fetchEntityNamesInTable(tableId);
    }



    @Override
    public void resetJmsGroupId() {
        ClientHelper.resetJmsGroups();
    }

    @Override
    public void disableJmsGroupId() {
        // Disabling sets the ClientHelper flag to true, and enableJmsGroupId sets it back to
        // false.
        ClientHelper.setJmsGroupsDisabled(true);
    }

    @Override
    public void enableJmsGroupId() {
        ClientHelper.setJmsGroupsDisabled(false);
    }

    @Override
    public boolean isJmsGroupsEnabled() {
        // Reports the inverse of ClientHelper's disabled flag, so a disable followed by an enable
        // makes this true again.
        return ! ClientHelper.isJmsGroupsDisabled();
    }

}
