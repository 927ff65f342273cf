// Stub of the outside com.talbero.xpscache library: per-table Bento converters, written from its callers.
package com.talbero.xpscache.util;

import com.talbero.community.bento.BentoNode;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.xpscache.EcEventBizMetafield;
import com.talbero.xpscache.IBentoConverter;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public final class XpsTableIdMapping {

  private XpsTableIdMapping() {
  }

  /**
   * Every table's Bento is named after the table and holds, in this order: the entity key (String; named "_cheName"
   * with metafield CHE_ID for table 56, "_unitIdName" with UNIT_ID_NAME for table 99, "_key" with "key" otherwise),
   * "_pkey" (S64, the gkey), "_name" (entity name), "_originator", "_timeStamp" (instant) and "_payload" (Base64).
   * The other attributes' metafields are their names without the underscore.
   */
  public static IBentoConverter getBentoConverter(int inTableId) {
    switch (inTableId) {
      case 56:
        return new MetadataBentoConverter("_cheName", EcEventBizMetafield.CHE_ID);
      case 99:
        return new MetadataBentoConverter("_unitIdName", EcEventBizMetafield.UNIT_ID_NAME);
      default:
        return new MetadataBentoConverter("_key", MetafieldIdFactory.valueOf("key"));
    }
  }

  private static final class MetadataBentoConverter implements IBentoConverter {

    MetadataBentoConverter(String inKeyAttribute, MetafieldId inKeyField) {
      _keyAttribute = inKeyAttribute;
      _keyField = inKeyField;
    }

    @Override
    public BentoNode toBento(XpsObject inXpsObject) {
      BentoNode bento = new BentoNode(XpsDbManagerId.getTableName(inXpsObject.getTableId()));
      bento.addString(_keyAttribute, inXpsObject.getSparcsKey());
      bento.addLong("_pkey", inXpsObject.getGkey());
      bento.addString("_name", inXpsObject.meta().getEntityName());
      bento.addString("_originator", inXpsObject.getOriginator().getName());
      bento.addInstant("_timeStamp", new Date(inXpsObject.getTimeStamp()));
      bento.addString("_payload", Base64.getEncoder().encodeToString(inXpsObject.getReader().readByteArray()));
      return bento;
    }

    @Override
    public MetafieldId getBizMetaField(String inBentoAttributeName) {
      if (_keyAttribute.equals(inBentoAttributeName)) {
        return _keyField;
      }
      return OTHER_ATTRIBUTES.contains(inBentoAttributeName) ? MetafieldIdFactory.valueOf(inBentoAttributeName.substring(1)) : null;
    }

    private final String _keyAttribute;
    private final MetafieldId _keyField;
    private static final List<String> OTHER_ATTRIBUTES = Arrays.asList("_pkey", "_name", "_originator", "_timeStamp", "_payload");
  }
}
