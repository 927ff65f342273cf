/*
 * Accepts TCP connections on a background thread and hands each accepted socket to the subclass
 * through processIncomingConnection. execute starts run on a single-thread executor. run opens a
 * server socket, loops on accept until the shared volatile flag is cleared by stopRunning, closes
 * the socket, then calls cleanup. The accept timeout lets the loop recheck the flag between
 * connections. registerService and deregisterService are empty hooks that bracket the listening
 * period.
 */
package com.talbero.bridged.bridge2.session.bridgeprotocolsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSocketListener implements Runnable
{
    /**
     * Binds to every local interface and uses the default accept timeout.
     */
    public AbstractSocketListener(@NotNull String inListenerName, int inPortNumber)
    {
        this(inListenerName, null, inPortNumber);
    }

    public AbstractSocketListener(@NotNull String inListenerName,
                                  @Nullable String inBindAddress,
                                  int inPortNumber)
    {
        this(inListenerName,
             inBindAddress,
             inPortNumber,
             DEFAULT_LISTENER_TIMEOUT_MILLISECONDS);
    }

    public AbstractSocketListener(@NotNull String inListenerName,
                                  @Nullable String inBindAddress,
                                  int inPortNumber,
                                  int inListenerTimeoutMilliseconds)
    {
        _name = inListenerName;
        // A null bind address is kept as the empty string, which openListener reads as "bind to
        // all interfaces" and getLabel leaves out of the label.
        _bindAddress = inBindAddress == null ? "" : inBindAddress;
        _portNumber = inPortNumber;
        _listenerTimeoutMilliseconds = inListenerTimeoutMilliseconds;
        // Only stopRunning ever sets this flag to false.
        _keepRunning = true;
    }

    public void execute()
    {
        // The executor is kept so that cleanup can shut it down from the listener thread once run
        // is done.
        _service = Executors.newSingleThreadExecutor();
        _service.execute(this);
    }

    @Override
    public void run()
    {
        try
        {
            // If opening fails, the IOException skips both the loop and closeListener, but cleanup
            // below still runs.
            openListener();
            runListenerLoop();
            closeListener();
        }
        catch (IOException inE)
        {
            LOGGER.error(inE);
        }

        cleanup();
    }

    public void stopRunning()
    {
        // The loop sees this only after the current accept returns or times out, so stopping can
        // take up to the accept timeout, 5000 ms by default.
        _keepRunning = false;
    }

    @NotNull
    public String getServerAddress()
    {
        try
        {
            // Requires openListener to have run, since the socket is only assigned there.
            InetAddress socketBindAddress = _listenerSocket.getInetAddress();
            // When the socket is bound to the wildcard address, the local host's address is
            // reported instead, so the result names a concrete host. The port is the configured
            // one.
            InetSocketAddress socketAddress = InetSocketAddress
                    .createUnresolved((socketBindAddress.isAnyLocalAddress() ?
                                               InetAddress.getLocalHost() :
                                               socketBindAddress).getHostAddress(), _portNumber);

            return socketAddress.getHostString() + ":" + socketAddress.getPort();
        }
        catch (UnknownHostException inE)
        {
            LOGGER.debug(inE);
        }

        // Reached only when the local host name cannot be resolved.
        return "";
    }

    private void openListener() throws IOException
    {
        if (_bindAddress.isEmpty())
        {
            _listenerSocket = new ServerSocket(_portNumber);
        }
        else
        {
            // A backlog of 0 makes ServerSocket use its default queue length.
            _listenerSocket = new ServerSocket(_portNumber,
                                               0,
                                               InetAddress.getByName(_bindAddress));
        }

        // Bounds each accept so the loop can recheck _keepRunning. An expiry surfaces as
        // SocketTimeoutException, which the loop ignores.
        _listenerSocket.setSoTimeout(_listenerTimeoutMilliseconds);
    }

    private void runListenerLoop()
    {
        registerService();
        LOGGER.debug(getLabel() + "Starting to listen for TCP/IP connection.");
        while (_keepRunning)
        {
            Socket connectionSocket;
            try
            {
                connectionSocket = _listenerSocket.accept();
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug(getLabel() + "runListenerLoop: Incoming connection from " +
                                         connectionSocket.getInetAddress());
                }

                // Runs on the listener thread, so a slow handler delays the next accept.
                processIncomingConnection(connectionSocket);
            }
            catch (SocketTimeoutException inE)
            {
                // Ignore.
            }
            catch (IOException inE)
            {
                // Any other I/O error ends the loop for good; the socket is not reopened.
                LOGGER.error(getLabel() + "execute: failed while listening with " + inE);
                stopRunning();
            }
        }
    }

    private void closeListener()
    {
        try
        {
            _listenerSocket.close();
        }
        catch (IOException inE)
        {
            LOGGER.error(getLabel() + "execute: failed while closing socket with " + inE);
        }
    }

    protected void cleanup()
    {
        // shutdown lets the task already running, which is this run call itself, finish, and the
        // executor then accepts no more work.
        _service.shutdown();
        deregisterService();
    }

    public abstract void processIncomingConnection(@NotNull Socket inConnectionSocket);

    protected void registerService()
    {

    }

    protected void deregisterService()
    {

    }

    @NotNull
    protected String getLabel()
    {
        // Example: name "BridgeProtocolListener", port 9000 and no bind address give
        // "[BridgeProtocolListener:9000] ".
        return "[" + _name + ":" + Integer.toString(_portNumber) +
                (_bindAddress.isEmpty() ? "" : ":" + _bindAddress) +
                "] ";
    }

    private String _name;
    private String _bindAddress;
    private int _portNumber;
    private int _listenerTimeoutMilliseconds;
    private ServerSocket _listenerSocket;
    private volatile boolean _keepRunning;
    private ExecutorService _service;

    public static final int DEFAULT_LISTENER_TIMEOUT_MILLISECONDS = 5000;
    private static final Logger LOGGER = Logger.getLogger(AbstractSocketListener.class);
}
