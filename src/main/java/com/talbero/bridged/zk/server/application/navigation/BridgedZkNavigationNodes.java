/*
 * Defines NavigationId constants for the ZK navigation tree, each created once at class load by
 * NavigationId.getInstance from a key equal to the field's own name. Its keys match those of
 * BridgedNavigationNodes except NODE_ZK_FOOS. The private constructor means code elsewhere can
 * neither create nor subclass it.
 */
package com.talbero.bridged.zk.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

/**
 * Runtime menu assignments come to life here
 */
public abstract class BridgedZkNavigationNodes {


	// Various other nodes.
	public static final NavigationId NODE_BRIDGED_APP = NavigationId.getInstance("NODE_BRIDGED_APP");
	public static final NavigationId NODE_BRIDGED = NavigationId.getInstance("NODE_BRIDGED");
	public static final NavigationId NODE_REFERENCE_DATA_BRIDGED = NavigationId.getInstance("NODE_REFERENCE_DATA_BRIDGED");
	public static final NavigationId NODE_REFERENCE_LOCATIONS = NavigationId.getInstance("NODE_REFERENCE_LOCATIONS");
	public static final NavigationId NODE_DATABASE = NavigationId.getInstance("NODE_DATABASE");

	public static final NavigationId NODE_BRIDGED_FORMS = NavigationId.getInstance("NODE_BRIDGED_FORMS");
	public static final NavigationId NODE_ZK_FOOS = NavigationId.getInstance("NODE_ZK_FOOS");

	private BridgedZkNavigationNodes() { }
}
