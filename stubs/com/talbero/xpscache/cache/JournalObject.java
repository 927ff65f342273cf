// Stub of the outside com.talbero.xpscache library: one operation of a journal transaction, written from its callers.
package com.talbero.xpscache.cache;

import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One journal operation: action 0 put (carries the object), 1 remove (table id, gkey and entity
 * name of the metadata) or 2 Bento (the Bento in its binary stream form, table id -1).
 */
public class JournalObject implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final int PUT = 0;
  private static final int REMOVE = 1;
  private static final int BENTO = 2;
  private static final AtomicLong NEXT_PKEY = new AtomicLong(1);

  private final int _action;
  /** This journal object's own id, unique within the process. */
  private final long _pkey = NEXT_PKEY.getAndIncrement();
  private final long _gkey;
  private final int _xpsTableId;
  private final String _entityName;
  private final XpsObject _object;
  private final byte[] _bentoData;

  private JournalObject(int inAction, long inGkey, int inXpsTableId, String inEntityName, XpsObject inObject,
                        byte[] inBentoData) {
    _action = inAction;
    _gkey = inGkey;
    _xpsTableId = inXpsTableId;
    _entityName = inEntityName;
    _object = inObject;
    _bentoData = inBentoData;
  }

  public static JournalObject newJournalPutOperation(XpsObject inObject) {
    XpsObjectMetadata meta = inObject.meta();
    return new JournalObject(PUT, meta.getGkey(), meta.getTableId(), meta.getEntityName(), inObject, null);
  }

  public static JournalObject newJournalRemoveOperation(XpsObjectMetadata inMeta) {
    return new JournalObject(REMOVE, inMeta.getGkey(), inMeta.getTableId(), inMeta.getEntityName(), null, null);
  }

  /** Serializes the Bento with {@link BentoNode#writeToStream}; read it back with {@code new BentoNode(DataInput)}. */
  public static JournalObject newJournalBentoObject(BentoNode inBento) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      inBento.writeToStream(out);
    }
    return new JournalObject(BENTO, 0, -1, null, null, bytes.toByteArray());
  }

  public int getAction() {
    return _action;
  }

  public long getPkey() {
    return _pkey;
  }

  public long getGkey() {
    return _gkey;
  }

  public int getXpsTableId() {
    return _xpsTableId;
  }

  /** @return the entity name, null for a Bento */
  public String getEntityName() {
    return _entityName;
  }

  /** @return the object of a put, null otherwise */
  public XpsObject getObject() {
    return _object;
  }

  /** @return the Bento stream bytes of a Bento object, null otherwise */
  public byte[] getBentoData() {
    return _bentoData;
  }

  @Override
  public String toString() {
    switch (_action) {
      case PUT:
        return "PUT " + _object;
      case REMOVE:
        return "REMOVE " + _xpsTableId + ":" + _entityName + " gkey=" + _gkey;
      default:
        return "BENTO " + _bentoData.length + " bytes";
    }
  }
}
