/*
 * Holds string constants for one category and three groups, plus metafield ids that
 * MetafieldIdFactory builds from field names.
 */
package com.talbero.bridged;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * This is just an example.
 */
public interface BridgedBizMetafield {

    String CATEGORY_FOO =           "foo";

    String GROUP_DATETIME =         "datetime";
    String GROUP_NUMBERS =          "numbers";
    String GROUP_BIZMETAFIELDEXAMPLES = "bizmetafieldexamples";

    /**
     * The same three names are built by the same factory in BridgedField.
     */
    MetafieldId FOO_DATE_TIME =     MetafieldIdFactory.valueOf("fooDateTime");
    MetafieldId FOO_TIME =          MetafieldIdFactory.valueOf("fooTime");
    MetafieldId FOO_NAME =          MetafieldIdFactory.valueOf("fooName");
}
