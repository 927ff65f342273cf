package com.talbero.bridged.zk.server.application.menu;

import com.talbero.framework.ulc.server.application.menu.MenuId;

/**
 * Runtime menu assignments come to life here
 */
public abstract class BridgedZkMenuNodes {

	/**
	 * As the name suggests, this node is meant to stay reachable when menu access is denied by
	 * default.
	 */
	public static final MenuId MENU_NODE_UNSECURED_FOR_DEFAULT_DENY = MenuId.getInstance("MENU_NODE_UNSECURED_FOR_DEFAULT_DENY");


	private BridgedZkMenuNodes() { }
}
