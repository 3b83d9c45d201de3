/*
 * Holds the static state and helpers that the screens share. onCreate starts DownloadService once
 * per process. TorrentsListFragment.Torrents is saved to and reloaded from one SQLite table, and
 * the close methods save it before finishing the activity. The other-app helpers all go through
 * start, which picks startActivity or startActivityForResult by request code and turns a missing
 * handler into a toast. TorrentDownloadTask fetches a .torrent on a background thread and reports
 * back through a handler.
 */
package com.dalteno.smarttorrent;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dalteno.smarttorrent.fragments.PirateSearchFragment.PirateSearchListener;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment.TorrentContainer;
import com.dalteno.web.TorrentDownloader;

import java.io.File;

/**
 * The application: starts DownloadService, keeps the app-wide state, stores the torrents list in
 * the database and opens the other apps' screens.
 */
public class SmartTorrentApp extends Application {
	/**
	 * Set by the close calls; the screens finish themselves when they come back with it set. A new
	 * launch of MainActivity clears it.
	 */
	public static boolean ExitState = false;
	/** True once the app has started DownloadService. */
	public static boolean DownloadServiceMode = false;

	// Search state kept across PirateSearchFragment's views
	public static Cursor lastCursor = null;
	public static String lastSearch = "";
	public static int lastSelectedEngineIndex = -1;

	/** Request code under which the picked .torrent file comes back. */
	public static final int FILE_MANAGER_REQUEST = 10;

	@Override
	public void onCreate() {
		super.onCreate();
		// The service is started, not only bound, so it keeps running after the screens unbind;
		// FinalCloseApplication is what stops it.
		startService(new Intent(this, DownloadService.class));
		DownloadServiceMode = true;
	}

	// ------------------------------------------------------
	// DATABASE
	// ------------------------------------------------------

	private static final String TABLE = "torrents";

