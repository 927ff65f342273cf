// Stub of the outside com.talbero.xpscache library: business metafields of the EC-event Bento attributes, written from its callers.
package com.talbero.xpscache;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Matched against {@link IBentoConverter#getBizMetaField}: CHE events (table 56) are keyed by the CHE, unit events (99) by the unit. */
public interface EcEventBizMetafield {

  MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
  MetafieldId UNIT_ID_NAME = MetafieldIdFactory.valueOf("unitIdName");
}
