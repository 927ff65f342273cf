/*
 * Declares the management operations that BridgeStatistics implements. They cover queue and cache
 * sizes, the XPS connection state, cache transaction and travel timings, per-table object counts
 * and entity names, and JMS group switches.
 */
package com.talbero.bridged.bridge2.util;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for Bridge statistics.
 *
 */
public interface BridgeStatisticsMBean {
    int getBridgeRouterInputQueueSize();
    int getBridgeToXpsOutputQueueSize();
    int getBridgeToEsbOutputQueueSize();
    int getBridgeToN4OutputQueueSize();
    int getJournalCacheSize();
    int getObjectsCacheSize();

    int getXpsConnectionState();

    long getCacheTransactionTimeMs();
    long getCacheTransactionElementTimeMs();
    long getCacheTransactionSize();

    long getN4ToBridgeTravelTimeMs();

    Collection<String> fetchNumXpsObjectsPerTable();
    /**
     * The int and String overloads must resolve to the same table. The String form is a table name
     * that the implementation turns into a numeric id.
     */
    int fetchNumXpsObjectsInTable(int inTableId);
    int fetchNumXpsObjectsInTable(@NotNull String inTableIdName);

    Collection<String> fetchEntityNamesInTable(int inTableId);
    Collection<String> fetchEntityNamesInTable(@NotNull String inTableIdName);

    void resetJmsGroupId();
    void disableJmsGroupId();
    void enableJmsGroupId();
    boolean isJmsGroupsEnabled();
}
