// Stub of the outside com.talbero.xpscache library: the bridge's ESB client calls (ECN4, N4, cluster), written from its callers.
package com.talbero.xpscache.esb.message;

import com.talbero.community.bento.BentoNode;
import com.talbero.framework.business.atoms.BooleanTriStateEnum;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.JournalTransaction;
import com.talbero.xpscache.cache.NetworkNode;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.mule.api.DefaultMuleException;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.transport.NullPayload;

/**
 * The ESB calls of one scope, made through the MuleClient passed in. Every message carries the properties
 * Sparcs_Scope (the scope given to the constructor), Sparcs_MessageChannel and Sparcs_MessageKind;
 * DomainModel messages also Sparcs_MessageTable (the table id as a String). ECN4 messages go to the uri given;
 * N4 requests to queue n4.request of N4's broker (connector n4JmsConnector, the reply payload is the answer);
 * journal transactions to queue n4.journal and cluster messages to topic bridge.cluster of the bridge broker
 * (connector jmsConnector).
 */
public class ClientHelper {

  public ClientHelper(String inScope) {
    _scope = inScope;
  }

  // ---- to ECN4 (one-way, to the uri given, with a new mutable property map each time) ----

  public void insertDomainModel(MuleClient inClient, String inUri, XpsObject inObject) throws MuleException {
    toEcn4(inClient, inUri, inObject, DOMAIN_MODEL, MessageKind.INSERT, inObject.getTableId(), inObject.getCacheMapKey());
  }

  public void updateDomainModel(MuleClient inClient, String inUri, XpsObject inObject) throws MuleException {
    toEcn4(inClient, inUri, inObject, DOMAIN_MODEL, MessageKind.UPDATE, inObject.getTableId(), inObject.getCacheMapKey());
  }

  public void deleteDomainModel(MuleClient inClient, String inUri, XpsObjectMetadata inMeta) throws MuleException {
    toEcn4(inClient, inUri, inMeta, DOMAIN_MODEL, MessageKind.DELETE, inMeta.getTableId(), inMeta.getCacheMapKey());
  }

  public void updateNodeStatus(MuleClient inClient, String inUri, NetworkNode inNode) throws MuleException {
    toEcn4(inClient, inUri, inNode, NETWORK_NODE, MessageKind.UPDATE, null, inNode._key);
  }

  public void deleteNodeStatus(MuleClient inClient, String inUri, NetworkNode inNode) throws MuleException {
    toEcn4(inClient, inUri, inNode, NETWORK_NODE, MessageKind.DELETE, null, inNode._key);
  }

  /** A Bento notification has no object key, so it never carries a message group. */
  public void insertMessage(MuleClient inClient, String inUri, BentoNode inBento) throws MuleException {
    toEcn4(inClient, inUri, inBento, "BentoNode", MessageKind.INSERT, null, null);
  }

  // ---- to N4 and the cluster (one-way, on the bridge broker) ----

  public void postToN4JournalTransaction(MuleClient inClient, JournalTransaction inTransaction) throws MuleException {
    inClient.dispatch(JOURNAL_URI, inTransaction, properties("JournalTransaction", MessageKind.INSERT));
  }

  public void publishToGeneralClusterUpdateNode(MuleClient inClient, FieldChanges inChanges) throws MuleException {
    inClient.dispatch(CLUSTER_URI, inChanges, properties(NETWORK_NODE, MessageKind.UPDATE));
  }

  /** The payload is the node key. */
  public void publishToGeneralClusterRemoveNode(MuleClient inClient, String inNodeKey) throws MuleException {
    inClient.dispatch(CLUSTER_URI, inNodeKey, properties(NETWORK_NODE, MessageKind.DELETE));
  }

  // ---- synchronous requests to N4 ----

  /** N4's answer (reply text TRUE, FALSE or NULL); NULL also when N4 does not answer or cannot be reached. */
  public BooleanTriStateEnum syncCallToN4IsReadyForCacheLoad(MuleClient inClient) {
    try {
      return BooleanTriStateEnum.valueOf(callN4(inClient, "ReadyForCacheLoad", null).toString().trim());
    } catch (MuleException e) {
      LOGGER.warn("N4 has not answered whether it is ready for the cache load of " + _scope + ": " + e.getMessage());
      return BooleanTriStateEnum.NULL;
    }
  }

  public void syncCallToN4PreLoading(MuleClient inClient) throws MuleException {
    callN4(inClient, "PreLoading", null);
  }

  public void syncCallToN4PostLoading(MuleClient inClient) throws MuleException {
    callN4(inClient, "PostLoading", null);
  }

  @SuppressWarnings("unchecked")
  public Collection<XpsObject> syncCallToN4GetMiscObjects(MuleClient inClient) throws MuleException {
    return (Collection<XpsObject>) callN4(inClient, "Miscellaneous", null);
  }

  @SuppressWarnings("unchecked")
  public Collection<Integer> syncCallToN4GetTableIds(MuleClient inClient) throws MuleException {
    return (Collection<Integer>) callN4(inClient, "TableIds", null);
  }

  @SuppressWarnings("unchecked")
  public Collection<XpsObject> syncCallToN4GetDomainModel(MuleClient inClient, int inTableId) throws MuleException {
    return (Collection<XpsObject>) callN4(inClient, DOMAIN_MODEL, inTableId);
  }

