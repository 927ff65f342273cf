/*
 * Supplies the base maker with Bridge2ScriptRunner instances. Each runner gets the maker's
 * instance id and the same router session.
 */
package com.talbero.bridged.bridgedaemon.staf;

import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.xpscache.staf.StafScriptRunner;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;

import org.jetbrains.annotations.NotNull;

/**
 * For details: javadocs of Bridge2ScriptRunner and StafScriptRunnerMaker.
 *
 */
public final class Bridge2ScriptRunnerMaker extends StafScriptRunnerMaker {

    public Bridge2ScriptRunnerMaker(@NotNull String inInstanceId, @NotNull BridgeRouterSession inRouter) {
        super(inInstanceId);
        _router = inRouter;
    }

    @NotNull
    protected StafScriptRunner createScriptRunner(@NotNull String inScriptPlayerHandleId) {
        // The handle id arrives as a string and is parsed to an int. A non-numeric value throws
        // NumberFormatException out of this method.
        return new Bridge2ScriptRunner(getInstanceId(), Integer.parseInt(inScriptPlayerHandleId), _router);
    }

    private final BridgeRouterSession _router;
}
