package com.talbero.bridged.bridge2.session.n4interface;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.framework.SystemField;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.n4standin.N4StandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * Job 3, not ready: an N4 that answers FALSE to the readiness call stops the start-up, and the bridge node
 * is published FAILED (heard on N4's broker, to which the bridge's broker forwards its cluster topic).
 */
public class N4CacheSessionNotReadyTest {

  @Test
  public void notReadyN4FailsTheStartup() throws Exception {
    new N4StandIn(new File("src/test/resources/n4standin/n4-data.xml"), false).start();
    Connection connection = new ActiveMQConnectionFactory("vm://n4-standin?create=false").createConnection();
    connection.start();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    // The consumer subscribes before the router starts, because a plain topic subscriber receives
    // only messages published after it exists.
    MessageConsumer cluster = session.createConsumer(session.createTopic("bridge.cluster"));
    Config config = new Config();
    config.loadFromArgs(new String[] {"-n", "OPERATOR/COMPLEX/FACILITY/YARD"});
    try {
      new BridgeRouterSession(config);
      fail("start-up went on");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Cannot load internal cache"));
    }
    List<Object> states = new ArrayList<>();
    // The first wait allows 3 seconds and later ones 1 second, so the loop drains every status
    // change until the topic goes quiet; the test then checks that one of them was FAILED.
    for (Message m = cluster.receive(3000); m != null; m = cluster.receive(1000)) {
      states.add(((FieldChanges) ((ObjectMessage) m).getObject()).getFieldChange(SystemField.CLUSTER_SERVICE_STATUS).getNewValue());
    }
    assertTrue(states.toString(), states.contains("FAILED"));
  }
}
