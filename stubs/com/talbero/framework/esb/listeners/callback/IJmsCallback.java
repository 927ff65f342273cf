// Stub of the outside com.talbero.framework ESB library: Mule component callback, written from its callers.
package com.talbero.framework.esb.listeners.callback;

import org.mule.api.lifecycle.Callable;

/** A Mule flow component: {@code onCall} returns the outbound payload, or null to stop the flow. */
public interface IJmsCallback extends Callable {
}
