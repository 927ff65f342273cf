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
   * One line {@code <TITLE> Version: <Specification-Version> TC Build Number: <Build-Number> By: <Build-By>
   * Date: <Build-Date> Revision: <Implementation-Version>}; the title is upper-cased, absent values read "null".
   */
  public static String extractVersionInfoString(Manifest inManifest) {
    Attributes main = inManifest.getMainAttributes();
    return String.valueOf(main.getValue(Attributes.Name.IMPLEMENTATION_TITLE)).toUpperCase()
        + " Version: " + main.getValue(Attributes.Name.SPECIFICATION_VERSION)
        + " TC Build Number: " + main.getValue("Build-Number")
        + " By: " + main.getValue("Build-By")
        + " Date: " + main.getValue("Build-Date")
        + " Revision: " + main.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
  }

  private static final Logger LOGGER = Logger.getLogger(CarinaUtils.class);
}
