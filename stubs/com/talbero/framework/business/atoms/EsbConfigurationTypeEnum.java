// Stub of the outside com.talbero.framework atoms library: the ESB destination context, written from its callers.
package com.talbero.framework.business.atoms;

/** Which ESB destination context a consumer feeds; N4_BRIDGE is N4 to Bridge. */
public enum EsbConfigurationTypeEnum {
  N4_BRIDGE
}
