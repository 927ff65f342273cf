/*
 * Accepts operator command-line connections on the bind address and port taken from the
 * configuration, wrapping each accepted socket in a CommandLineSession that the router then
 * adopts.
 */
package com.talbero.bridged.bridge2.session.commandlinesocket;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.session.bridgeprotocolsocket.AbstractSocketListener;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * CommandLineListener provides the input point for all inbound command line sessions. It generates a CommandLineSession
 * for each inbound connection.
 */
public class CommandLineListener extends AbstractSocketListener
{
    public CommandLineListener(@NotNull BridgeRouterSession inRouter, @NotNull Config inConfig)
    {
        // The base listener gets this label plus the command-line bind address and port read from
        // the configuration.
        super("CommandLineListener", inConfig._commandLineListenerBindAddress, inConfig._commandLineListenerPort);
        _bridgeRouter = inRouter;
        LOGGER.debug("listening on ");
    }

    @Override
    public void processIncomingConnection(@NotNull Socket inConnectionSocket)
    {
        // Each CommandLineSession runs its CommandLineSocketIO on a separate thread.
        try
        {
            LOGGER.debug("processIncomingConnection");
            // The session constructor opens the socket's streams and starts its read loop on its
            // own thread, so this returns without waiting on the operator.
            CommandLineSession session = new CommandLineSession(inConnectionSocket, _bridgeRouter, getServerAddress());
            _bridgeRouter.adoptCommandLineSession(session);
        }
        catch (IOException e)
        {
            // If the session cannot be built, the failure is only logged and the router never
            // learns of the connection.
            LOGGER.error(getLabel() + "processIncomingConnection: Exception while creating connection socket session.", e);
        }
    }

    private final BridgeRouterSession _bridgeRouter;

    private static final Logger LOGGER = Logger.getLogger(CommandLineListener.class);
}
