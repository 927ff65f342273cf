/*
 * Checks that the daemon, started as a separate process, exits with -1 when N4's start-up answers
 * are unreadable or missing. Before each test a new broker is started, and this class listens on
 * n4.request, answering each request from _answers according to its Sparcs_MessageChannel
 * property. The default answers describe a full boot with a single table, 34. Each test spoils one
 * answer, runs the daemon, and checks the exit status and the error text in its log.
 */
package com.talbero.bridged.bridge2.session.n4interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbero.bridged.bridge2.XpsTestClient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 3, failures: a daemon booting from an N4 whose readiness answer cannot be read, or that leaves a table's
 * domain model or the post-loading call unanswered, ends with -1 instead of hanging or going on without all of
 * N4. A plain JMS responder on N4's port plays N4.
 */
public class N4CacheSessionBootFailureTest implements MessageListener {

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();
  /**
   * Answers keyed by channel name; a channel missing from the map gets no reply at all.
   */
  private final Map<String, Serializable> _answers = new HashMap<>();
  private BrokerService _n4;
  private Session _session;

  @Before
  public void startN4() throws Exception {
    _n4 = XpsTestClient.startN4Broker();
    Connection connection = new ActiveMQConnectionFactory(_n4.getVmConnectorURI()).createConnection();
    _session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    _session.createConsumer(_session.createQueue("n4.request")).setMessageListener(this);
    connection.start();
    // Defaults for a boot that can finish: TRUE for readiness, the pre- and post-loading echoes,
    // empty lists, and table id 34 whose domain model is an empty list.
    _answers.put("ReadyForCacheLoad", "TRUE");
    _answers.put("PreLoading", "PreLoading");
    _answers.put("PostLoading", "PostLoading");
    _answers.put("Miscellaneous", new ArrayList<>());
    _answers.put("NetworkNode", new ArrayList<>());
    _answers.put("TableIds", new ArrayList<>(Collections.singleton(34)));
    _answers.put("DomainModel", new ArrayList<>());
  }

  @After
  public void stopN4() throws Exception {
    _n4.stop();
  }

  @Test
  public void anUnreadableReadinessAnswerStopsTheStartup() throws Exception {
    // An answer that is neither TRUE nor FALSE is what this test feeds the readiness check.
    _answers.put("ReadyForCacheLoad", "MAYBE");
    assertStartupFails("Cannot load internal cache");
  }

  @Test
  public void anUnansweredTableStopsTheStartup() throws Exception {
    // With no DomainModel answer, the request for table 34 never gets a reply.
    _answers.remove("DomainModel");
    assertStartupFails("Unable to fetch persisted data");
  }

  @Test
  public void anUnansweredPostLoadingStopsTheStartup() throws Exception {
    _answers.remove("PostLoading");
    assertStartupFails("Unable to start the N4 inbound service");
  }

  /** Answers a request on its channel's answer; a channel without one is left unanswered. */
  @Override
  public void onMessage(Message inRequest) {
    try {
      Serializable answer = _answers.get(inRequest.getStringProperty("Sparcs_MessageChannel"));
      if (answer != null) {
        // A String answer goes out as a text message and anything else as an object message.
        Message reply = answer instanceof String ? _session.createTextMessage((String) answer)
            : _session.createObjectMessage(answer);
        // The reply is correlated by the request's correlation id, or by its message id when it
        // has none.
        reply.setJMSCorrelationID(inRequest.getJMSCorrelationID() == null ? inRequest.getJMSMessageID()
            : inRequest.getJMSCorrelationID());
        _session.createProducer(inRequest.getJMSReplyTo()).send(reply);
      }
    } catch (JMSException e) {
      throw new IllegalStateException(e);
    }
  }

  private void assertStartupFails(String inError) throws Exception {
    File log = _tmp.newFile();
    Process daemon = XpsTestClient.daemon(log, "-n", "OPERATOR/COMPLEX/FACILITY/YARD");
    try {
      // waitFor returns false if the daemon is still running after 120 seconds, which would mean
      // it hung.
      assertTrue("still running", daemon.waitFor(120, TimeUnit.SECONDS));
      // An exit status of -1 is seen by the parent process as 255.
      assertEquals(255, daemon.exitValue());
      assertTrue(inError, XpsTestClient.read(log).contains(inError));
    } finally {
      // Kills the process if it is still running, so a failed test leaves no daemon behind.
      daemon.destroyForcibly();
    }
  }
}
