/*
 * Starts the broker held by the parent factory bean and, when a listener has been injected, opens
 * a JMS connection over the broker's in-VM URL and subscribes that listener to the network bridge
 * advisory topic. setMessageListener has to be called before init, or no subscription is made.
 * destroy stops and closes that one connection before handing the rest of the teardown to the
 * parent bean.
 */
package com.talbero.bridged.bridge2.esb;

import com.talbero.framework.esb.server.configuration.ESBBrokerFactoryBean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.advisory.AdvisorySupport;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * Create a Bridge related version of ASBBroker.
 */
public class BridgeESBBrokerFactoryBean extends ESBBrokerFactoryBean {
  public void init() throws Exception {
    BrokerService broker = getBroker();

    setStart(true);
    broker.start();

    //add custom listener if one has been injected
    if (_listener != null) {

      // Without an admin view there is no VM URL to connect to, so the listener is silently left
      // unsubscribed and receives no advisory messages.
      if (broker.getAdminView() != null) {
        String url = broker.getAdminView().getVMURL();
        //dynamically register connection listener network
        ConnectionFactory factory = new ActiveMQConnectionFactory(url);
        _connection = factory.createConnection();
        // The client ID is a fixed string, so only one such connection can be open on a broker at
        // a time.
        _connection.setClientID("ActiveMQBrokerConnectionListener");

        _connection.start();

        // The session and consumer are not kept in fields; they stay alive only as long as
        // _connection and are closed along with it in destroy.
        Session session = _connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        _listener.init(broker.getAdminView().getVMURL());
        ActiveMQTopic connectionTopic = AdvisorySupport.getNetworkBridgeAdvisoryTopic();
        // The consumer listens on the network bridge advisory topic only, so the listener sees
        // bridge connect and disconnect events rather than ordinary queue traffic.
        MessageConsumer consumer = session.createConsumer(connectionTopic);
        consumer.setMessageListener(_listener);
      }
    }
  }

  // destroys the Connection
  public void destroy() throws Exception {
    if (_connection != null) {
      // A JMSException from stop or close is swallowed, which skips the null assignment;
      // super.destroy still runs either way.
      try {
        _connection.stop();
        _connection.close();
        _connection = null;
      } catch (JMSException e) {
        // ignored
      }
    }

    super.destroy();
  }


  public void setMessageListener(com.talbero.framework.esb.listeners.ActiveMQBrokerConnectionListener inListener) {
    _listener = inListener;
  }

  protected com.talbero.framework.esb.listeners.ActiveMQBrokerConnectionListener _listener;
  Connection _connection;
}
