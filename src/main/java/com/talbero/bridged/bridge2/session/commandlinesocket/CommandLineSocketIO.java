package com.talbero.bridged.bridge2.session.commandlinesocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main class implementing an operator command line, this runs whenever a new command line session is
 * established and associates this instance of the IO stream to its creating `CommandLineSession`.
 */
public class CommandLineSocketIO implements Runnable
{
    /**
     * No charset is given, so the reader and writer use the platform default. This runs inside the
     * session constructor, before the read loop is started.
     */
    protected CommandLineSocketIO(@NotNull CommandLineSession inSession, @NotNull Socket inConnectionSocket, @NotNull String inBridgeCommandLineAddress) throws IOException
    {
        _session = inSession;
        _socket = inConnectionSocket;
        _bridgeCommandLineAddress = inBridgeCommandLineAddress;
        _reader = new BufferedReader(new InputStreamReader(inConnectionSocket.getInputStream()));
        _writer = new BufferedWriter(new OutputStreamWriter(inConnectionSocket.getOutputStream()));

        // This must be true before run() starts or the loop never enters. stopRunning() clears it
        // from another thread, which is why the field is volatile.
        _isRunning = true;
    }

    /**
     * This is the basic read loop for the connection: send a prompt, read a line and pass it to the session.
     */
    @Override
    public void run()
    {
        String lineReceived;

        while (_isRunning)
        {
            try
            {
                sendPrompt();
                // readLine() blocks until a full line, end of stream or socket close. The line
                // comes back without its terminator, so a bare newline arrives as "".
                lineReceived = _reader.readLine();
            }
            catch (Exception e)
            {
                if (_isRunning)
                {
                    // Exceptions after stopRunning() closed the socket are not logged.
                    try
                    {
                        LOGGER.error("Exception reading from socket.", e);
                    }
                    catch (Exception e2)
                    {
                        // Ignore this exception in the exception while thing.
                    }
                }

                _isRunning = false;
                break;
            }

            if (lineReceived == null)
            {
                // End of stream, the client has closed the connection.
                _isRunning = false;
                break;
            }

            try
            {
                // Exceptions from parsing or posting a command are swallowed so that one bad line
                // does not end the connection.
                _session.processCommand(lineReceived);
            }
            catch (Exception e)
            {
                // Ignore this exception and keep reading commands.
            }
        }

        try
        {
            // The socket may already have been closed by stopRunning(); closing an already closed
            // Socket has no effect.
            _socket.close();
        }
        catch (IOException e)
        {
            // Ignore shutdown exceptions they happen and there is nothing reasonable for us to do.
        }

        // Reached exactly once per run, including after stopRunning(), so the router is always
        // asked to drop this session.
        _session.processorEnded();
    }

    /**
     * Asked by the session to terminate
     */
    public void stopRunning()
    {
        // The flag must be cleared before closing, so that the exception the close causes in
        // readLine() is treated as intentional and not logged.
        _isRunning = false;
        try
        {
            _socket.close();
        }
        catch (IOException e)
        {
            // Ignore this, all bets are off.
        }
    }

    protected void sendPrompt() throws IOException
    {
        // A failed prompt is rethrown so the read loop stops.
        try
        {
            _writer.write("bridge@" + _bridgeCommandLineAddress + "> ");
            _writer.flush();
        }
        catch (IOException e)
        {
            LOGGER.error("Exception sending prompt. Stopping the command line.", e);
            throw e;
        }
    }

    public void sendLine(@Nullable String inLine)
    {
        // Null lines are dropped without output.
        if (inLine == null)
        {
            return;
        }

        try
        {
            _writer.write(inLine);
            _writer.newLine();
            _writer.flush();
        }
        catch (IOException e)
        {
            // A write failure is not passed to the caller, so a command never sees a broken
            // connection. The read loop notices it at the next prompt or read.
            LOGGER.error("Exception sending line.", e);
            // Ignore the exception and let things happen as they will.
        }
    }

    public void sendStackTrace(@NotNull Exception inException)
    {
        // The trace goes into _writer's buffer and reaches the client when sendLine() or
        // sendPrompt() next flushes.
        inException.printStackTrace(new PrintWriter(_writer));
    }

    private volatile boolean _isRunning;
    private final CommandLineSession _session;
    private final Socket _socket;
    private final String _bridgeCommandLineAddress;
    private final BufferedReader _reader;
    private final BufferedWriter _writer;

    private static final Logger LOGGER = Logger.getLogger(CommandLineSocketIO.class);
}
