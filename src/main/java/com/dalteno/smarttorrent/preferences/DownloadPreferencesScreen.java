/*
 * Shows the download settings screen and offers static getters over the default shared
 * preferences, each returning its default when the key is unset. Numeric settings are stored as
 * text and parsed by getInt. Leaving the screen sends DownloadService a start command so it picks
 * up the changes.
 */
package com.dalteno.smarttorrent.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dalteno.smarttorrent.DownloadService;
import com.dalteno.smarttorrent.R;

import java.io.File;

/**
 * The settings screen, and the settings that the engine, the service and the list read.
 */
public class DownloadPreferencesScreen extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.download_preferences);
	}

	/** The service applies the settings on each start command. */
	@Override
	protected void onPause() {
		super.onPause();
		// A running service is not restarted; it only receives onStartCommand again.
		startService(new Intent(this, DownloadService.class));
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int getInt(Context context, String key, int defValue) {
		try {
			// Surrounding spaces are trimmed, and text that is not a number falls back to the
			// default: " 6881 " gives 6881, and "abc" gives defValue.
			return Integer.parseInt(prefs(context).getString(key, Integer.toString(defValue)).trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** "1": WiFi only; "2": WiFi and mobile internet. */
	public static String GetTorrentNetworkState(Context context) {
		return prefs(context).getString("network_type", "2");
	}

	public static void SetTorrentNetworkState(Context context, String state) {
		// commit writes synchronously, so a getter called right after it sees the new value.
		prefs(context).edit().putString("network_type", state).commit();
	}

	/** The folder that downloads go to, ending in '/'. */
	public static String GetTorrentSavePath(Context context) {
		String path = prefs(context).getString("save_path", "");
		// An empty setting means the "SmartTorrent" folder in external storage.
		if (path.length() == 0)
			path = new File(Environment.getExternalStorageDirectory(), "SmartTorrent").getPath();
		// "/x/dl" becomes "/x/dl/", so callers can append a file name directly.
		return path.endsWith("/") ? path : path + "/";
	}

	public static boolean GetTorrentAllocateStorage(Context context) {
		return prefs(context).getBoolean("allocate_storage", false);
	}

	public static int GetListenPort(Context context) {
		return getInt(context, "listen_port", 6881);
	}

	public static int GetUploadLimit(Context context) {
		return getInt(context, "upload_limit", 0);
	}

	public static int GetDownloadLimit(Context context) {
		return getInt(context, "download_limit", 0);
	}

	public static int GetProxyType(Context context) {
		return getInt(context, "proxy_type", 0);
	}

	public static String GetHostName(Context context) {
		return prefs(context).getString("proxy_host", "");
	}

	public static int GetPortNumber(Context context) {
		return getInt(context, "proxy_port", 0);
	}

	public static String GetUserName(Context context) {
		return prefs(context).getString("proxy_user", "");
	}

	public static String GetUserPassword(Context context) {
		return prefs(context).getString("proxy_password", "");
	}

	public static boolean GetUPNP(Context context) {
		return prefs(context).getBoolean("upnp", true);
	}

	public static boolean GetLSD(Context context) {
		return prefs(context).getBoolean("lsd", true);
	}

	public static boolean GetNATPMP(Context context) {
		return prefs(context).getBoolean("natpmp", true);
	}

	public static boolean GetStopSeeding(Context context) {
		return prefs(context).getBoolean("stop_seeding", false);
	}
}
