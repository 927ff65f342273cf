/*
 * Declares metafield ids for Foo fields in groups: key and name, date, number and reference
 * fields. MetafieldIdFactory.valueOf builds each one from its field name when the interface is
 * initialized.
 */
package com.talbero.bridged;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * This is just an example.
 */
public interface BridgedField {
    // Basic fields
    MetafieldId FOO_GKEY = MetafieldIdFactory.valueOf("fooGkey");
    /**
     * FOO_NAME, FOO_DATE_TIME and FOO_TIME pass the same names as the like-named ids in
     * BridgedBizMetafield.
     */
    MetafieldId FOO_NAME = MetafieldIdFactory.valueOf("fooName");

    // Date fields
    MetafieldId FOO_DATE_TIME = MetafieldIdFactory.valueOf("fooDateTime");
    MetafieldId FOO_TIME = MetafieldIdFactory.valueOf("fooTime");

    // Number fields
    MetafieldId FOO_INT = MetafieldIdFactory.valueOf("fooInt");
    MetafieldId FOO_DOUBLE = MetafieldIdFactory.valueOf("fooDouble");

    // Reference fields
    MetafieldId FOO_CREATED = MetafieldIdFactory.valueOf("fooCreated");
    MetafieldId FOO_CREATOR = MetafieldIdFactory.valueOf("fooCreator");
    MetafieldId FOO_CHANGED = MetafieldIdFactory.valueOf("fooChanged");
    MetafieldId FOO_CHANGER = MetafieldIdFactory.valueOf("fooChanger");
}
