// Plain stand-in for the N4 server: its broker, the bridge's synchronous calls, the journal and changes to the bridge, from a seed XML dump.
package com.talbero.n4standin;

import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.server.configuration.ESBActiveMQBridge;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.JournalObject;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.esb.message.MessageKind;
import com.talbero.xpscache.util.CachePersister;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

/**
 * Plain stand-in for the N4 server. It owns the broker that DEV bridges point at
 * (tcp://&lt;setting shared/esb/n4 ADDRESS&gt;:61400) and keeps a map of objects read from a file in the seed XML
 * dump format ({@link CachePersister#readCacheFromXmlDumpFile}); the objects of the misc tables (10000..10002,
 * keyed by file name, e.g. yard.nyd) are its misc files. It answers the GET requests on queue n4.request by
 * their Sparcs_MessageChannel, to JMSReplyTo with the request's correlation id (else its message id):
 * ReadyForCacheLoad TRUE (FALSE when started with -notready), PreLoading and PostLoading the channel name,
 * Miscellaneous its misc objects, TableIds the other tables of its data, DomainModel the objects of table
 * Sparcs_MessageTable, NetworkNode its own node (type N4BentoService) in the scope asked. It applies the journal
 * transactions of queue n4.journal to its data and logs them. Each line on standard input puts changes on queue
 * n4.&lt;HIGH|LOW&gt;.&lt;scope of the last request, at first the settings' scope&gt;, as ObjectMessages with
 * Sparcs_MessageChannel, Sparcs_MessageKind and siteCoordinate, after applying them to its data:
 * <ul>
 * <li>{@code send <xml dump> [LOW]}: each object of the file; a misc object as Miscellaneous (DELETE when
 * marked deleted, else UPDATE), any other as DomainModel DELETE when marked deleted, UPDATE when its key is
 * known, else INSERT;</li>
 * <li>{@code journal <xml dump> [LOW]}: the file's objects as one JournalObjectUpdate collection (UPDATE).</li>
 * </ul>
 */
public class N4StandIn implements MessageListener {

  public N4StandIn(File inDataFile, boolean inReady) {
    new CachePersister().readCacheFromXmlDumpFile(_data, inDataFile);
    _ready = inReady;
    LOGGER.info("N4 stand-in data: " + _data.size() + " objects from " + inDataFile);
  }

  /** Starts the broker on port 61400 and the consumers of n4.request and n4.journal. */
  public void start() throws Exception {
    _broker.setBrokerName("n4-standin");
    _broker.setPersistent(false);
    _broker.setUseJmx(false);
    _broker.addConnector("tcp://" + new ESBActiveMQBridge().getN4DevAmqUrl() + ":" + PORT);
    _broker.start();
    Connection connection = new ActiveMQConnectionFactory(_broker.getVmConnectorURI()).createConnection();
    Session in = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    _out = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    _producer = _out.createProducer(null);
    in.createConsumer(in.createQueue("n4.request")).setMessageListener(this);
    in.createConsumer(in.createQueue(ESBServerHelper.JOURNAL_QUEUE)).setMessageListener(this);
    connection.start();
    LOGGER.info("N4 stand-in listening on " + _broker.getTransportConnectors().get(0).getPublishableConnectString());
  }

  public void stop() throws Exception {
    _broker.stop();
  }

  /** @return a copy of its data, keyed by cache map key */
  public synchronized Map<String, XpsObject> getData() {
    return new HashMap<>(_data);
  }

