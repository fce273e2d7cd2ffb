/*
 * Callback receiving storage and RAM usage with formatted free-space text.
 */
package com.eldanor.sidebar.stats;

public interface InfoListener {
	void onStatsChanged(int usedPercent, String availableData, int usedRamPercent, String availableRamText);
}
