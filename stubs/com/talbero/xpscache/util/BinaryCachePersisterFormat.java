// Stub of the outside com.talbero.xpscache library: compact binary cache dump format, written from its callers.
package com.talbero.xpscache.util;

import com.talbero.xpscache.XpsObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Layout: int count, then per entry the key (writeUTF) and the object's disk form ({@link XpsObject#writeExternal}). */
public class BinaryCachePersisterFormat implements CachePersisterFormat {

  @Override
  public void write(Map<String, XpsObject> inObjects, OutputStream inOut) throws IOException {
    DataOutputStream out = new DataOutputStream(inOut);
    out.writeInt(inObjects.size());
    for (Map.Entry<String, XpsObject> entry : inObjects.entrySet()) {
      out.writeUTF(entry.getKey());
      entry.getValue().writeExternal(out);
    }
    out.flush();
  }

  @Override
  public void read(Map<String, XpsObject> inObjects, InputStream inIn) throws IOException {
    DataInputStream in = new DataInputStream(inIn);
    for (int count = in.readInt(); count > 0; count--) {
      inObjects.put(in.readUTF(), XpsObject.newFromReadExternal(in));
    }
  }
}
