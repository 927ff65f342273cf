package com.talbero.bridged.bridge2.actions;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.bridged.bridge2.session.Action;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Travelogue;
import com.talbero.xpscache.cache.NetworkNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indicates a change of status in a network node.
 */
public class NodeStatusUpdateAction extends Action {
    private final NetworkNode _old;
    private final NetworkNode _new;
    private final NetworkNode _update;

    public NodeStatusUpdateAction(@Nullable AbstractSession inSourceSession,
                                  @Nullable NetworkNode inOldValue,
                                  @Nullable NetworkNode inNewValue,
                                  @NotNull NetworkNode inUpdateValue,
                                  @NotNull Travelogue inTravelogue) {
        super(ActionKind.NODE_STATUS_UPDATE, inSourceSession, inTravelogue);
        _old = inOldValue;
        _new = inNewValue;
        _update = inUpdateValue;
    }

    @Override
    @NotNull
    public String toString() {
        // A null old value means ADD, otherwise a null new value means DELETE, otherwise UPDATE;
        // ADD wins if both are null.
        String operation = ((_old == null) ? "ADD " : (_new == null ? "DELETE " : "UPDATE "));
        return _kind + " from " + _source + ": " + operation + _update;
    }

    /** @return the old value (can be null) */
    @Nullable
    public NetworkNode getOld() {
        return _old;
    }

    /** @return the new value (can be null) */
    @Nullable
    public NetworkNode getNew() {
        return _new;
    }

    /** @return the update (never null) */
    @NotNull
    public NetworkNode getUpdate() {
        return _update;
    }

    /**
     * Transform the update into a bento node describing the network node status change.
     *
     * @return the created bento node
     */
    @NotNull
    public BentoNode getBento() {
        BentoNode bento = new BentoNode("node-status");
        // Whether the node still exists after the change, so a DELETE yields false and an ADD or
        // UPDATE yields true.
        bento.addBoolean("exists", _new != null);
        bento.addString("type", _update._type);
        bento.addString("name", _update._name);
        // The state is written by name, so _update._state must not be null.
        bento.addString("state", _update._state.getName());
        bento.addString("address", _update._ipAddress);
        bento.addInteger("port", _update._port);
        return bento;
    }
}
