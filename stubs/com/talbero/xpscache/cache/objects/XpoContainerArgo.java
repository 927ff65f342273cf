// Stub of the outside com.talbero.xpscache library: typed view of a container object (table 34), written from its callers.
package com.talbero.xpscache.cache.objects;

import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.nio.ByteBuffer;

/**
 * A container (table 34) decoded from its XpsObject. Payload layout: the weight as a big-endian
 * long, then the container's other fields, kept here as opaque bytes.
 */
public class XpoContainerArgo {

  public long _weight;
  private final XpsObjectMetadata _meta;
  private final byte[] _otherFields;

  public XpoContainerArgo(XpsObject inContainer) {
    ByteBuffer payload = ByteBuffer.wrap(inContainer.getReader().readByteArray());
    _meta = inContainer.meta();
    _weight = payload.getLong();
    _otherFields = new byte[payload.remaining()];
    payload.get(_otherFields);
  }

  /** @return a new object with the same metadata and the current field values */
  public XpsObject convertToXpsObject() {
    XpsObject container = new XpsObject(_meta, 8 + _otherFields.length);
    container.writeByteArray(ByteBuffer.allocate(8 + _otherFields.length).putLong(_weight).put(_otherFields).array());
    return container;
  }
}
