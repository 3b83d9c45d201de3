/*
 * Handles the broadcasts that DownloadService registers for. A connectivity change starts or
 * pauses all torrents, depending on the network type and a preference. When media is ejected or
 * shared, the torrents are saved to the database and those with "/sdcard" in their name are
 * paused; when the media scanner finishes, they are restored from the database. isMobileInternet
 * is a separate static check of the active network's type.
 */
package com.dalteno.smarttorrent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment.TorrentContainer;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;

public class NetworkStateReceiver extends BroadcastReceiver {
    
	@Override
    public void onReceive(final Context context, final Intent intent) {
		Log.d("SmartTorrent", "Received Network Change Intent");
		
		String action = intent.getAction();
		
		// A broadcast without an action is ignored.
		if (action == null) return;
	
		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			handleConnectivityIntent(context, intent);
		} else 
		if (action.equals(Intent.ACTION_MEDIA_EJECT) ||
			action.equals(Intent.ACTION_MEDIA_SHARED)) {
			
			// State is saved before the storage becomes unavailable. Afterwards, torrents whose
			// Name contains "/sdcard" are paused.
			Toast.makeText(context, "Storing torrents", 
					   Toast.LENGTH_SHORT).show();
			
			SmartTorrentApp.StoreTorrentsToDB(context);
			     
			// Stop torrents to the ejected path
			for (int i = 0; i < TorrentsListFragment.Torrents.size(); i++) {
				TorrentContainer tc = TorrentsListFragment.Torrents.get(i);
			    // A substring match: any Name that contains "/sdcard" anywhere is paused.
			    if (tc.Name.contains("/sdcard")) {
					TorrentsListFragment.PauseTorrent(context, tc.Name);
    	    	}
			}
		} else
		if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
			Toast.makeText(context, "Restoring torrents", 
					   Toast.LENGTH_SHORT).show();
			
			SmartTorrentApp.RestoreTorrentsFromDB(context);
		}
	}
	
	private void handleConnectivityIntent(final Context context, final Intent intent) {
		// The extra describes the network whose state changed; if it is absent, no torrents are
		// started or paused.
		NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    
	    if (currentNetworkInfo != null) {
	        // A network that went down leaves the choice to the one still active; with none, all pause
	        if (!currentNetworkInfo.isConnected())
	        	currentNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	        // Wi-Fi always starts all torrents, and mobile starts them only when the preference
	        // string is "2". Any other network type, or no active network, pauses them all; for
	        // example, mobile with the preference "1" pauses.
	        if (currentNetworkInfo != null && (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || 
	        	(currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
	        	 DownloadPreferencesScreen.GetTorrentNetworkState(context).equals("2")))) {
	        	
	        	TorrentsListFragment.startAllTorrents(context);
	        } else {
	        	TorrentsListFragment.pauseAllTorrents(context);
	        }
	    }
	}
	
	// Checks if the device is on mobile internet
	public static boolean isMobileInternet(Context context)
	{
	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // True only when an active network exists and its type is mobile; with no active network
	    // the result is false.
	    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) 
	    	return true;

	    return false;
	    
	}
}
