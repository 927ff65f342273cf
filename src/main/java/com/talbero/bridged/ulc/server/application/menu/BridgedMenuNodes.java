package com.talbero.bridged.ulc.server.application.menu;

/**
 * Runtime menu assignments come to life here
 */
public abstract class BridgedMenuNodes {

	/**
	 * Private constructor on an abstract class means it can never be instantiated or usefully
	 * subclassed; it only groups static members.
	 */
	private BridgedMenuNodes() { }
}
