/*
 * Keeps one process-wide partial wake lock, which holds the CPU awake while the screen is off.
 * acquire does nothing while a lock is held, and release drops the lock and forgets it, so the
 * next acquire makes a new one.
 */
package com.dalteno.smarttorrent;

import android.content.Context;
import android.os.PowerManager;

/** Holds a partial wake lock while DownloadService runs. */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null)
			return;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartTorrent:DownloadService");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null)
			wakeLock.release();
		wakeLock = null;
	}
}
