/*
 * An interface used only as a holder of MetafieldId constants, which are implicitly public static
 * final, each made by MetafieldIdFactory.valueOf from a camel-case key.
 */
package com.talbero.bridged.web;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

public interface BridgedGuiMetafield {

	MetafieldId FOO_NAME = MetafieldIdFactory.valueOf("fooName");
	MetafieldId FOO_TIME = MetafieldIdFactory.valueOf("fooTime");
	MetafieldId FOO_DATE_TIME = MetafieldIdFactory.valueOf("fooDateTime");
	MetafieldId FOO_INT = MetafieldIdFactory.valueOf("fooInt");
	MetafieldId FOO_DOUBLE = MetafieldIdFactory.valueOf("fooDouble");


}
