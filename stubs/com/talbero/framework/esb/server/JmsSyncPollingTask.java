// Stub of the outside com.talbero.framework ESB library: JMS queue consumer feeding Mule, written from its callers.
package com.talbero.framework.esb.server;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;
import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;

/**
 * One JMS consumer (client id {@code paramClientID}) on queue {@code paramQueueName} of the broker at
 * {@code brokerURL}. Until {@link #stop()} it receives messages one by one and sends each, as the
 * {@code javax.jms.Message} itself with its JMS properties copied to Mule message properties, to
 * {@code paramDestinationService} through the {@code paramESBClient} MuleClient. With {@code paramIsTransacted}
 * TRUE the JMS session is transacted and a message is committed only after Mule took it. A lost or refused
 * connection is retried every 5 seconds.
 */
public class JmsSyncPollingTask implements Runnable {

  /** The parameters are copied, so the caller may change its map afterwards. */
  public JmsSyncPollingTask(Map<String, Object> inParams) {
    _params = new HashMap<>(inParams);
  }

  @Override
  public void run() {
    LOGGER.info("Forwarding " + _params.get("paramQueueName") + " at " + _params.get("brokerURL") + " to "
            + _params.get("paramDestinationService") + " (" + _params.get("paramDestinationContext") + ")");
    while (!_stopped) {
      try {
        consume();
      } catch (JMSException e) {
        if (!_stopped) {
          LOGGER.warn("Consumer " + _params.get("paramClientID") + " lost its connection, retrying: " + e);
          try {
            Thread.sleep(RETRY_DELAY_MS);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
    }
  }

  /** Ends the loop and closes the connection, which also ends a receive in progress. */
  public void stop() {
    _stopped = true;
    close();
  }

  private void consume() throws JMSException {
    boolean transacted = Boolean.TRUE.equals(_params.get("paramIsTransacted"));
    MuleClient client = (MuleClient) _params.get("paramESBClient");
    String destination = (String) _params.get("paramDestinationService");
    Connection connection = new ActiveMQConnectionFactory((String) _params.get("brokerURL")).createConnection();
    _connection = connection;
    try {
      connection.setClientID((String) _params.get("paramClientID"));
      Session session = connection.createSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer(session.createQueue((String) _params.get("paramQueueName")));
      connection.start();
      while (!_stopped) {
        Message message = consumer.receive(RECEIVE_TIMEOUT_MS);
        if (message == null) {
          continue;
        }
        try {
          client.send(destination, message, properties(message));
          if (transacted) {
            session.commit();
          }
        } catch (MuleException e) {
          LOGGER.error("Forwarding " + message.getJMSMessageID() + " to " + destination + " failed", e);
          if (transacted) {
            session.rollback();
          }
        }
      }
    } finally {
      close();
    }
  }

  private static Map<String, Object> properties(Message inMessage) throws JMSException {
    Map<String, Object> properties = new HashMap<>();
    for (Enumeration<?> names = inMessage.getPropertyNames(); names.hasMoreElements(); ) {
      String name = (String) names.nextElement();
      properties.put(name, inMessage.getObjectProperty(name));
    }
    return properties;
  }

  private void close() {
    Connection connection = _connection;
    _connection = null;
    if (connection != null) {
      try {
        connection.close();
      } catch (JMSException e) {
        LOGGER.debug("Closing consumer connection failed: " + e);
      }
    }
  }

  private final Map<String, Object> _params;
  private volatile boolean _stopped;
  private volatile Connection _connection;

  private static final long RECEIVE_TIMEOUT_MS = 1000L;
  private static final long RETRY_DELAY_MS = 5000L;
  private static final Logger LOGGER = Logger.getLogger(JmsSyncPollingTask.class);
}
