/*
 * Wraps one action, set in the constructor, for a subclass's process() to act on.
 */
package com.talbero.bridged.bridge2.session;

import org.jetbrains.annotations.NotNull;

public abstract class ActionProcessor {
    protected Action _action;

    public ActionProcessor(@NotNull Action inAction) {
        _action = inAction;
    }

    public abstract void process();
}
