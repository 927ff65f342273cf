/*
 * Defines NavigationId constants for the navigation tree, each created once at class load by
 * NavigationId.getInstance from a key equal to the field's own name. The class is abstract and has
 * only a private constructor, so code elsewhere can neither create nor subclass it and can only
 * read its constants.
 */
package com.talbero.bridged.ulc.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

/**
 * Runtime menu assignments come to life here
 */
public abstract class BridgedNavigationNodes {


	// Various other nodes.
	public static final NavigationId NODE_BRIDGED_APP = NavigationId.getInstance("NODE_BRIDGED_APP");
	public static final NavigationId NODE_BRIDGED = NavigationId.getInstance("NODE_BRIDGED");
	public static final NavigationId NODE_REFERENCE_DATA_BRIDGED = NavigationId.getInstance("NODE_REFERENCE_DATA_BRIDGED");
	public static final NavigationId NODE_REFERENCE_LOCATIONS = NavigationId.getInstance("NODE_REFERENCE_LOCATIONS");
	public static final NavigationId NODE_DATABASE = NavigationId.getInstance("NODE_DATABASE");

	public static final NavigationId NODE_BRIDGED_FORMS = NavigationId.getInstance("NODE_BRIDGED_FORMS");
	/**
	 * This node's key is the only one not also defined in BridgedZkNavigationNodes, which has
	 * NODE_ZK_FOOS in its place.
	 */
	public static final NavigationId NODE_ULC_FOOS = NavigationId.getInstance("NODE_ULC_FOOS");

	private BridgedNavigationNodes() { }
}
