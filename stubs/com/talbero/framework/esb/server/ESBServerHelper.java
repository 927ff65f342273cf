// Stub of the outside com.talbero.framework ESB library: static helpers of the embedded ESB, written from its callers.
package com.talbero.framework.esb.server;

import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.esb.server.configuration.ESBConfigSnippetGenerator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.Logger;
import org.mule.api.MuleContext;

/**
 * Helpers of the embedded ESB. Settings are read from the settings file ({@code com.talbero.bridge.settings.FILE},
 * else {@code /default_bridge_settings.xml}); a system property of a setting's full name overrides the file.
 */
public final class ESBServerHelper {

  private ESBServerHelper() {
  }

  /** "OPR/CPX/FAC/YRD" from the settings {@code com.talbero.shared.cache.scope.OPR}, CPX, FAC and YRD. */
  public static String getCoordinateFromEnvironment() {
    AppSettings settings = settings();
    StringBuilder coordinate = new StringBuilder();
    for (String part : new String[]{"OPR", "CPX", "FAC", "YRD"}) {
      coordinate.append(coordinate.length() == 0 ? "" : "/").append(settings.getSetting("com.talbero.shared.cache.scope." + part).asString(""));
    }
    return coordinate.toString();
  }

  /** Setting {@code com.talbero.bridge.esb.PERSISTENCE_STORE}, else the JVM's temporary directory. */
  public static String getPersistentWorkingDirectory() {
    return settings().getSetting("com.talbero.bridge.esb.PERSISTENCE_STORE").asString(System.getProperty("java.io.tmpdir"));
  }

  /** "xps-amq-broker_" + the coordinate with '/' as '-' and ' ' as '_'; its VM URL is "vm://" + this name. */
  public static String getESBBrokerName() {
    return "xps-amq-broker_" + getCoordinateFromEnvironment().replace("/", "-").replace(" ", "_");
  }

  /**
   * Number of journal transactions of {@code inScope} still waiting for N4 on queue {@link #JOURNAL_QUEUE} of the
   * embedded broker (bean "amqBroker"), counted by browsing with selector {@code Sparcs_Scope = '<scope>'}.
   */
  public static long getBridgeQueueSize(MuleContext inMuleContext, String inScope) throws JMSException {
    BrokerService broker = (BrokerService) inMuleContext.getRegistry().lookupObject("amqBroker");
    Connection connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI() + "?create=false").createConnection();
    try {
      connection.start();
      QueueBrowser browser = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createBrowser(new ActiveMQQueue(JOURNAL_QUEUE),
              "Sparcs_Scope = '" + inScope.replace("'", "''") + "'");
      long count = 0L;
      for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); e.nextElement()) {
        count++;
      }
      return count;
    } finally {
      connection.close();
    }
  }

  /**
   * Fills the tokens of a Mule configuration:
   * <ul>
   * <li>{@code ${com.talbero.<full setting name>[:<default>]}}: the setting's value (system property first, then the file, then the default);</li>
   * <li>{@code ${bean:<beanId>:xml:<type>}} and {@code ${bean:<beanId>:attr:<name>}}: {@code getXml(type)} and
   * {@code getAttributeValue(name)} of the {@link ESBConfigSnippetGenerator} known by that id (see
   * {@link #GENERATORS}); an unknown id or part throws IllegalArgumentException.</li>
   * </ul>
   * Any other {@code ${...}}, and a setting token whose setting is absent, is left as it is for Mule's own
   * placeholders (system properties) to fill.
   */
  public static String parseConfigString(String inXml) {
    AppSettings settings = settings();
    Matcher m = TOKEN.matcher(inXml);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String token = m.group(1);
      String value = null;
      if (token.startsWith("com.talbero.")) {
        String[] nameAndDefault = token.split(":", 2);
        value = settings.getSetting(nameAndDefault[0]).asString(nameAndDefault.length > 1 ? nameAndDefault[1] : null);
      } else if (token.startsWith("bean:")) {
        value = beanValue(token);
      }
      if (value == null) {
        LOGGER.warn("Token " + m.group() + " left unfilled");
        value = m.group();
      }
      m.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    return m.appendTail(out).toString();
  }

  private static String beanValue(String inToken) {
    String[] parts = inToken.split(":", 4);
    String generatorClass = parts.length == 4 ? GENERATORS.get(parts[1]) : null;
    if (generatorClass == null || !("xml".equals(parts[2]) || "attr".equals(parts[2]))) {
      throw new IllegalArgumentException("Unknown ESB config token ${" + inToken + "}");
    }
    ESBConfigSnippetGenerator generator;
    try {
      generator = (ESBConfigSnippetGenerator) Class.forName(generatorClass).newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create ESB config generator " + generatorClass, e);
    }
    return "xml".equals(parts[2]) ? generator.getXml(parts[3]) : generator.getAttributeValue(parts[3]);
  }

  private static AppSettings settings() {
    AppSettings settings = AppSettingsFactory.lookup("com.talbero.bridge.settings.FILE", "/default_bridge_settings.xml");
    if (settings == null) {
      throw new IllegalStateException("ESB settings not found");
    }
    return settings;
  }

  /** Queue of the embedded broker on which the bridge posts its journal transactions for N4. */
  public static final String JOURNAL_QUEUE = "n4.journal";

  /** Bean ids that {@code ${bean:...}} tokens may name, with the generator class created for each token. */
  private static final Map<String, String> GENERATORS = Collections.singletonMap(
          "n4BridgeQueuesGenerator", "com.talbero.bridged.bridge2.util.esb.N4BridgeMuleConfigGenerator");

  private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]*)\\}");
  private static final Logger LOGGER = Logger.getLogger(ESBServerHelper.class);
}
