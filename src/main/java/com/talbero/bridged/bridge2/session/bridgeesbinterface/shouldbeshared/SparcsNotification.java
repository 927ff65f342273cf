package com.talbero.bridged.bridge2.session.bridgeesbinterface.shouldbeshared;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.context.notification.BlockingServerEvent;
import org.mule.context.notification.CustomNotification;

public class SparcsNotification extends CustomNotification implements BlockingServerEvent
{
    @NotNull
    private final Object _key;

    /**
     * Action codes are kept well above small values so they are unlikely to collide with other
     * registered notification actions.
     */
    protected static final int DELETE = 100001;
    protected static final int INSERT = 100002;
    protected static final int UPDATE = 100003;

    static
    {
        registerAction("delete", DELETE);
        registerAction("insert", INSERT);
        registerAction("update", UPDATE);
    }

    /**
     * Creates a new CustomNotification. With CustomNotifications, action is used to
     * represent the actual custom event that is triggering the new notification, and should be registered using a the
     * <code>registerAction</code> method.
     *
     * @param subject  the subject of the notification
     * @param action   the notification action type
     * @param resource orgId of cell executing the action (optional)
     */
    public SparcsNotification(@NotNull Object inKey, @Nullable Object subject, int action, @Nullable String resource)
    {
        super(subject, action, resource);
        _key = inKey;
    }

    @NotNull
    public Object getKey()
    {
        return _key;
    }
}
