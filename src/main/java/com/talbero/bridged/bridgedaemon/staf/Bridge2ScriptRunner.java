/*
 * Runs STAF scripts through a command factory built around this runner. The runner keeps the
 * router session it was given, and commands created by the factory reach that session through
 * getRouter.
 */
package com.talbero.bridged.bridgedaemon.staf;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.xpscache.staf.StafCommandFactory;
import com.talbero.xpscache.staf.StafScriptRunner;
import com.talbero.xpscache.staf.command.IStafCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see com.talbero.bridged.bridgedaemon.staf.Bridge2ScriptRunnerMaker
 */
public final class Bridge2ScriptRunner extends StafScriptRunner {

    public Bridge2ScriptRunner(@NotNull String inInstanceId, int inScriptPlayerHandleId, @NotNull BridgeRouterSession inRouter) {
        super(inInstanceId, inScriptPlayerHandleId);
        _router = inRouter;
        // The factory receives this runner during construction. _router is already assigned on the
        // line above, so getRouter works from this point.
        _commandFactory = new Bridge2StafCommandFactory(this);
    }

    @Nullable
    protected IStafCommand findCommand(@NotNull String inCommandString) {
        // The factory's result, including null for an unrecognised command, is returned unchanged.
        return _commandFactory.createCommand(inCommandString);
    }


    public BridgeRouterSession getRouter() {
        return _router;
    }

    @NotNull
    private final StafCommandFactory _commandFactory;
    private final BridgeRouterSession _router;
}
