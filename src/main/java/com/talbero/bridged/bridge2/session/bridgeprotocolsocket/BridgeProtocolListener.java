/*
 * Listens on the bridge protocol address and port from the config and turns each accepted socket
 * into a BridgeProtocolSession, which it hands to the router for adoption. If building the session
 * fails, the socket is closed and the listener keeps accepting.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BridgeProtocolListener extends AbstractSocketListener
{
    public BridgeProtocolListener(@NotNull BridgeRouterSession inRouter,
                                  @NotNull Config inConfig)
    {
        // Uses the default accept timeout; a null bind address means all interfaces.
        super("BridgeProtocolListener",
              inConfig._bridgeProtocolListenerBindAddress,
              inConfig._bridgeProtocolListenerPort);

        _bridgeRouter = inRouter;
    }

    @Override
    public void processIncomingConnection(@NotNull Socket inConnectionSocket)
    {
        try
        {
            // The session constructor starts its own reader thread on this socket.
            BridgeProtocolSession session = new BridgeProtocolSession(inConnectionSocket, _bridgeRouter);
            // getServerAddress gives this listener's own address, not the client's.
            LogUtils.forceLogAtInfo(LOGGER, "*** NEW XPS SESSION CREATED: " +
                                            getLabel() + "::" + getServerAddress());
            _bridgeRouter.adoptBridgeProtocolSession(session);
        }
        catch (IOException inE)
        {
            // A session that fails to build is logged and dropped with its socket closed. The
            // listener keeps accepting.
            LOGGER.error(getLabel() + "processIncomingConnection: " +
                                 "Exception while creating connection socket session.", inE);
            IOUtils.closeQuietly(inConnectionSocket);
        }
    }

    private final BridgeRouterSession _bridgeRouter;

    private static final Logger LOGGER = Logger.getLogger(BridgeProtocolListener.class);
}
