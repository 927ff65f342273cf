// Plain stand-in for the STAF test-automation host: a local TCP line service that feeds commands to the script runners.
package com.talbero.xpscache.staf;

import com.talbero.framework.configuration.setting.AppSettingsFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Instead of registering with a STAF host, {@link #init()} listens on 127.0.0.1 at the port of the setting
 * {@value #PORT_SETTING} (default {@value #DEFAULT_PORT}; a system property of that name overrides the settings file).
 * Clients connect one at a time and send UTF-8 lines {@code <handle id> <command>}, e.g.
 * {@code 7 OutboundQueueReport(Journal, ECEvent, All)}. Each handle gets its own runner from
 * {@link #createScriptRunner}. Each request is answered by one line: {@code 0 <result>} on success or
 * {@code 1 <error>} for a malformed request, an unknown command or a failure; backslash, CR and LF in the text are
 * written as {@code \\}, {@code \r} and {@code \n}.
 */
public abstract class StafScriptRunnerMaker {

  public static final String PORT_SETTING = "com.talbero.bridge.staf.PORT";
  public static final String DEFAULT_PORT = "13007";

  protected StafScriptRunnerMaker(String inInstanceId) {
    _instanceId = inInstanceId;
  }

  protected abstract StafScriptRunner createScriptRunner(String inScriptPlayerHandleId);

  public String getInstanceId() {
    return _instanceId;
  }

  /** Opens the listening socket and starts the thread that serves it. */
  public void init() {
    int port = Integer.parseInt(AppSettingsFactory.lookup("com.talbero.bridge.settings.FILE", "/default_bridge_settings.xml")
        .getSetting(PORT_SETTING).asString(DEFAULT_PORT));
    try {
      _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }
    catch (IOException e) {
      throw new UncheckedIOException("STAF stand-in " + _instanceId + " cannot listen on port " + port, e);
    }
    _serverThread = new Thread(this::serve, "STAF-" + _instanceId);
    _serverThread.setDaemon(true);
    _serverThread.start();
    LOGGER.info("STAF stand-in " + _instanceId + " listening on 127.0.0.1:" + port);
  }

  /** Closes the listening socket and the open connection; the serving thread then ends. */
  public synchronized void terminate() {
    IOUtils.closeQuietly(_serverSocket);
    IOUtils.closeQuietly(_client);
  }

  /** Blocks until the serving thread has ended. */
  public void waitForTerminationCompleted() {
    try {
      _serverThread.join();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    LOGGER.info("STAF stand-in " + _instanceId + " terminated.");
  }

  private void serve() {
    while (!_serverSocket.isClosed()) {
      try (Socket client = _serverSocket.accept()) {
        if (!setClient(client)) {
          return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8));
        for (String request = in.readLine(); request != null; request = in.readLine()) {
          out.write(answer(request));
          out.write('\n');
          out.flush();
        }
      }
      catch (IOException e) {
        if (!_serverSocket.isClosed()) {
          LOGGER.warn("STAF stand-in connection failed: " + e);
        }
      }
    }
  }

  /** False when terminate() came first, so a connection accepted during shutdown is not served. */
  private synchronized boolean setClient(Socket inClient) {
    _client = inClient;
    return !_serverSocket.isClosed();
  }

  private String answer(String inRequest) {
    try {
      int space = inRequest.indexOf(' ');
      if (space < 0) {
        throw new IllegalArgumentException("Request must be '<handle id> <command>': " + inRequest);
      }
      StafScriptRunner runner = _runners.computeIfAbsent(inRequest.substring(0, space), this::createScriptRunner);
      String result = runner.runCommand(inRequest.substring(space + 1).trim());
      return "0 " + escape(result == null ? "" : result);
    }
    catch (RuntimeException e) {
      LOGGER.warn("STAF request '" + inRequest + "' failed", e);
      return "1 " + escape(e.toString());
    }
  }

  private static String escape(String inText) {
    return inText.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
  }

  private final String _instanceId;
  /** Runners by handle id; used by the serving thread only. */
  private final Map<String, StafScriptRunner> _runners = new HashMap<>();
  private ServerSocket _serverSocket;
  private Socket _client;
  private Thread _serverThread;
  private static final Logger LOGGER = Logger.getLogger(StafScriptRunnerMaker.class);
}
