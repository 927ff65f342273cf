// Stub of the outside com.talbero.framework settings library: loads the settings XML, written from its callers.
package com.talbero.framework.configuration.setting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads {@code <settings>} XML: nested {@code <component name="..">} elements holding
 * {@code <setting name=".." value=".."/>} leaves. The DOCTYPE's DTD is never fetched.
 */
public final class AppSettingsFactory {

  private AppSettingsFactory() {
  }

  /**
   * Loads the file named by system property {@code inFilePathPropertyName}: a path, or {@code classpath:<resource>}.
   * When the property is unset the classpath resource {@code inDefaultResource} is loaded. Null when not found.
   */
  public static AppSettings lookup(String inFilePathPropertyName, String inDefaultResource) {
    String location = System.getProperty(inFilePathPropertyName);
    if (location == null) {
      location = CLASSPATH_PREFIX + inDefaultResource;
    }
    try (InputStream in = open(location)) {
      if (in == null) {
        LOGGER.warn("Settings not found: " + location);
        return null;
      }
      LOGGER.debug("Loading settings from " + location);
      return createFromStream(in);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read settings " + location, e);
    }
  }

  /** Parses settings XML; malformed input gives IllegalArgumentException. The stream is left open. */
  public static AppSettings createFromStream(InputStream inStream) {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(new byte[0])));
      Map<String, String> values = new HashMap<>();
      collect(builder.parse(inStream).getDocumentElement(), ROOT_PREFIX, values);
      return new AppSettings(values, ROOT_PREFIX);
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot parse settings", e);
    }
  }

  private static InputStream open(String inLocation) throws IOException {
    if (inLocation.startsWith(CLASSPATH_PREFIX)) {
      String resource = inLocation.substring(CLASSPATH_PREFIX.length());
      return AppSettingsFactory.class.getResourceAsStream(resource.startsWith("/") ? resource : "/" + resource);
    }
    File file = new File(inLocation);
    return file.isFile() ? new FileInputStream(file) : null;
  }

  private static void collect(Element inElement, String inPrefix, Map<String, String> outValues) {
    for (Node n = inElement.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        Element e = (Element) n;
        if ("component".equals(e.getTagName())) {
          collect(e, inPrefix + e.getAttribute("name") + ".", outValues);
        } else if ("setting".equals(e.getTagName())) {
          outValues.put(inPrefix + e.getAttribute("name"), e.getAttribute("value"));
        }
      }
    }
  }

  private static final String ROOT_PREFIX = "com.talbero.";
  private static final String CLASSPATH_PREFIX = "classpath:";
  private static final Logger LOGGER = Logger.getLogger(AppSettingsFactory.class);
}
