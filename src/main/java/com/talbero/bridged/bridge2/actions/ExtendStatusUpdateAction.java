/*
 * Carries an integer status code about the extend connection as an action of kind
 * EXTEND_STATUS_UPDATE; the code is stored unchanged and only turned into text when printed.
 */
package com.talbero.bridged.bridge2.actions;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.xpscache.constants.BridgeExtendStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A status code update pertaining to the extend connection.
 */
public class ExtendStatusUpdateAction extends Action {
    private final int _status;

    public ExtendStatusUpdateAction(@Nullable AbstractSession inSourceSession,
                                    int inStatus) {
        super(ActionKind.EXTEND_STATUS_UPDATE, inSourceSession);
        _status = inStatus;
    }

    @Override
    @NotNull
    public String toString() {
        // Unlike the other actions, this text leaves out the kind and the source and shows only
        // what BridgeExtendStatus gives for the code.
        return BridgeExtendStatus.toString(_status);
    }

    public int getStatus() {
        return _status;
    }
}
