/*
 * Turns the daemon's command-line arguments into JVM system properties, then loads the settings
 * file and fills public fields from it. loadFromArgs must run before the getters. parseArgs writes
 * properties such as the settings-file key and the four scope keys, and initConfig reads them
 * back, taking the scope from settings only when -n did not set it. initConfig also joins the
 * scope into _scopeName, reads the ESB and message-group flags, and decides test mode from fixture
 * settings. An invalid -n value or a missing settings object is logged as fatal and thrown as a
 * RuntimeException.
 */
package com.talbero.bridged.bridge2;

import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.cache.CacheVariantEnum;
import com.talbero.xpscache.esb.message.ClientHelper;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Configuration points environment-dependent behaviors in Bridge.
 *
 */
public class Config {


  /**
   *
   * @param inArgs - command line args from java main()
   */
  public void loadFromArgs(@NotNull final String[] inArgs) {
    parseArgs(inArgs);
    initConfig();
  }

  @NotNull
  public AppSettings getAppSettings() {
    // Null before loadFromArgs runs; after it returns, initConfig has already thrown if lookup
    // gave null.
    return _appSettings;
  }


  private void parseArgs(@NotNull final String[] inArgs) {


    // Extract custom Bridge2 command line arguments.
    for (int i = 0; i < inArgs.length; i++) {
      // Each value-taking flag consumes the next element by advancing i, so it must be followed by
      // its value. A null element is logged and skipped, and unknown flags only produce a warning.
      final String arg = inArgs[i];

      if (arg == null) {
        LOGGER.error("Command line arg[" + i + "] is null.");
      }

      else if ("-f".equals(arg)) {
        i++;
        System.setProperty("com.talbero.bridge.settings.FILE", inArgs[i]);
      }
    else if ("-n".equals(arg)) {   //read in cache name from the comman line.
        i++;
        String cacheName = inArgs[i];  //set cache name

        // The dummy value is rejected before parsing; its RuntimeException is thrown outside the
        // try, so the catch below does not handle it.
        if ("$YARD_TOPOLOGY$".equals(cacheName)) {
            handleFatalArgError("-n cache name is set to service wrapper's dummy value");
        }

        try {
            // The parsed array is read by position: element 0 is OPR, 1 is CPX, 2 is FAC and 3 is
            // YRD, all set together.
            String[] cacheCoordinates = CacheVariantEnum.parseNameOfCache(cacheName);
            System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_OPR, cacheCoordinates[0]);
            System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_CPX, cacheCoordinates[1]);
            System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_FAC, cacheCoordinates[2]);
            System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_YRD, cacheCoordinates[3]);

        } catch (IllegalArgumentException e) {
            // A parse failure becomes a fatal RuntimeException that carries the parser's message.
            handleFatalArgError("-n cache name isn't correct. " + e.getMessage());
        }
    }

    else if ("-esb".equals(arg)) {
        // -esb and -noesb write the same property, so whichever comes later on the command line
        // wins.
        System.setProperty("com.talbero.shared.esb.ENABLED", Boolean.TRUE.toString());
    }

    else if ("-noesb".equals(arg)) {
        System.setProperty("com.talbero.shared.esb.ENABLED", Boolean.FALSE.toString());
    }

    else if ("-nomessagegroups".equals(arg)) {
        System.setProperty("com.talbero.bridge.esb-message-groups.DISABLED", Boolean.TRUE.toString()) ;
    }

    else if ("-e".equals(arg)) {
        System.setProperty(COM_NAVIS_BRIDGE_EXTEND_ENABLED, Boolean.TRUE.toString());
    }

    else if ("-ei".equals(arg)) {
        i++;
        System.setProperty("com.talbero.bridge.extend.RESYNC_IDLE", inArgs[i]);
    }

    else if ("-et".equals(arg)) {
        i++;
        System.setProperty("com.talbero.bridge.extend.RESYNC_TIMEOUT", inArgs[i]);
    }

    else if ("-g".equals(arg)) {
        i++;
        System.setProperty("COM_NAVIS_SHARED_ESB_NUMBER_MESSAGE_GROUPS", inArgs[i]);
    }

    else if ("-i".equals(arg)) {
        i++;
        System.setProperty("com.talbero.bridge.HEARTBEAT_INTERVAL", inArgs[i]);
    }

    else if ("-k".equals(arg)) {
        i++;
        System.setProperty("com.talbero.bridge.KEY_CHUNK_SIZE", inArgs[i]);
    }

    else if ("-x".equals(arg)) {
        i++;
        System.setProperty("com.talbero.shared.test.files.SEED", inArgs[i]);
    }

    else if ("-y".equals(arg)) {
        i++;
        System.setProperty("com.talbero.shared.test.files.YARD", inArgs[i]);
    }
     else if ("-start".equals(arg)){
         //do nothing.

     }
        else if ("-staf_identifier".equals(arg)) {
            System.setProperty("com.talbero.bridge.staf.ENABLED", Boolean.TRUE.toString());
            i++;
            System.setProperty("com.talbero.bridge.staf.INSTANCE_ID", inArgs[i]);
        }
      else {
        LOGGER.warn("Ignoring unknown command line argument '" + arg + "'.");
      }
    }
  }


  private void initConfig() {

    // lookup receives the key that -f writes along with DEFAULT_SETTINGS_FILE_PATH; a null result
    // is fatal.
    _appSettings = AppSettingsFactory.lookup("com.talbero.bridge.settings.FILE", DEFAULT_SETTINGS_FILE_PATH);

      if (_appSettings == null) {
          handleFatalArgError("AppSettings not found.");
      }
      // Add scope-specific values to the system properties

      if (System.getProperty(COM_NAVIS_SHARED_CACHE_SCOPE_OPR) == null) {
          // Only the OPR key is checked; because -n sets all four at once, no scope value is read
          // from settings after -n. Without -n, each scope setting must yield a non-null string,
          // since System.setProperty rejects null with NullPointerException.
          System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_OPR, getAppSetting(COM_NAVIS_SHARED_CACHE_SCOPE_OPR));
          System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_CPX, getAppSetting(COM_NAVIS_SHARED_CACHE_SCOPE_CPX));
          System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_FAC, getAppSetting(COM_NAVIS_SHARED_CACHE_SCOPE_FAC));
          System.setProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_YRD, getAppSetting(COM_NAVIS_SHARED_CACHE_SCOPE_YRD));
      } else {
          // the scope values have probably been specified from the commandline as
          // the cache name value, so we should respect it
          LOGGER.warn("Using the scope specified from the commandline. " +
                  "Ignoring the scope from the settings file.");
      }

      // Joins the four scope parts, each after a slash; with OPR "a", CPX "b", FAC "c" and YRD "d"
      // it yields "/a/b/c/d". A key with no property adds "null" through Java string
      // concatenation.
      _scopeName = "/" + System.getProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_OPR)
              + "/" + System.getProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_CPX)
              + "/" + System.getProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_FAC)
              + "/" + System.getProperty(Config.COM_NAVIS_SHARED_CACHE_SCOPE_YRD);

      // This flag and the message-group flag both default to false through booleanValue(false).
      _startEsb = _appSettings.getSetting("com.talbero.shared.esb.ENABLED").
              booleanValue(false);

    _disableMessageGroups = _appSettings.getSetting("com.talbero.bridge.esb-message-groups.DISABLED").
                       booleanValue(false);


      // Only a true value calls the static ClientHelper setter; false leaves its current state
      // untouched.
      if (_disableMessageGroups) {

        ClientHelper.setJmsGroupsDisabled(true);
      }

      LogUtils.forceLogAtInfo(LOGGER, "Bridge is running with default disable-grouping value= " + _disableMessageGroups);

    // If the settings file supplies instructions to a Bridge client to pick up XPS files, set a flag.
    final AppSetting miscSetting = _appSettings.getSetting("com.talbero.shared.test.files.MISC");
    final AppSetting objSetting = _appSettings.getSetting("com.talbero.shared.test.files.OBJ");
    final AppSetting seedSetting = _appSettings.getSetting("com.talbero.shared.test.files.SEED");
    final AppSetting yardSetting = _appSettings.getSetting("com.talbero.shared.test.files.YARD");

    // A non-empty seed alone enables test mode; otherwise misc and obj must both be non-empty. For
    // example, seed "", misc "m" and obj "" give false, and asString("") turns a missing value
    // into an empty one.
    if(!seedSetting.asString("").isEmpty()){
        _isTestMode = true;
        LogUtils.forceLogAtInfo(LOGGER, String.format("Bridge is running with _isTestMode true because " +
              "seedSettings is %s", seedSetting.asString("")));
    }
    // If there is a miscSetting, make sure there's a objSetting
   else if (!miscSetting.asString("").isEmpty() && !objSetting.asString("").isEmpty()) {
      _isTestMode = true;
        LogUtils.forceLogAtInfo(LOGGER, String.format("Bridge is running with _isTestMode true because " +
              "miscSettings is %s and objSettings is %s", miscSetting.asString(""),objSetting.asString("")));
    } else {
      _isTestMode = false;
        LogUtils.forceLogAtInfo(LOGGER, "Setting _isTestMode false");
    }

  }


  /*_isTestMode is true when the settings file supplies yard fixture
  files (seed, or misc together with obj), false otherwise*/

  public boolean isTestMode(){
     return _isTestMode;
  }


  @NotNull
  private String getAppSetting(@NotNull final String inSettingName) {
    return _appSettings.getSetting(inSettingName).asString();
    }


    private void handleFatalArgError(@NotNull final String inErrorMessage) {

        // Logs at fatal level and throws, so callers never continue past this call; in initConfig,
        // a missing settings object stops before any setting is read.
        LOGGER.fatal(inErrorMessage);
        throw new RuntimeException(inErrorMessage);
    }



    /**
     * Keys to the scope-related system properties.
     */
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_OPR = "com.talbero.shared.cache.scope.OPR";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_CPX = "com.talbero.shared.cache.scope.CPX";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_FAC = "com.talbero.shared.cache.scope.FAC";
  @NonNls
  public static final String COM_NAVIS_SHARED_CACHE_SCOPE_YRD = "com.talbero.shared.cache.scope.YRD";
  @NonNls
  private final static String COM_NAVIS_BRIDGE_EXTEND_ENABLED = "com.talbero.bridge.extend.ENABLED";


    /**
     * Within this class, initConfig assigns _isTestMode, _scopeName, _startEsb and
     * _disableMessageGroups; the other public fields keep the initializer defaults below.
     */
    public boolean _isTestMode;
    public String _scopeName;
    public int _defaultKeysChunkSize = DEFAULT_KEYS_CHUNK_SIZE;
    /**
     * The defaults are 15000 ms idle and 60000 ms timeout; -ei and -et only write system
     * properties under the matching extend keys.
     */
    public long _extendResyncIdleMilliseconds = DEFAULT_EXTEND_RESYNC_IDLE_MILLISECONDS;  // ms
    public long _extendResyncTimeoutMilliseconds = DEFAULT_EXTEND_RESYNC_TIMEOUT_MILLISECONDS; //ms

    private static final long DEFAULT_EXTEND_RESYNC_IDLE_MILLISECONDS = 15000L; // 15 seconds;
    private static final long DEFAULT_EXTEND_RESYNC_TIMEOUT_MILLISECONDS = 60000L; // 60 seconds;
    private static final int DEFAULT_KEYS_CHUNK_SIZE = 100;


    private static final String DEFAULT_SETTINGS_FILE_PATH = "/default_bridge_settings.xml";

    /**
     * Bridge protocol
     */
    public String _bridgeProtocolListenerBindAddress = DEFAULT_BRIDGE_PROTOCOL_LISTENER_BIND_ADDRESS;
    public int _bridgeProtocolListenerPort = DEFAULT_BRIDGE_PROTOCOL_LISTENER_PORT;

    private static final String DEFAULT_BRIDGE_PROTOCOL_LISTENER_BIND_ADDRESS = null;
    private static final int DEFAULT_BRIDGE_PROTOCOL_LISTENER_PORT = 13005;

    /**
     * commandline
     */
    public String _commandLineListenerBindAddress = DEFAULT_COMMAND_LINE_LISTENER_BIND_ADDRESS;
    public int _commandLineListenerPort = DEFAULT_COMMAND_LINE_LISTENER_PORT;

    private static final String DEFAULT_COMMAND_LINE_LISTENER_BIND_ADDRESS = null;
    private static final int DEFAULT_COMMAND_LINE_LISTENER_PORT = 13006;


    /**
     * Hydration
     */
    public int _cacheHydrationKeyChunkSize = DEFAULT_CACHE_HYDRATION_KEY_CHUNK_SIZE;

    private static final int DEFAULT_CACHE_HYDRATION_KEY_CHUNK_SIZE = 1000;

    /**
     * ESB enablement
     */
    public boolean _startEsb;




    /**
     * ESB message groups
     */

    public boolean _disableMessageGroups;
    /**
     * Starts at ClientHelper's default count; -g only writes a system property.
     */
    public long _numMessageGroups = ClientHelper.DEFAULT_NUM_OF_MESSAGE_GROUPS;

    /**
     * ECN4 connectivity via ESB
     */
    public String _outboundToEcn4Uri = DEFAULT_OUTBOUND_TO_ECN4_URI;

    private static final String DEFAULT_OUTBOUND_TO_ECN4_URI = "jms://client.asynch?connector=jmsConnector";

  /**
   * Set by initConfig from AppSettingsFactory; both getAppSettings and getAppSetting read it, so
   * they need loadFromArgs to have run first.
   */
  private AppSettings _appSettings;

    private static final Logger LOGGER = Logger.getLogger(Config.class);


}
