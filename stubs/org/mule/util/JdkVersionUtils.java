// JDK 17 shim for Mule 3.4.0: replaces mule-core's JdkVersionUtils (earlier on the classpath), whose check refuses any JDK from 1.8 on.
package org.mule.util;

import org.apache.log4j.Logger;

/**
 * Same-named replacement of the Mule class: the two members Mule calls. validateJdk only warns
 * when the running JDK is newer than the range Mule 3.4 was released for.
 */
public class JdkVersionUtils {

  private static final Logger LOGGER = Logger.getLogger(JdkVersionUtils.class);

  public static String getSupportedJdks() {
    return "[1.6,1.8)";
  }

  public static void validateJdk() {
    String version = System.getProperty("java.specification.version");
    if (!"1.6".equals(version) && !"1.7".equals(version)) {
      LOGGER.warn("Running on JDK " + version + ", outside the range " + getSupportedJdks()
          + " that Mule 3.4 was released for.");
    }
  }
}