  @Override
  public synchronized void onMessage(Message inMessage) {
    try {
      String channel = inMessage.getStringProperty("Sparcs_MessageChannel");
      if ("JournalTransaction".equals(channel)) {
        journal((JournalTransaction) ((ObjectMessage) inMessage).getObject());
      } else {
        answer(inMessage, channel);
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle " + inMessage, e);
    }
  }

  /** Runs one command line (see the class comment). */
  public synchronized void command(String inLine) throws JMSException {
    String[] words = inLine.trim().split("\\s+");
    if (words.length < 2 || !("send".equals(words[0]) || "journal".equals(words[0]))) {
      LOGGER.warn("Unknown command '" + inLine + "'; commands: send <xml dump> [LOW], journal <xml dump> [LOW]");
      return;
    }
    String queue = "n4." + (words.length > 2 ? ClientHelper.PRIORITY_LOW : ClientHelper.PRIORITY_HIGH) + "." + _scope;
    Map<String, XpsObject> objects = new HashMap<>();
    new CachePersister().readCacheFromXmlDumpFile(objects, new File(words[1]));
    if ("journal".equals(words[0])) {
      objects.values().forEach(this::apply);
      send(queue, "JournalObjectUpdate", MessageKind.UPDATE, new ArrayList<>(objects.values()));
      return;
    }
    for (XpsObject object : objects.values()) {
      boolean misc = XpsDbManagerId.isMiscCacheTableId(object.getTableId());
      MessageKind kind = object.isDeleted() ? MessageKind.DELETE
          : misc || _data.containsKey(object.getCacheMapKey()) ? MessageKind.UPDATE : MessageKind.INSERT;
      apply(object);
      send(queue, misc ? "Miscellaneous" : "DomainModel", kind, object);
    }
  }

  private void answer(Message inRequest, String inChannel) throws JMSException {
    _scope = inRequest.getStringProperty("Sparcs_Scope");
    Serializable answer;
    if ("ReadyForCacheLoad".equals(inChannel)) {
      answer = _ready ? "TRUE" : "FALSE";
    } else if ("PreLoading".equals(inChannel) || "PostLoading".equals(inChannel)) {
      answer = inChannel;
    } else if ("Miscellaneous".equals(inChannel)) {
      answer = objects(o -> XpsDbManagerId.isMiscCacheTableId(o.getTableId()));
    } else if ("TableIds".equals(inChannel)) {
      TreeSet<Integer> tableIds = new TreeSet<>();
      objects(o -> !XpsDbManagerId.isMiscCacheTableId(o.getTableId())).forEach(o -> tableIds.add(o.getTableId()));
      answer = new ArrayList<>(tableIds);
    } else if ("DomainModel".equals(inChannel)) {
      int tableId = Integer.parseInt(inRequest.getStringProperty("Sparcs_MessageTable"));
      answer = objects(o -> o.getTableId() == tableId);
    } else if ("NetworkNode".equals(inChannel)) {
      NetworkNode node = NetworkNode.newScopeSingletonNode(true, "/" + _scope, "N4BentoService", "n4-standin");
      node._state = NodeStatus.ACTIVE;
      node.setIpAddressFromLocalHost();
      node._port = PORT;
      node._startupTime = _startTime;
      answer = new ArrayList<>(Arrays.asList(node));
    } else {
      throw new IllegalArgumentException("unknown channel " + inChannel);
    }
    Message reply = answer instanceof String ? _out.createTextMessage((String) answer) : _out.createObjectMessage(answer);
    reply.setJMSCorrelationID(inRequest.getJMSCorrelationID() == null ? inRequest.getJMSMessageID() : inRequest.getJMSCorrelationID());
    _producer.send(inRequest.getJMSReplyTo(), reply);
    String table = inRequest.getStringProperty("Sparcs_MessageTable");
    LOGGER.info("Answered " + inChannel + (table == null ? "" : " " + table) + " of " + _scope + ": "
        + (answer instanceof ArrayList ? ((ArrayList<?>) answer).size() + " entries" : answer));
  }

  private ArrayList<XpsObject> objects(Predicate<XpsObject> inFilter) {
    ArrayList<XpsObject> objects = new ArrayList<>();
    _data.values().stream().filter(inFilter).forEach(objects::add);
    return objects;
  }

  /** A put replaces the object of its key; a remove drops it; a Bento is only logged. */
  private void journal(JournalTransaction inTransaction) {
    for (JournalObject journalObject : inTransaction.getJournalObjects()) {
      if (journalObject.getXpsTableId() != XpsDbManagerId.BENTO_TABLE_ID) {
        apply(journalObject.getObject());
      }
    }
    LOGGER.info("Journal from the bridge: " + inTransaction);
  }

  private void apply(XpsObject inObject) {
    if (inObject.isDeleted()) {
      _data.remove(inObject.getCacheMapKey());
    } else {
      _data.put(inObject.getCacheMapKey(), inObject);
    }
  }

  private void send(String inQueue, String inChannel, MessageKind inKind, Serializable inPayload) throws JMSException {
    ObjectMessage message = _out.createObjectMessage(inPayload);
    message.setStringProperty("Sparcs_MessageChannel", inChannel);
    message.setStringProperty("Sparcs_MessageKind", inKind.name());
    message.setStringProperty("siteCoordinate", _scope);
    _producer.send(_out.createQueue(inQueue), message);
    LOGGER.info("Sent " + inChannel + " " + inKind + " to " + inQueue + ": " + inPayload);
  }

  /** {@code N4StandIn <data file> [-notready]}, then command lines on standard input; it runs until killed. */
  public static void main(String[] inArgs) throws Exception {
    if (inArgs.length == 0) {
      System.err.println("usage: N4StandIn <seed XML dump> [-notready]");
      System.exit(2);
    }
    N4StandIn standIn = new N4StandIn(new File(inArgs[0]), !Arrays.asList(inArgs).contains("-notready"));
    standIn.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      try {
        if (!line.trim().isEmpty()) {
          standIn.command(line);
        }
      } catch (JMSException e) {
        LOGGER.error("Command '" + line + "' failed", e);
      }
    }
    standIn._broker.waitUntilStopped();
  }

  public static final int PORT = 61400;

  private final Map<String, XpsObject> _data = new HashMap<>();
  private final boolean _ready;
  private final long _startTime = System.currentTimeMillis();
  private final BrokerService _broker = new BrokerService();
  private String _scope = ESBServerHelper.getCoordinateFromEnvironment();
  private Session _out;
  private MessageProducer _producer;

  private static final Logger LOGGER = Logger.getLogger(N4StandIn.class);
}
