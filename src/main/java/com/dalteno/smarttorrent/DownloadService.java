/*
 * Runs the torrent session as an Android service. On each start it loads the download preferences
 * into the shared LibTorrent session, restores saved torrents and schedules a timer. Every 30
 * seconds the timer updates an ongoing notification with downloading and completed counts and,
 * when the preference is set, pauses started torrents that are seeding. A receiver for
 * connectivity and media broadcasts is registered on creation and unregistered on destroy. The
 * nested Controller activity shows one torrent, named by the intent's data, and passes file
 * selection to TorrentFilesList through static fields.
 */
package com.dalteno.smarttorrent;

import static com.dalteno.smarttorrent.fragments.TorrentsListFragment.Torrents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.blacklamb.libtorrent.LibTorrent;
import com.dalteno.smarttorrent.fragments.ControllerFragment;
import com.dalteno.smarttorrent.fragments.ControllerFragment.ControllerState;
import com.dalteno.smarttorrent.fragments.TorrentFileListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment.TorrentContainer;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadService extends Service {

	/**
	 * A single session object shared through this static field by the service, the Controller
	 * activity and other classes.
	 */
	public static final LibTorrent LibTorrents = new LibTorrent();
	/**
	 * Latest start id; passing it to stopSelf makes the stop take effect only if no newer start
	 * request came in after it was stored.
	 */
	private int mStartId = 0;
	/**
	 * Set true at the end of onStartCommand and false in onDestroy, so other classes can check it
	 * without binding.
	 */
	public static boolean started = false;
	
	private NotificationManager mNM;

	private Timer timer;
	private TimerTask task;
	private BroadcastReceiver receiver;
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * The notification is removed first because it is flagged ongoing and would otherwise stay
	 * after the service stops.
	 */
	void StopServiceSelf() {
		hideNotification();
		Log.d("SmartTorrent", "StopServiceSelf");
		stopSelf(mStartId);
	}
	
	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
		// Runs on the Timer's own thread, not the main thread, and reads the static torrent list
		// from there.
		task = new TimerTask() {
			@Override
			public void run() {
				int downloading = getDownloadingTorrents();
				int completed = getCompletedTorrents();
				
    			showNotification(String.format("Downloading: %d; Completed: %d", downloading, completed)); 
    			
    			// Read on every tick, so changing the preference takes effect within one 30-second
    			// period.
    			boolean stop = DownloadPreferencesScreen.GetStopSeeding(DownloadService.this);   			
    			if (stop)
    			{
    				// Auto Stop seeding torrents!
    				for (int i = 0; i < Torrents.size(); i++) {
    					// A null entry ends the loop, so any entries after it are not examined on
    					// this tick.
    					TorrentContainer tc = TorrentsListFragment.entryAt(i);
    					if (tc == null)
    						break;
    					// Only torrents that are both Started and report the status "seeding" (in
    					// any letter case) are paused; marking them Stopped makes later ticks skip
    					// them.
    					if (tc.CtrlState == ControllerState.Started)
    						if (tc.Status.equalsIgnoreCase("seeding")) {
    	    					TorrentsListFragment.PauseTorrent(DownloadService.this, tc.Name);
    	    					TorrentsListFragment.SetCtrlState(tc.Name, ControllerState.Stopped);
    						}
    	            }
    			}
			}

			// Counts Started torrents whose total size differs from their progress size; for
			// example, 100 against 40 counts, while 100 against 100 does not.
			private int getDownloadingTorrents() {
				int downloading = 0;
				for (int i = 0; i < Torrents.size(); i++) {
					TorrentContainer tc = TorrentsListFragment.entryAt(i);
					if (tc == null)
						break;
					if (tc.CtrlState == ControllerState.Started) {
						// The total size is looked up by Name, but the progress size is looked up
						// by ContentName.
						if (LibTorrents.GetTorrentSize(tc.Name) != LibTorrents.GetTorrentProgressSize(tc.ContentName))
		    				downloading++;
					}
	            }
				
				return downloading;
			}

			// Unlike the downloading count, this ignores the controller state, so a finished
			// torrent that has been stopped still counts as completed.
			private int getCompletedTorrents() {
				int completed = 0;
				for (int i = 0; i < Torrents.size(); i++) {
					TorrentContainer tc = TorrentsListFragment.entryAt(i);
					if (tc == null)
						break;
					
					if (LibTorrents.GetTorrentSize(tc.Name) == LibTorrents.GetTorrentProgressSize(tc.ContentName))
						completed++;
	            }
				
				return completed;
			}	
		};
		
		// Created here but first scheduled in onStartCommand.
		timer = new Timer();
		
		// Build up the network receive
		receiver = new NetworkStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		
		// This registration has no data scheme, so it is the one that matches the connectivity
		// broadcast.
		this.registerReceiver(this.receiver, filter);
		// The media broadcasts carry the mount point as file:// data, which only a filter with that
		// scheme matches
		IntentFilter media = new IntentFilter(filter);
		media.addDataScheme("file");
		this.registerReceiver(this.receiver, media);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A wake lock is acquired on every start request and released in onDestroy.
		WakeLocker.acquire(this);
		mStartId = startId;
		String txt;

        // The system sets START_FLAG_REDELIVERY when it resends an intent after killing the
        // service, as the START_REDELIVER_INTENT return value asks; only the log text depends on
        // it.
        if ((flags & START_FLAG_REDELIVERY) == 0) {
			txt = "New startId=" + mStartId;
		} else {
			txt = "Re-delivered startId=" + mStartId;
		}

		Log.d("SmartTorrent", "Service Starting: " + txt);
		
		int port = DownloadPreferencesScreen.GetListenPort(getApplicationContext());
		int upload = DownloadPreferencesScreen.GetUploadLimit(getApplicationContext());
		int download = DownloadPreferencesScreen.GetDownloadLimit(
				getApplicationContext());
		boolean upnp = DownloadPreferencesScreen.GetUPNP(getApplicationContext());
		boolean lsd = DownloadPreferencesScreen.GetLSD(getApplicationContext());
		boolean natpmp = DownloadPreferencesScreen.GetNATPMP(getApplicationContext());

		// The session settings are applied again on every start request, so changed preferences
		// reach the session after a restart of the service.
		LibTorrents.SetSession(port, upload, download);
		
		int type = DownloadPreferencesScreen.GetProxyType(getApplicationContext());
		String hostName = DownloadPreferencesScreen.GetHostName(getApplicationContext());
		int portNum = DownloadPreferencesScreen.GetPortNumber(getApplicationContext());
		String userName = DownloadPreferencesScreen.GetUserName(getApplicationContext());
		String password = DownloadPreferencesScreen.GetUserPassword(getApplicationContext());
		LibTorrents.SetProxy(type, hostName, portNum, userName, password);
		
		LibTorrents.SetSessionOptions(lsd, upnp, natpmp);
		
		// Runs on every start request, not only the first one.
		SmartTorrentApp.RestoreTorrentsFromDB(getApplicationContext());
		
		try
		{
			// A TimerTask can be scheduled only once, so a second start request throws
			// IllegalStateException here; the empty catch swallows it and the first schedule keeps
			// running. The first tick comes after 1 second, then one every 30 seconds.
			timer.schedule(task, 1000, 30 * 1000);
		}
		catch (Exception ex)
		{
		}
		
		started = true;
		// Asks the system to recreate the service and resend the last intent if it is killed.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		// A cancelled Timer cannot be scheduled again; a later start of the service creates a new
		// one in onCreate.
		this.task.cancel();
		this.timer.cancel();
		started = false;
		
		try
		{
			// Both registrations in onCreate use the same receiver object, so this one call
			// removes both.
			unregisterReceiver(receiver);
		}
		catch (Exception ex)
		{
			Log.e("SmartTorrent", Log.getStackTraceString(ex));
		}
		
		WakeLocker.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Show a notification while this service is running.
	 */
	public void showNotification(String text) {
		// Every call posts under the same id, R.string.service_created, so it replaces the
		// previous notification; hideNotification cancels that same id.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_stat_notify)
		        .setContentTitle("SmartTorrent")
		        .setContentText(text);
		
		// The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        
        mBuilder.setContentIntent(contentIntent);
		
		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// Send the notification.
		mNM.notify(R.string.service_created, notification);
	}
	
	 private void hideNotification() {
	    	mNM.cancel(R.string.service_created);
	 }

	  // Torrent Controller Fragment
	public static class Controller extends WakeLockActivity implements
				ControllerFragment.ControllerFragmentListener {
		private FragmentManager manager;

		private ControllerFragment fragment;

		private String torrentUri;
			
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			setContentView(R.layout.service);
			
			// Closing the application here does not end this method, so the rest of onCreate still
			// runs.
			if (SmartTorrentApp.ExitState) {
				if (SmartTorrentApp.DownloadServiceMode)
					SmartTorrentApp.FinalCloseApplication(this);
				else
					SmartTorrentApp.CloseApplication(this);
			}
			
			try {
				torrentUri = this.getIntent().getData().toString();
	            if(torrentUri.startsWith("file://"))
	            	torrentUri = torrentUri.substring("file://".length());
			}
			catch (Exception ex) {
				torrentUri = "undefined";
			}

			manager = getSupportFragmentManager();
			// Taken from the inflated layout; onActivityResult reads its binding state and content
			// name.
			fragment = (ControllerFragment) manager.findFragmentById(R.id.details_fragment);
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();   						
		}
		
		// Return the name of currently open torrent, or undefined if it is not defined.
		public String getCurrentTorrentName() {
			if (torrentUri == null)
				return "undefined";
			
			return torrentUri;
		}
		
		// Open Download location for currently open torrent
		public void openDownloadLocation() {
			String pathName = null;
			String path = null;
			
			// Find the torrent in list
			for (int i = 0; i < Torrents.size(); i++) {
				// If several entries match, the last match wins.
				TorrentContainer tc = Torrents.get(i);
				if (tc.Name.equals(torrentUri)) {
					pathName = tc.ContentName;
					path = tc.SavePath;
				}
            }
			
			// The two parts are joined with no separator; for example, SavePath
			// "/sdcard/Download/" and ContentName "movie" give "/sdcard/Download/movie".
			String actualPath = String.format("%s%s", path, pathName);
			
			SmartTorrentApp.FileManagerActivity(Controller.this, actualPath);
		}
		
		/**
		 * Kept apart from request codes FILE_MANAGER_REQUEST and 0, which onActivityResult handles
		 * differently.
		 */
		public static final int SELECT_FILE_ACTIVITY = 222;

		@Override
		// Select Files torrent listener
		public void selectFilesClicked(boolean binded, String torrentName) {
			// Does nothing when binded is false.
			if(binded)
			{
				Intent filesSelect = new Intent(Controller.this,
						TorrentFilesList.class);
				filesSelect.setAction(Intent.ACTION_VIEW);
				
				// The file list gets its data through static fields of TorrentFileListFragment,
				// not through intent extras. APPLY is reset so that priorities are applied on
				// return only if the file list sets it to true.
				TorrentFileListFragment.TORRENT_CONTENT_NAME = torrentName;
				TorrentFileListFragment.TORRENT_FILES = LibTorrents.GetTorrentFiles(torrentName);
				TorrentFileListFragment.FILES_PRIORITY = LibTorrents.GetTorrentFilesPriority(torrentName);
				
				TorrentFileListFragment.APPLY = false;

				filesSelect.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				// This request code sends the result into the first branch of onActivityResult.
				startActivityForResult(filesSelect, SELECT_FILE_ACTIVITY);
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			Log.e("IntentFollow", "INTENT IN DownloadService!!!!");
			   
			if(requestCode == SELECT_FILE_ACTIVITY)
			{
				// Priorities are applied only while the fragment is still bound, and to the
				// fragment's content name rather than the torrentName that opened the list.
				if(fragment.mIsBoundService && TorrentFileListFragment.APPLY)
				{
					LibTorrents.SetTorrentFilesPriority(TorrentFileListFragment.FILES_PRIORITY, fragment.mTorrentContentName);
				}
			}
			else
			switch (requestCode) {
			   // The picked file is passed on to TorrentsList as a file URI.
			   case SmartTorrentApp.FILE_MANAGER_REQUEST:
			      if (resultCode==RESULT_OK) {
			    	  try
			    	  {
				     Uri uri = data.getData();
				     String fileName = uri.getPath();
			               
			               Intent startIntent = new Intent(Controller.this, TorrentsList.class);
							
			               startIntent.setData(Uri.fromFile(new File(fileName)));
			               startActivity(startIntent);
			    	  }
			    	  catch(Exception ex) {
			    		  Log.e("SmartTorrent", ex.toString());
			    	  }
				} else {
					// A result other than OK returns early and skips super.onActivityResult.
					return;
				}
			      break;
			   // Request code 0 closes the application and also skips super.
			   case 0:
				   if (SmartTorrentApp.DownloadServiceMode)
					   SmartTorrentApp.FinalCloseApplication(this);
				   else
					   SmartTorrentApp.CloseApplication(this);
				   return;
			   default:
			      break;
			}
			   
			// Reached for SELECT_FILE_ACTIVITY, for an OK file-manager result, and for unknown
			// request codes.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	super.onCreateOptionsMenu(menu);
	    	
	        com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
	        inflater.inflate(R.menu.app_menu, menu);
	        return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	// Handled items return true; any other item is passed to the superclass.
	    	switch (item.getItemId()) {
	    		case android.R.id.home:
	    			onBackPressed();
	                break;
	            case R.id.file_manager:
	            	SmartTorrentApp.FileManagerActivity(this);	
	                break;
	            case R.id.help:
	            	SmartTorrentApp.HelpActivity(this);
	            	break;
	            case R.id.support:
	            	SmartTorrentApp.composeMail(this);
	            	break;
	            case R.id.about_us:
	            	SmartTorrentApp.toOfficialWebsite(this);
	            	break;
	            case R.id.exit:
	            	if (SmartTorrentApp.DownloadServiceMode)
	            		SmartTorrentApp.FinalCloseApplication(this);
					else
						SmartTorrentApp.CloseApplication(this);
					break;
	            default:
	                return super.onOptionsItemSelected(item);
	    	}
	    	
	    	return true;
		}
	}
}
