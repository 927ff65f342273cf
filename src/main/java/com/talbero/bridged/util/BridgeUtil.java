/*
 * Holds static helpers that prefix text with a session tag built by IOUtil.fmtSessionPrefix from
 * the session's toString.
 */
package com.talbero.bridged.util;

import com.talbero.bridged.bridge2.session.AbstractSession;
import com.talbero.xpscache.util.IOUtil;

import org.jetbrains.annotations.NotNull;

public class BridgeUtil {

	@NotNull
	public static String fmt(@NotNull AbstractSession inSession, @NotNull String inText) {
		return IOUtil.fmtSessionPrefix(inSession.toString()) + inText;
	}

	private BridgeUtil() {
		// No-op
	}

}
