/*
 * Builds and starts the bridge's Mule context from a token-substituted Mule XML, adding the ecn4
 * flow and endpoint configs when the ESB is enabled in the Config. dispose later stops that
 * context and then shuts down the ActiveMQ broker bean taken from its Spring application context.
 * The register methods put collaborators into the Mule registry and dereference _muleContext, so
 * they need a successful startMuleServer and must run before dispose.
 * registerN4MessageHandlerCallback reads back the router stored by registerBridgeRouterSession, so
 * that call must come first; otherwise the broker listener gets a null router and ignores broker
 * events.
 */
package com.talbero.bridged.bridge2.esb;

import com.talbero.bridged.bridge2.Config;
import com.talbero.bridged.bridge2.session.bridgeesbinterface.BridgeMuleInterface;
import com.talbero.bridged.bridge2.session.bridgerouter.BridgeRouterSession;
import com.talbero.bridged.bridge2.session.n4interface.N4CacheSession;
import com.talbero.bridged.bridge2.session.n4interface.N4MessageHandler;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.activemq.broker.Connection;
import org.apache.activemq.thread.DefaultThreadPools;
import org.apache.activemq.xbean.XBeanBrokerService;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextBuilder;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.config.ConfigResource;
import org.mule.config.DefaultMuleConfiguration;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.util.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Bridge Mule context
 */
public class BridgeMuleServer {

