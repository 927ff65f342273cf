// Stub of the outside com.talbero.xpscache library: one miscellaneous file sent over the ESB, written from its callers.
package com.talbero.xpscache.esb.message;

import java.io.Serializable;

/** A miscellaneous file (its kind and raw bytes), an element of the reply to a sync "Miscellaneous" GET. */
public class DataWrapper implements Serializable {

  /** The miscellaneous files: yard.nyd, berths.txt and "sparcs settings.txt". */
  public enum Kind {
    YardFile, BerthFile, SettingsFile
  }

  public DataWrapper(Kind inKind, byte[] inData) {
    _kind = inKind;
    _data = inData;
  }

  public Kind getKind() {
    return _kind;
  }

  public byte[] getData() {
    return _data;
  }

  private static final long serialVersionUID = 1L;
  private final Kind _kind;
  private final byte[] _data;
}
