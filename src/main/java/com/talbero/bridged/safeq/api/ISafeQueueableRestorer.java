package com.talbero.bridged.safeq.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * ISafeQueueableRestorer is expected to perform two tasks:
 *  <ul>
 *      <li> One at a time work with restored queueables.
 *      <li> Once restoring all queueables is finished, perform an action on the group of the objects.
 *  </ul>
 *
 */
public interface ISafeQueueableRestorer {
    /**
     * Defacto event handler for an object that was being restored.
     * @param inQueueable the restored queueable.
     * @return true if the restorer has handled the object itself; otherwise false - the object is then collected
     * and passed to allObjectsRestored.
     */
    public boolean objectRestored(@NotNull ISafeQueueable inQueueable);
    /**
     * Called once after restoring finishes, with the queueables for which objectRestored returned
     * false; the list may be empty when none were kept.
     */
    public void allObjectsRestored(@NotNull List<ISafeQueueable> inQueueables);

}
