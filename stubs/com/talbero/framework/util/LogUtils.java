// Stub of the outside com.talbero.framework util library: log4j helpers and a JMS log appender, written from its callers.
package com.talbero.framework.util;

import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public final class LogUtils {

  private LogUtils() {
  }

  /** Hands an INFO event to the logger's appenders even when its level is higher; no level is changed. */
  public static void forceLogAtInfo(Logger inLogger, String inMessage) {
    inLogger.callAppenders(new LoggingEvent(LogUtils.class.getName(), inLogger, Level.INFO, inMessage, null));
  }

  /**
   * Attaches (once) to the root logger an appender publishing each event as a JMS text message to topic
   * {@code log.<component>} on the bridge's broker ({@code tcp://<shared.esb.bridge.ADDRESS>:<PORT_1>} from the
   * bridge settings), with string property {@code facility}. Sending happens on one background thread, which
   * connects when the broker is reachable and drops events while it is not.
   */
  public static synchronized void createJmsLogAppender(String inComponent, String inFacility) {
    if (sJmsAppender != null) {
      return;
    }
    AppSettings settings = AppSettingsFactory.lookup("com.talbero.bridge.settings.FILE", "/default_bridge_settings.xml");
    if (settings == null) {
      throw new IllegalStateException("Bridge settings not found");
    }
    AppSettings bridge = settings.getComponent("shared").getComponent("esb").getComponent("bridge");
    String url = "tcp://" + bridge.getSetting("ADDRESS").getRequiredValue() + ":" + bridge.getSetting("PORT_1").getRequiredValue();
    sJmsAppender = new JmsAppender(url, "log." + inComponent, inFacility);
    Logger.getRootLogger().addAppender(sJmsAppender);
  }

  /** Detaches and closes the appender made by {@link #createJmsLogAppender}, if any. */
  public static synchronized void destroyJmsLogAppender() {
    if (sJmsAppender != null) {
      Logger.getRootLogger().removeAppender(sJmsAppender);
      sJmsAppender.close();
      sJmsAppender = null;
    }
  }

  private static final class JmsAppender extends AppenderSkeleton {

    JmsAppender(String inBrokerUrl, String inTopic, String inFacility) {
      _factory = new ActiveMQConnectionFactory(inBrokerUrl);
      _topic = inTopic;
      _facility = inFacility;
      setLayout(new PatternLayout("%d %-5p [%t] %c - %m%n"));
      setName("jmsLogAppender");
    }

    /** Queues the formatted event; ActiveMQ's own events are dropped, as sending them would make more. */
    @Override
    protected void append(LoggingEvent inEvent) {
      if (!inEvent.getLoggerName().startsWith("org.apache.activemq")) {
        String text = getLayout().format(inEvent);
        _executor.execute(() -> send(text));
      }
    }

    private void send(String inText) {
      try {
        if (_producer == null) {
          if (System.currentTimeMillis() < _nextConnectMillis) {
            return;
          }
          _nextConnectMillis = System.currentTimeMillis() + RECONNECT_MILLIS;
          _connection = _factory.createConnection();
          _session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
          _producer = _session.createProducer(_session.createTopic(_topic));
          _producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        }
        TextMessage message = _session.createTextMessage(inText);
        message.setStringProperty("facility", _facility);
        _producer.send(message);
      } catch (JMSException e) {
        disconnect();
      }
    }

    private void disconnect() {
      _producer = null;
      if (_connection != null) {
        try {
          _connection.close();
        } catch (JMSException ignored) {
          // already broken
        }
        _connection = null;
      }
    }

    @Override
    public void close() {
      closed = true;
      _executor.shutdown();
      try {
        _executor.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      disconnect();
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }

    private final ActiveMQConnectionFactory _factory;
    private final String _topic;
    private final String _facility;
    private final ThreadPoolExecutor _executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(QUEUE_CAPACITY), r -> {
          Thread sender = new Thread(r, "jms-log-appender");
          sender.setDaemon(true);
          return sender;
        }, new ThreadPoolExecutor.DiscardPolicy());
    private Connection _connection;
    private Session _session;
    private MessageProducer _producer;
    private long _nextConnectMillis;
  }

  private static final int QUEUE_CAPACITY = 1000;
  private static final long RECONNECT_MILLIS = 10000L;
  private static JmsAppender sJmsAppender;
}
