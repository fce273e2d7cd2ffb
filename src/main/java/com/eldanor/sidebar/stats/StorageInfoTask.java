/*
 * Gathers storage and RAM usage on a background thread and hands the results to the widget that
 * created it. doInBackground fills the instance fields through computeStats, then onPostExecute on
 * the main thread passes them to the widget via InfoListener. The fields are the only channel
 * between the two phases. Byte amounts are turned into text by formatBytes using 1024-based units.
 */
package com.eldanor.sidebar.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.eldanor.sidebar.widget.BaseWidget;

import java.io.File;
import java.text.DecimalFormat;

public class StorageInfoTask extends AsyncTask<Void, Void, Void> {

	Context context;
	InfoListener listener;

	long totalStorage;
	long availableData;
	float usedPercent;
	long usedRamPercent;
	
	String availableDataText;
	String availableRamText;

	public StorageInfoTask(BaseWidget widget) {
		this.context = widget.getContext();
		// The widget must implement InfoListener, otherwise this cast throws ClassCastException.
		this.listener = (InfoListener) widget;
	}

	/**
	 * Total storage sums the data, system and download-cache partitions, but available space
	 * counts only the data partition. So the percent compares free data space against all three.
	 * Example: 64 GB total and 16 GB free gives 100 − (100/64 × 16) = 100 − 25 = 75.
	 */
	protected Void computeStats(Void... params) {
		// data memory
		totalStorage = getTotalBytes(Environment.getDataDirectory());
		// system memory
		totalStorage = totalStorage + getTotalBytes(Environment.getRootDirectory());
		// cache memory
		totalStorage = totalStorage + getTotalBytes(Environment.getDownloadCacheDirectory());

		// compute how much space is available
		availableData = getAvailableBytes(Environment.getDataDirectory());

		// compute used data percent
		usedPercent = 100 - ((100f / totalStorage) * availableData);
		
		// format the human-friendly value 
		availableDataText = formatBytes(availableData);

		// get ram info
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Fills mi in place with availMem and totalMem in bytes.
		activityManager.getMemoryInfo(mi);

		// compute ram percent
		availableRamText = formatBytes(mi.availMem);
		// Both values are truncated to MB first.
		// For example, 1536 MB free of 4096 MB gives 100 − 37.5 = 62.5, stored as 62.
		usedRamPercent = (int) (100 - (((double) toMegabytes(mi.availMem) / toMegabytes(mi.totalMem)) * 100d));

		// short pause before returning
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void deliverResult(Void result) {
		// The casts drop the fraction, so a used value of 74.9 is reported as 74. This runs on the
		// main thread, so the widget may touch views here.
		listener.onStatsChanged((int) usedPercent, availableDataText, (int) usedRamPercent, availableRamText);
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		return computeStats(params);
	}

	@Override
	protected void onPostExecute(Void v) {
		deliverResult(v);
	}

	/** Retrieves the total storage size of a given device partition */
	@SuppressWarnings("deprecation")
	public long getTotalBytes(File path) {
		StatFs stats = new StatFs(path.getAbsolutePath());
		long totalBytes = 0;
		// API 18 added the long getters. Older releases return int, so each value is cast to long
		// before multiplying, which keeps large partitions from overflowing int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalBytes = stats.getBlockCountLong() * stats.getBlockSizeLong();
		} else {
			totalBytes = (long) stats.getBlockCount() * stats.getBlockSize();
		}
		return totalBytes;
	}	

	/** Retrieves how much storage is available for a given device partition */
	@SuppressWarnings("deprecation")
	public long getAvailableBytes(File path) {
		StatFs stats = new StatFs(path.getAbsolutePath());
		long freeMemory = 0;
		// Same split as getTotalBytes. It counts the blocks usable by apps rather than every free
		// block.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			freeMemory = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
		} else {
			freeMemory = (long) stats.getAvailableBlocks() * stats.getBlockSize();
		}
		Log.i(this.getClass().getSimpleName(), "path: " + path + " freeMemory: " + formatBytes(freeMemory));
		return freeMemory;
	}

	/** Convenience method to calculate megabytes from bytes */
	public long toMegabytes(long bytes) {
		// Integer division truncates: 1,572,863 bytes gives 1, not 1.5.
		return bytes / (1024L * 1024L);
	}

	/** Convenience method to format total bytes retrieved into a human-friendly String */
	public String formatBytes(long bytes) {
		String returnValue = null;
		long kb = 1024;
		long mb = (kb * 1024);
		long gb = (mb * 1024);
		long tb = (gb * 1024);
		long pb = (tb * 1024);
		long eb = (pb * 1024);
		// Below 1 GB the value is rounded to a whole number; from 1 GB up it keeps up to two
		// decimals. Example: 1,610,612,736 bytes / 1,073,741,824 = 1.5, shown as "1.5 Gb". A
		// negative input lands in the byte branch.
		if (bytes < kb)
			returnValue = formatWhole((bytes)) + " byte";
		else if (bytes >= kb && bytes < mb)
			returnValue = formatWhole(((double) bytes / kb)) + " Kb";
		else if (bytes >= mb && bytes < gb)
			returnValue = formatWhole(((double) bytes / mb)) + " Mb";
		else if (bytes >= gb && bytes < tb)
			returnValue = formatDecimal(((double) bytes / gb)) + " Gb";
		else if (bytes >= tb && bytes < pb)
			returnValue = formatDecimal((double) bytes / tb) + " Tb";
		else if (bytes >= pb && bytes < eb)
			returnValue = formatDecimal((double) bytes / pb) + " Pb";
		else if (bytes >= eb)
			returnValue = formatDecimal((double) bytes / eb) + " Eb";
		else
			returnValue = "???";
		return returnValue;
	}

	public String formatWhole(double val) {
		// The "#" pattern rounds half-even, so 2.5 prints as "2" and 3.5 as "4".
		DecimalFormat df = new DecimalFormat("#");
		return df.format(val);
	}

	public String formatDecimal(double val) {
		// At most two decimals, trailing zeros dropped: 1.50 prints as "1.5" and 2.0 as "2".
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(val);
	}		
}
