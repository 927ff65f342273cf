// Stub of the outside com.talbero.xpscache library: one file format of CachePersister, written from its callers.
package com.talbero.xpscache.util;

import com.talbero.xpscache.XpsObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Writes and reads a whole object cache (cache-map key to object), metadata and payload complete. */
public interface CachePersisterFormat {

  void write(Map<String, XpsObject> inObjects, OutputStream inOut) throws IOException;

  /** Puts every object read into the map under its key as written. */
  void read(Map<String, XpsObject> inObjects, InputStream inIn) throws IOException;
}
