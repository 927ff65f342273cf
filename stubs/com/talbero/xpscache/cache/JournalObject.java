// Stub of the outside com.talbero.xpscache library: one operation of a journal transaction, written from its callers.
package com.talbero.xpscache.cache;

import com.talbero.community.bento.BentoNode;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One journal operation: action 0 put (carries the object), 1 remove (carries the removed object,
 * rebuilt from its metadata with no payload and marked deleted) or 2 Bento (carries an object of
 * table id {@link XpsDbManagerId#BENTO_TABLE_ID} whose payload is the Bento in its binary stream form).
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
  private final XpsObject _object;

  private JournalObject(int inAction, XpsObject inObject) {
    _action = inAction;
    _object = inObject;
  }

  public static JournalObject newJournalPutOperation(XpsObject inObject) {
    return new JournalObject(PUT, inObject);
  }

  public static JournalObject newJournalRemoveOperation(XpsObjectMetadata inMeta) {
    XpsObject removed = new XpsObject(inMeta, 0);
    removed.markDeleted();
    return new JournalObject(REMOVE, removed);
  }

  /** Serializes the Bento with {@link BentoNode#writeToStream}; read it back with {@code new BentoNode(DataInput)}. */
  public static JournalObject newJournalBentoObject(BentoNode inBento) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      inBento.writeToStream(out);
    }
    XpsObject bento = new XpsObject(new XpsObjectMetadata(null, null, null, 0, XpsDbManagerId.BENTO_TABLE_ID, 0, null, 0), bytes.size());
    bento.writeByteArray(bytes.toByteArray());
    return new JournalObject(BENTO, bento);
  }

  public int getAction() {
    return _action;
  }

  public long getPkey() {
    return _pkey;
  }

  public long getGkey() {
    return _object.getGkey();
  }

  public int getXpsTableId() {
    return _object.getTableId();
  }

  /** @return the entity name, null for a Bento */
  public String getEntityName() {
    return _object.meta().getEntityName();
  }

  public XpsObject getObject() {
    return _object;
  }

  /** @return the Bento stream bytes of a Bento object, null otherwise */
  public byte[] getBentoData() {
    return _action == BENTO ? _object.getReader().readByteArray() : null;
  }

  @Override
  public String toString() {
    switch (_action) {
      case PUT:
        return "PUT " + _object;
      case REMOVE:
        return "REMOVE " + getXpsTableId() + ":" + getEntityName() + " gkey=" + getGkey();
      default:
        return "BENTO " + getBentoData().length + " bytes";
    }
  }
}
