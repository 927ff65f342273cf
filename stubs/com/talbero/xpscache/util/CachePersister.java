// Stub of the outside com.talbero.xpscache library: writes and reads whole object caches to and from files, written from its callers.
package com.talbero.xpscache.util;

import com.talbero.xpscache.XpsObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CachePersister {

  /** Replaces the file with the objects in the given format. */
  public void writeObjectCacheToFile(Map<String, XpsObject> inObjects, File inFile, CachePersisterFormat inFormat)
      throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(inFile))) {
      inFormat.write(inObjects, out);
    }
  }

  /** Reads a file in the {@link BinaryCachePersisterFormat} into the map, keys as written. */
  public void readCacheFromFile(Map<String, XpsObject> inObjects, File inFile) throws IOException {
    read(inObjects, inFile, new BinaryCachePersisterFormat());
  }

  /**
   * Reads a file in the {@link XmlCachePersisterFormat} into the map, keys as written. A file that cannot be read is
   * logged and leaves the map unchanged.
   */
  public void readCacheFromXmlDumpFile(Map<String, XpsObject> inObjects, File inFile) {
    Map<String, XpsObject> objects = new HashMap<>();
    try {
      read(objects, inFile, new XmlCachePersisterFormat());
      inObjects.putAll(objects);
    }
    catch (IOException e) {
      LOGGER.error("Cannot read XML cache dump '" + inFile + "'; nothing imported.", e);
    }
  }

  private static void read(Map<String, XpsObject> inObjects, File inFile, CachePersisterFormat inFormat)
      throws IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(inFile))) {
      inFormat.read(inObjects, in);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(CachePersister.class);
}
