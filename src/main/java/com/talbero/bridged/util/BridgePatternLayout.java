/*
 * A log4j PatternLayout whose header reports JVM heap usage, with a version line from the class's
 * manifest above it when a manifest is found.
 */
package com.talbero.bridged.util;

import com.talbero.framework.util.CarinaUtils;

import java.util.jar.Manifest;

import org.apache.log4j.PatternLayout;

public class BridgePatternLayout extends PatternLayout {
	@Override
	public String getHeader() {
		String memoryUsageInfo = getMemoryUsage();

		Manifest manifest = CarinaUtils.getManifest(getClass());
		// Without a manifest, the header is only the memory block.
		if (manifest == null) {
			return memoryUsageInfo;
		}
		String versionInfo = CarinaUtils.extractVersionInfoString(manifest);
		return String.format("%s %n %s %n", versionInfo, memoryUsageInfo);
	}

	private String getMemoryUsage() {
		// Integer division truncates to whole megabytes, so 1,572,864 bytes shows as 1MB.
		int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime();
		String totalMemory = Long.toString(runtime.totalMemory() / mb);
		// Used memory is measured against the heap the JVM has currently reserved, not against its
		// maximum size.
		String usedMemory = Long.toString((runtime.totalMemory() - runtime.freeMemory()) / mb);
		String freeMemory = Long.toString(runtime.freeMemory() / mb);
		StringBuilder memoryUsageInfo = new StringBuilder();
		memoryUsageInfo.append("##### Bridge Heap utilization statistics in Megabyte #####").append(System.getProperty("line.separator"));
		memoryUsageInfo.append(" Used Memory:").append(usedMemory).append("MB");
		memoryUsageInfo.append("  Free Memory:").append(freeMemory).append("MB");
		memoryUsageInfo.append("  Total Memory:").append(totalMemory).append("MB");
		memoryUsageInfo.append(System.getProperty("line.separator"));
		return memoryUsageInfo.toString();
	}

}