	private static SQLiteDatabase openDB(Context context) {
		// A new helper is built on every call and each caller closes the database. With version 1
		// and an empty onUpgrade, the schema is only ever the one created below.
		return new SQLiteOpenHelper(context.getApplicationContext(), "smarttorrent.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (Name TEXT, ContentName TEXT, Progress INTEGER, "
						+ "ProgressSize INTEGER, TotalSize INTEGER, StorageMode INTEGER, SavePath TEXT, isMagnet INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/**
	 * The column names must match the projection in RestoreTorrentsFromDB; isMagnet is stored as 1
	 * or 0.
	 */
	private static void insert(SQLiteDatabase db, TorrentContainer tc) {
		ContentValues values = new ContentValues();
		values.put("Name", tc.Name);
		values.put("ContentName", tc.ContentName);
		values.put("Progress", tc.Progress);
		values.put("ProgressSize", tc.ProgressSize);
		values.put("TotalSize", tc.TotalSize);
		values.put("StorageMode", tc.StorageMode);
		values.put("SavePath", tc.SavePath);
		values.put("isMagnet", tc.isMagnet ? 1 : 0);
		db.insert(TABLE, null, values);
	}

	/** Replaces the stored torrents with the current list. */
	public static void StoreTorrentsToDB(Context context) {
		SQLiteDatabase db = openDB(context);
		try {
			// Delete and reinsert share one transaction: if an insert throws, endTransaction runs
			// without setTransactionSuccessful, so everything rolls back and the previous rows
			// survive.
			db.beginTransaction();
			db.delete(TABLE, null, null);
			for (int i = 0; i < TorrentsListFragment.Torrents.size(); i++)
				insert(db, TorrentsListFragment.Torrents.get(i));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Appends without checking for an existing row; on restore, the isAdded check is what keeps a
	 * repeated ContentName out of the list.
	 */
	public static void addTorrentToDB(Context context, TorrentContainer tc) {
		SQLiteDatabase db = openDB(context);
		insert(db, tc);
		db.close();
	}

	/** Lists each stored torrent that isn't listed yet and registers it with the engine, paused. */
	public static void RestoreTorrentsFromDB(Context context) {
		SQLiteDatabase db = openDB(context);
		Cursor c = db.query(TABLE, new String[] { "Name", "ContentName", "Progress", "ProgressSize", "TotalSize",
				"StorageMode", "SavePath", "isMagnet" }, null, null, null, null, null);
		while (c.moveToNext()) {
			String name = c.getString(0);
			if (TorrentsListFragment.isAdded(c.getString(1)))
				continue;
			// The cursor indexes follow the projection above: 1 is ContentName, which is also the
			// key for the isAdded check, and 7 is isMagnet, read back as a boolean.
			TorrentsListFragment.Torrents.add(new TorrentContainer(name, c.getString(1), c.getInt(2), c.getLong(3),
					c.getLong(4), c.getInt(5), c.getString(6), c.getInt(7) != 0));
			// The engine is given the Name (a .torrent path or a magnet link), not the
			// ContentName.
			TorrentsListFragment.AddTorrentToLibtorrent(context, name);
		}
		c.close();
		db.close();
	}

	// ------------------------------------------------------
	// CLOSING
	// ------------------------------------------------------

	public static void CloseApplication(Activity activity) {
		StoreTorrentsToDB(activity);
		ExitState = true;
		activity.finish();
	}

	/** Closes as CloseApplication does, and also empties the engine and stops DownloadService. */
	public static void FinalCloseApplication(Activity activity) {
		CloseApplication(activity);
		// This runs after CloseApplication has stored the list, so the saved rows hold the
		// torrents as they were before FinalRemoveTorrents.
		TorrentsListFragment.FinalRemoveTorrents();
		// Needed because onCreate started the service; unbinding alone would leave it running.
		activity.stopService(new Intent(activity, DownloadService.class));
	}

	// ------------------------------------------------------
	// OTHER APPS
	// ------------------------------------------------------

	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			// A negative request code means no result is wanted; FILE_MANAGER_REQUEST and 0 ask
			// for one through onActivityResult.
			if (requestCode < 0)
				activity.startActivity(intent);
			else
				activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No application can do this", Toast.LENGTH_SHORT).show();
		}
	}

	/** Picks a .torrent file; the result comes back under FILE_MANAGER_REQUEST. */
	public static void FileManagerActivity(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The MIME type limits the picker to .torrent files, and CATEGORY_OPENABLE limits it to
		// content that can be opened as a stream.
		intent.setType("application/x-bittorrent");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		start(activity, intent, FILE_MANAGER_REQUEST);
	}

	public static void FileManagerActivity(Activity activity, String folder) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// No app may handle the "resource/folder" type, and start reports that case with a toast.
		intent.setDataAndType(Uri.fromFile(new File(folder)), "resource/folder");
		start(activity, intent, -1);
	}

	public static void HelpActivity(Activity activity) {
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.help_url))), -1);
	}

	public static void toOfficialWebsite(Activity activity) {
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))), -1);
	}

	public static void composeMail(Activity activity) {
		// ACTION_SENDTO with a mailto URI is offered only to mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		start(activity, intent, -1);
	}

	/**
	 * Opens DownloadService.Controller on the torrent (a file path or a magnet link), in the form
	 * that the Controller reads back: "file://" and the path as it is.
	 */
	public static void OpenTorrentDownloadActivity(Activity activity, String torrent) {
		Intent intent = new Intent(activity, DownloadService.Controller.class);
		intent.setData(Uri.parse(torrent.startsWith("magnet:") ? torrent : "file://" + torrent));
		// Request code 0 brings the Controller's result back to the calling activity.
		start(activity, intent, 0);
	}

	/**
	 * Downloads a .torrent file while the dialog shows, and hands its path to the listener.
	 */
	public static class TorrentDownloadTask extends AsyncTask<String, Void, Object> {
		private final Activity activity;
		private final Handler handler;
		private final ProgressDialog dialog;
		private final PirateSearchListener listener;

		public TorrentDownloadTask(Activity activity, Handler handler, ProgressDialog dialog, PirateSearchListener listener) {
			this.activity = activity;
			this.handler = handler;
			this.dialog = dialog;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Object doInBackground(String... urls) {
			// Only the first URL is used; the result is either the saved file's path or the
			// Exception from TorrentDownloader.
			return TorrentDownloader.DownloadTorrentFile(activity, urls[0]);
		}

		@Override
		protected void onPostExecute(final Object result) {
			// The outcome is delivered through the given handler, and the dialog is dismissed
			// before the listener or the error toast runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					if (result instanceof String) {
						listener.torrentDownloaded((String) result);
					} else {
						// DownloadTorrentFile returns only a String or an Exception, so anything
						// that is not a path is an error, and its message is formatted into
						// torrent_download_error.
						Exception ex = (Exception) result;
						Log.e("SmartTorrent", Log.getStackTraceString(ex));
						Toast.makeText(activity, String.format(activity.getString(R.string.torrent_download_error),
								ex.getMessage()), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
