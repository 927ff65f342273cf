// Stub of the outside com.talbero.xpscache library: generic XPS entity (metadata + opaque payload), written from its callers.
package com.talbero.xpscache;

import com.talbero.xpscache.esb.message.MessageKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * An XPS entity: metadata, a deleted flag and an opaque payload of bytes.
 * Disk and client-stream forms share one self-delimiting layout: the metadata's form, boolean
 * deleted, int payload length, payload bytes.
 */
public class XpsObject implements Serializable {

  private static final long serialVersionUID = 1L;

  private XpsObjectMetadata _meta;
  private boolean _deleted;
  private byte[] _payload;
  private int _size;

  /** @param inCapacity initial payload capacity in bytes */
  public XpsObject(XpsObjectMetadata inMeta, int inCapacity) {
    _meta = inMeta;
    _payload = new byte[inCapacity];
  }

  /** Appends bytes to the payload. */
  public void writeByteArray(byte[] inBytes) {
    if (_size + inBytes.length > _payload.length) {
      _payload = Arrays.copyOf(_payload, Math.max(_size + inBytes.length, 2 * _payload.length));
    }
    System.arraycopy(inBytes, 0, _payload, _size, inBytes.length);
    _size += inBytes.length;
  }

  /** @return a fresh reader over a snapshot of the payload */
  public Reader getReader() {
    return new Reader(Arrays.copyOf(_payload, _size));
  }

  /** Copy with its own metadata and payload, so changes to the copy leave this object untouched. */
  public XpsObject cloneXpsObject() {
    XpsObject clone = new XpsObject(_meta.copy(), _size);
    clone.writeByteArray(getReader().readByteArray());
    clone._deleted = _deleted;
    return clone;
  }

  public XpsObjectMetadata meta() {
    return _meta;
  }

  public void setMeta(XpsObjectMetadata inMeta) {
    _meta = inMeta;
  }

  public boolean isDeleted() {
    return _deleted;
  }

  public void markDeleted() {
    _deleted = true;
  }

  /** @return DELETE for a deleted object, otherwise null (the message header decides) */
  public MessageKind getMessageKind() {
    return _deleted ? MessageKind.DELETE : null;
  }

  public String getCacheMapKey() {
    return _meta.getCacheMapKey();
  }

  public int getTableId() {
    return _meta.getTableId();
  }

  public long getGkey() {
    return _meta.getGkey();
  }

  public String getSparcsKey() {
    return _meta.getKey();
  }

  public long getTimeStamp() {
    return _meta.getTimeStamp();
  }

  public Originator getOriginator() {
    return _meta.getOriginator();
  }

  public void setOriginator(Originator inOriginator) {
    _meta.setOriginator(inOriginator);
  }

  /** Disk (safe-queue) form; read back with {@link #newFromReadExternal}. */
  public void writeExternal(DataOutput inOut) throws IOException {
    _meta.writeExternal(inOut);
    inOut.writeBoolean(_deleted);
    inOut.writeInt(_size);
    inOut.write(_payload, 0, _size);
  }

  /** @throws java.io.EOFException when the record is truncated */
  public static XpsObject newFromReadExternal(DataInput inIn) throws IOException {
    XpsObjectMetadata meta = XpsObjectMetadata.newFromReadExternal(inIn);
    boolean deleted = inIn.readBoolean();
    byte[] payload = new byte[inIn.readInt()];
    inIn.readFully(payload);
    XpsObject obj = new XpsObject(meta, 0);
    obj._payload = payload;
    obj._size = payload.length;
    obj._deleted = deleted;
    return obj;
  }

  /** XPS bridge-protocol form (PUT, PUT_ALL, UPDATE put commands); same layout as the disk form. */
  public void writeExternalClientStream(DataOutput inOut) throws IOException {
    writeExternal(inOut);
  }

  public static XpsObject newFromReadExternalClientStream(DataInput inIn) throws IOException {
    return newFromReadExternal(inIn);
  }

  @Override
  public String toString() {
    return _meta + (_deleted ? " deleted" : "") + " (" + _size + " bytes)";
  }

  /** Reads the payload of an object back. */
  public static final class Reader {
    private final byte[] _bytes;

    private Reader(byte[] inBytes) {
      _bytes = inBytes;
    }

    /** @return the whole payload, as written by {@link XpsObject#writeByteArray} */
    public byte[] readByteArray() {
      return _bytes;
    }
  }
}
