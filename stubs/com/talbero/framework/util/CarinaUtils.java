// Stub of the outside com.talbero.framework util library: build manifest helpers, written from its callers.
package com.talbero.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

public final class CarinaUtils {

  private CarinaUtils() {
  }

  /** The MANIFEST.MF of the jar or class directory that holds {@code inClass}; null when there is none or it cannot be read. */
  public static Manifest getManifest(Class<?> inClass) {
    try {
      CodeSource source = inClass.getProtectionDomain().getCodeSource();
      if (source == null) {
        return null;
      }
      File location = new File(source.getLocation().toURI());
      if (location.isFile()) {
        try (JarFile jar = new JarFile(location)) {
          return jar.getManifest();
        }
      }
      File manifest = new File(location, JarFile.MANIFEST_NAME);
      if (!manifest.isFile()) {
        return null;
      }
      try (InputStream in = new FileInputStream(manifest)) {
        return new Manifest(in);
      }
    } catch (Exception e) {
      LOGGER.debug("No manifest for " + inClass.getName(), e);
      return null;
    }
  }

  /**
   * One line {@code <Implementation-Title> <Implementation-Version> (<Implementation-Vendor>) build <Build-Number>};
   * absent attributes are left out.
   */
  public static String extractVersionInfoString(Manifest inManifest) {
    Attributes main = inManifest.getMainAttributes();
    StringBuilder line = new StringBuilder();
    append(line, "", main.getValue(Attributes.Name.IMPLEMENTATION_TITLE), "");
    append(line, "", main.getValue(Attributes.Name.IMPLEMENTATION_VERSION), "");
    append(line, "(", main.getValue(Attributes.Name.IMPLEMENTATION_VENDOR), ")");
    append(line, "build ", main.getValue(BUILD_NUMBER), "");
    return line.toString();
  }

  private static void append(StringBuilder inLine, String inBefore, String inValue, String inAfter) {
    if (inValue != null) {
      inLine.append(inLine.length() == 0 ? "" : " ").append(inBefore).append(inValue).append(inAfter);
    }
  }

  private static final String BUILD_NUMBER = "Build-Number";
  private static final Logger LOGGER = Logger.getLogger(CarinaUtils.class);
}
