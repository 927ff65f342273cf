package com.talbero.bridged;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/**
 * Contains PropertyKey declarations for the Bridged component, to make sure canonical properties file gets
 * generated, and that these PropertyKeys are somehow externalized.
 */
public interface BridgedPropertyKeys {

    /**
     * A dummy declaration to make sure canonical message file is generated.
     */
    PropertyKey BRIDGED_MAIN_MESSAGE_FILE_GENERATED =
        PropertyKeyFactory.keyWithFormat("BRIDGED_MAIN_MESSAGE_FILE_GENERATED", "Makes sure canonical message file gets generated.");
}
