// Stub of the outside com.talbero.xpscache library: converts a table's XpsObject into a Bento, written from its callers.
package com.talbero.xpscache;

import com.talbero.community.bento.BentoNode;
import com.talbero.framework.metafields.MetafieldId;

public interface IBentoConverter {

  BentoNode toBento(XpsObject inXpsObject);

  /** The business metafield of a Bento attribute this converter writes, or null when it has none. */
  MetafieldId getBizMetaField(String inBentoAttributeName);
}