  public void startMuleServer(@NotNull Config inConfig) {
    LOGGER.info("Initializing Mule.");
    String value = System.getProperty("org.mule.scan");

    // An unset or empty property is replaced by a fixed package name, so the scan setting always
    // holds a value.
    if (StringUtils.isEmpty(value)) {
      System.setProperty("org.mule.scan", "package.does.not.exist");
    }
    final AppSettings muleSettings = inConfig.getAppSettings();
    // The persistence store setting becomes the Mule working directory further down.
    String persistenceStore = muleSettings.getSetting(PERSISTENCE_STORE).getRequiredValue();
    LOGGER.info("Using persistence store '" + persistenceStore + "'.");

    try {
      ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

      // Only the first matching resource is read. Any failure in opening or reading it falls into
      // the generic catch below and becomes an IllegalStateException.
      Resource resource[] = resourcePatternResolver.getResources("esb/n4-bridged-mule.xml");

      //print out the configuration file to disk with tokens applied, for debugging purposes
      StringWriter writer = new StringWriter();
      //Get Resource as InputStream
      try (InputStream is = resource[0].getURL().openStream()) {
        //Write it to StringWriter using an wrapper of the Apache Commons IOUtils
        IOUtils.copy(is, writer);
      }
      String originalXml = writer.toString();
      // Tokens in the XML are substituted here, and Mule is given this parsed text, not the file
      // on the classpath.
      originalXml = ESBServerHelper.parseConfigString(originalXml);

      try {
        // The copy goes to <persistent working dir>/esb/<coordinate>-parsed-mule.xml, with each
        // '/' in the coordinate replaced by '-'; for example, coordinate "a/b" gives
        // "a-b-parsed-mule.xml". A write failure is ignored because Mule reads the XML from
        // memory, not from this file.
        File outFile = FileUtils.newFile(
                ESBServerHelper.getPersistentWorkingDirectory() +
                "/esb/" +
                ESBServerHelper.getCoordinateFromEnvironment().replace('/', '-') +
                "-parsed-mule.xml");
        org.apache.commons.io.FileUtils.writeStringToFile(outFile, originalXml);
      }
      catch (IOException e) {
        //swallow errors
      }

      // getBytes uses the platform default charset, so the in-memory config is encoded with it.
      ConfigResource bridgeToN4Resource = new ConfigResource("bridgeToN4", new ByteArrayInputStream(originalXml.getBytes()));

      ConfigResource[] autoConfig;

      if (inConfig._startEsb) {
        String isStaf = System.getProperty("com.talbero.bridge.staf.ENABLED");
        String isIntegration = System.getProperty("com.talbero.bridge.staf.Integration");
        // The queue listener config is added only when the STAF flag is "true" (trimmed, any case)
        // and the integration flag is unset or not "true". For example, ENABLED=" TRUE " with
        // Integration unset gives four resources; adding Integration="true" gives three.
        if( isStaf != null && isStaf.trim().equalsIgnoreCase("true") && (isIntegration == null || ! isIntegration.trim().equalsIgnoreCase("true"))) {
          autoConfig = new ConfigResource[]{new ConfigResource(getEcn4MuleFlows()), new ConfigResource(getEcn4MuleEndpoints()), bridgeToN4Resource, new ConfigResource("esb/n4-bridge-queue-listener.xml")};
        }
        else {
          autoConfig = new ConfigResource[]{new ConfigResource(getEcn4MuleFlows()), new ConfigResource(getEcn4MuleEndpoints()), bridgeToN4Resource};
        }
        ClientHelper.validateAndSetAddress(muleSettings, "bridge", true);
        ClientHelper.validateAndSetAddress(muleSettings, "ecn4", false);
      }
      else {
        autoConfig = new ConfigResource[]{bridgeToN4Resource};
        ClientHelper.validateAndSetAddress(muleSettings, "bridge", true);
      }

      SpringXmlConfigurationBuilder configbuilder = new SpringXmlConfigurationBuilder(autoConfig);

      DefaultMuleConfiguration muleConfig = new DefaultMuleConfiguration();
      muleConfig.setId(BRIDGE_MULE_DAEMON);
      muleConfig.setWorkingDirectory(persistenceStore);
      MuleContextBuilder contextBuilder = new DefaultMuleContextBuilder();
      contextBuilder.setMuleConfiguration(muleConfig);

      // The context is assembled from the chosen XML resources plus a configuration carrying the
      // daemon id and the persistence-store working directory.
      _muleContext = new DefaultMuleContextFactory().createMuleContext(configbuilder, contextBuilder);

      if (_muleContext == null) {
        throw new IllegalStateException("Unable to initialize Mule context.");
      }
      else {
        _muleContext.start();
      }
    }
    catch (ConfigurationException ex) {
      // Only this message gets the extra hint about the settings file, and it is rethrown without
      // the cause. Every other failure keeps its cause.
      if (ex.getLocalizedMessage().contains("Transport not scheme specified: []")) {
        LOGGER.error("---------------------------------------------------------------------------------------");
        LOGGER.error("There is no entry in n4 settings xml file that matches to the node's FQDN or IP address.");
        LOGGER.error("---------------------------------------------------------------------------------------");
        throw new IllegalStateException("Unable to initialize Mule.");
      }
      else {
        throw new IllegalStateException("Unable to initialize Mule.", ex);
      }
    }
    catch (Exception ex) {
      throw new IllegalStateException("Unable to initialize Mule.", ex);
    }
    // This is reached only when the context started, because every failure path above throws.
    printMuleLicense();
  }

  public void dispose() {
    // It does nothing if the server never started or was already disposed, since _muleContext is
    // set to null after a successful stop.
    if (getMuleContext() == null) {
      return;
    }

    // The broker bean is fetched from the Spring context first, because the registry is no longer
    // reachable once _muleContext is disposed and nulled.
    ApplicationContext ctx = (ApplicationContext) getMuleContext().getRegistry().lookupObject("springApplicationContext");

    XBeanBrokerService amqBroker = (XBeanBrokerService) ctx.getBean("amqBroker");

    try {
      LOGGER.info("Terminating mule context.");
      _muleContext.stop();
      _muleContext.dispose();
      _muleContext = null;
    }
    catch (MuleException muleException) {
      // If stopping Mule fails, the method throws here and the broker shutdown below does not run.
      throw new IllegalStateException("Unable to shutdown the mule daemon service", muleException);
    }

    if (amqBroker != null) {
      try {
        // The order is: mark the broker as not to start, stop each client connection, shut down
        // the default task runner pool, stop the inner broker, then stop and destroy the service.
        // Any exception is logged and skips the remaining steps.
        amqBroker.setStart(false);

        Connection[] conn = amqBroker.getBroker().getClients();
        for (Connection c : conn) {
          c.stop();
        }

        DefaultThreadPools.getDefaultTaskRunnerFactory().shutdown();
        amqBroker.getBroker().stop();
        amqBroker.stop();
        amqBroker.destroy();
      }
      catch (Exception e) {
        LOGGER.error("Unexpected error stopping activemq broker: " + e);
      }
    }
  }

