/*
 * Holds what a session queue passes around: the kind of action, the session it came from, and an
 * optional travelogue of recorded events. Subclasses must supply toString(), which the sessions
 * use when logging and recording posts.
 */
package com.talbero.bridged.bridge2.session;

import com.talbero.bridged.bridge2.actions.ActionKind;
import com.talbero.community.message.Travelogue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Action {
    protected ActionKind _kind;
    protected AbstractSession _source;
    @Nullable
    protected Travelogue _travelogue;

    public Action(@NotNull ActionKind inKind, @Nullable AbstractSession inSourceSession) {
        _kind = inKind;
        _source = inSourceSession;
        _travelogue = null;
    }

    public Action(@NotNull ActionKind inKind, @Nullable AbstractSession inSourceSession, @Nullable Travelogue inTravelogue) {
        _kind = inKind;
        _source = inSourceSession;
        _travelogue = inTravelogue;
    }

    @NotNull
    public ActionKind getKind() {
        return _kind;
    }

    @NotNull
    public AbstractSession getSource() {
        return _source;
    }

    @NotNull
    public Travelogue getSafeTravelogue() {
        // The travelogue is created on first request, so callers never get null. Later calls
        // return the same instance, so events recorded while posting and handling build up in one
        // place.
        if(_travelogue == null)
            _travelogue = new Travelogue();
        return _travelogue;
    }

    @Override
    @NotNull
    public abstract String toString();
}
