// Stub of the outside com.talbero.xpscache library: identity and provenance of an XPS object, written from its callers.
package com.talbero.xpscache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Identity (table id, key, gkey) and provenance (originator, time stamp) of an {@link XpsObject}.
 * Disk and client-stream forms share one self-delimiting layout: originator name, originator id,
 * entity name, key (modified UTF-8 each), gkey, time stamp (long), table id, version (int).
 */
public class XpsObjectMetadata implements Serializable {

  private static final long serialVersionUID = 1L;

  private Originator _originator;
  private final String _originatorId;
  private final String _entityName;
  private final long _gkey;
  private final int _tableId;
  private final long _timeStamp;
  private final String _key;
  private final int _version;

  /**
   * @param inEntityName human-readable entity name, "" when none
   * @param inTimeStamp epoch ms of the last change, 0 when unknown
   * @param inKey the entity's primary key, or the file name for misc files
   * @param inVersion change counter of the entity, 0 when unknown
   */
  public XpsObjectMetadata(Originator inOriginator, String inOriginatorId, String inEntityName, long inGkey,
                           int inTableId, long inTimeStamp, String inKey, int inVersion) {
    _originator = inOriginator;
    _originatorId = inOriginatorId;
    _entityName = inEntityName;
    _gkey = inGkey;
    _tableId = inTableId;
    _timeStamp = inTimeStamp;
    _key = inKey;
    _version = inVersion;
  }

  XpsObjectMetadata copy() {
    return new XpsObjectMetadata(_originator, _originatorId, _entityName, _gkey, _tableId, _timeStamp, _key, _version);
  }

  /** Misc files (tables 10000..10002) are keyed by their file name alone, others by "tableId:key". */
  public String getCacheMapKey() {
    return XpsDbManagerId.isMiscCacheTableId(_tableId) ? _key : _tableId + ":" + _key;
  }

  public Originator getOriginator() {
    return _originator;
  }

  public void setOriginator(Originator inOriginator) {
    _originator = inOriginator;
  }

  public String getOriginatorId() {
    return _originatorId;
  }

  public String getEntityName() {
    return _entityName;
  }

  public long getGkey() {
    return _gkey;
  }

  public int getTableId() {
    return _tableId;
  }

  public long getTimeStamp() {
    return _timeStamp;
  }

  public String getKey() {
    return _key;
  }

  public int getVersion() {
    return _version;
  }

  /** Disk (safe-queue) form; read back with {@link #newFromReadExternal}. */
  public void writeExternal(DataOutput inOut) throws IOException {
    inOut.writeUTF(_originator.getName());
    inOut.writeUTF(_originatorId);
    inOut.writeUTF(_entityName);
    inOut.writeUTF(_key);
    inOut.writeLong(_gkey);
    inOut.writeLong(_timeStamp);
    inOut.writeInt(_tableId);
    inOut.writeInt(_version);
  }

  /** @throws java.io.EOFException when the record is truncated */
  public static XpsObjectMetadata newFromReadExternal(DataInput inIn) throws IOException {
    Originator originator = Originator.valueOf(inIn.readUTF());
    String originatorId = inIn.readUTF();
    String entityName = inIn.readUTF();
    String key = inIn.readUTF();
    long gkey = inIn.readLong();
    long timeStamp = inIn.readLong();
    return new XpsObjectMetadata(originator, originatorId, entityName, gkey, inIn.readInt(), timeStamp, key,
                                 inIn.readInt());
  }

  /** XPS bridge-protocol form (REMOVE bodies, UPDATE remove commands); same layout as the disk form. */
  public void writeExternalClientStream(DataOutput inOut) throws IOException {
    writeExternal(inOut);
  }

  public static XpsObjectMetadata newFromReadExternalClientStream(DataInput inIn) throws IOException {
    return newFromReadExternal(inIn);
  }

  @Override
  public String toString() {
    return XpsDbManagerId.getTableName(_tableId) + "[" + _key + " gkey=" + _gkey + " ts=" + _timeStamp + " by "
        + _originator + "/" + _originatorId + "]";
  }
}