  @Nullable
  public MuleContext getMuleContext() {
    return this._muleContext;
  }

  @NotNull
  private String getEcn4MuleFlows() {
    return "mule/bridge-ecn4-flow.xml";
  }

  @NotNull
  private String getEcn4MuleEndpoints() {
    return "mule/bridge-ecn4-endpoint.xml";
  }

  /**
   * The logger level is forced to INFO so the banner prints whatever the configured level is, and
   * the finally block restores the previous level.
   */
  private void printMuleLicense() {
    Level level = LOGGER.getLevel();
    try {
      LOGGER.setLevel(Level.INFO);
      LOGGER.info("*****************************");
      LOGGER.info("* Powered by Mule           *");
      LOGGER.info("* MuleSource Inc.           *");
      LOGGER.info("* http://www.mulesource.com *");
      LOGGER.info("*****************************");
    }
    finally {
      LOGGER.setLevel(level);
    }
  }

  public void registerBridgeRouterSession(BridgeRouterSession inBridgeRouterSession) {
    // This throws a NullPointerException if called before startMuleServer or after dispose.
    MuleRegistry registry = _muleContext.getRegistry();

    try {
      registry.registerObject(BRIDGE_ROUTER_SESSION, inBridgeRouterSession);
    }
    catch (RegistrationException registrationException) {
      throw new IllegalArgumentException("Could not register the Mule context in the Mule registry", registrationException);
    }
  }

  public void registerBridgeMuleInterface(BridgeMuleInterface inBridgeMuleInterface) {
    MuleRegistry registry = _muleContext.getRegistry();
    try {
      registry.registerObject("bridgeMuleInterfaceContext", inBridgeMuleInterface);
    }
    catch (RegistrationException registrationException) {
      throw new IllegalArgumentException("Could not register the Mule context in the Mule registry", registrationException);
    }
  }

  public void registerN4MessageHandlerCallback(N4CacheSession inN4Session) {
    MuleRegistry registry = _muleContext.getRegistry();
    try {
      registry.registerObject("n4MessageHandler", new N4MessageHandler(inN4Session));

      // The bean must be this package's listener subclass, since the cast targets it to reach
      // setSession and setRouter.
      ActiveMQBrokerConnectionListener listener = (ActiveMQBrokerConnectionListener)
              ((ApplicationContext) registry.lookupObject("springApplicationContext")).getBean("amqAdvisoryMessageListener");
      if (listener != null) {
        // This returns whatever registerBridgeRouterSession stored under the shared key, or null
        // if that has not run yet.
        BridgeRouterSession router = (BridgeRouterSession) registry.get(BRIDGE_ROUTER_SESSION);
        listener.setSession(inN4Session);
        listener.setRouter(router);
      }
    }
    catch (RegistrationException registrationException) {
      throw new IllegalArgumentException("Could not register the Mule context in the Mule registery", registrationException);
    }
  }

  /**
   * It is null before startMuleServer and after dispose. getMuleContext exposes it and the
   * register methods rely on it.
   */
  private MuleContext _muleContext;

  /**
   * The same key is used to register the router and to look it up again in
   * registerN4MessageHandlerCallback.
   */
  @NonNls
  public static final String BRIDGE_ROUTER_SESSION = "BridgeRouterSession";

  @NonNls
  private static final String BRIDGE_MULE_DAEMON = "BridgeMuleDaemon";

  @NonNls
  private static final String PERSISTENCE_STORE = "com.talbero.bridge.esb.PERSISTENCE_STORE";

  private static final Logger LOGGER = Logger.getLogger(BridgeMuleServer.class);
}