  @SuppressWarnings("unchecked")
  public Collection<NetworkNode> syncCallToN4GetAllNodes(MuleClient inClient) throws MuleException {
    return (Collection<NetworkNode>) callN4(inClient, NETWORK_NODE, null);
  }

  // ---- process-wide JMS message groups of the ECN4 sends ----

  public static void setJmsGroupsDisabled(boolean inDisabled) {
    _jmsGroupsDisabled = inDisabled;
  }

  public static boolean isJmsGroupsDisabled() {
    return _jmsGroupsDisabled;
  }

  /** Starts new group ids, so the broker assigns every group afresh (e.g. to a new N4 consumer). */
  public static void resetJmsGroups() {
    _groupGeneration.incrementAndGet();
  }

  /**
   * Checks that settings {@code shared/esb/<component>} ADDRESS, PORT_1 and PORT_2 are set and copies each one
   * that is set to the system property of its full name, where Mule's own {@code ${...}} placeholders find it.
   *
   * @throws IllegalStateException when {@code inRequired} and one of them is missing
   */
  public static void validateAndSetAddress(AppSettings inSettings, String inComponent, boolean inRequired) {
    AppSettings component = inSettings.getComponent("shared").getComponent("esb").getComponent(inComponent);
    for (String name : new String[]{"ADDRESS", "PORT_1", "PORT_2"}) {
      String fullName = "com.talbero.shared.esb." + inComponent + "." + name;
      String value = component.getSetting(name).asString("").trim();
      if (!value.isEmpty()) {
        System.setProperty(fullName, value);
      } else if (inRequired) {
        throw new IllegalStateException("Setting " + fullName + " is required");
      } else {
        LOGGER.warn("Setting " + fullName + " is not set");
      }
    }
  }

  private void toEcn4(MuleClient inClient, String inUri, Object inPayload, String inChannel, MessageKind inKind,
                      Integer inTableId, String inKey) throws MuleException {
    Map<String, Object> properties = properties(inChannel, inKind);
    if (inTableId != null) {
      properties.put(MESSAGE_TABLE, String.valueOf(inTableId));
    }
    if (inKey != null && !_jmsGroupsDisabled) {
      long groups = Math.max(1L, Long.getLong(NUMBER_OF_GROUPS_PROPERTY, DEFAULT_NUM_OF_MESSAGE_GROUPS));
      properties.put("JMSXGroupID", _scope + "-" + _groupGeneration.get() + "-" + Math.floorMod(inKey.hashCode(), groups));
    }
    inClient.dispatch(inUri, inPayload, properties);
  }

  /** Sends a GET on {@code inChannel} to N4 and gives the reply payload; no reply within the timeout throws. */
  private Object callN4(MuleClient inClient, String inChannel, Integer inTableId) throws MuleException {
    Map<String, Object> properties = properties(inChannel, MessageKind.GET);
    if (inTableId != null) {
      properties.put(MESSAGE_TABLE, String.valueOf(inTableId));
    }
    MuleMessage reply = inClient.send(N4_REQUEST_URI, _scope, properties, N4_TIMEOUT_MS);
    Object payload = reply == null ? null : reply.getPayload();
    if (payload == null || payload instanceof NullPayload) {
      throw new DefaultMuleException("No reply from N4 to " + inChannel + " of " + _scope);
    }
    return payload;
  }

  private Map<String, Object> properties(String inChannel, MessageKind inKind) {
    Map<String, Object> properties = new HashMap<>();
    properties.put("Sparcs_Scope", _scope);
    properties.put("Sparcs_MessageChannel", inChannel);
    properties.put("Sparcs_MessageKind", inKind.name());
    return properties;
  }

  /** Queue-name segments of the N4-to-bridge queues "n4.&lt;priority&gt;.&lt;site coordinate&gt;". */
  public static final String PRIORITY_HIGH = "HIGH";
  public static final String PRIORITY_LOW = "LOW";

  /** Group count when system property COM_NAVIS_SHARED_ESB_NUMBER_MESSAGE_GROUPS is not set. */
  public static final long DEFAULT_NUM_OF_MESSAGE_GROUPS = 10L;

  private static final String NUMBER_OF_GROUPS_PROPERTY = "COM_NAVIS_SHARED_ESB_NUMBER_MESSAGE_GROUPS";
  private static final String N4_REQUEST_URI = "jms://n4.request?connector=n4JmsConnector";
  private static final String JOURNAL_URI = "jms://" + ESBServerHelper.JOURNAL_QUEUE + "?connector=jmsConnector";
  private static final String CLUSTER_URI = "jms://topic:bridge.cluster?connector=jmsConnector";
  private static final long N4_TIMEOUT_MS = 30000L;

  private static final String DOMAIN_MODEL = "DomainModel";
  private static final String NETWORK_NODE = "NetworkNode";
  private static final String MESSAGE_TABLE = "Sparcs_MessageTable";

  private static volatile boolean _jmsGroupsDisabled;
  private static final AtomicInteger _groupGeneration = new AtomicInteger();
  private static final Logger LOGGER = Logger.getLogger(ClientHelper.class);

  private final String _scope;
}
