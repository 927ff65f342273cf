package com.talbero.bridged.safeq.api;

import org.jetbrains.annotations.NotNull;

/**
 * ISafeQueueInspector allows developer to run some sort of function on each entry of the safe queue.
 *
 */
public interface ISafeQueueInspector {

    /**
     * If inspecting in detailed mode, then this function will be called for each safeq entry.
     * @param inIndentLevel indentation level of the printed line.
     * @param inSafeQueueableDetails that should contain all POSTed data for the associated entry; otherwise the data will
     * be truncated and new line added if this is then "in-memory" mode.
     */
    void printLine(int inIndentLevel, @NotNull String inSafeQueueableDetails);
}
