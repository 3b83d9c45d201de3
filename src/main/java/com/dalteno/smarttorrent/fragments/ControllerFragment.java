/*
 * Shows and drives one torrent in the engine. The host activity supplies the torrent through
 * getCurrentTorrentName or changeTorrent, and it receives the Select files and Open location
 * clicks through ControllerFragmentListener. Name, state and progress are read from
 * DownloadService.LibTorrents by content name and refreshed every second while the fragment is
 * resumed. Start and Pause go through TorrentsListFragment so that its control state stays in
 * step. A binding to DownloadService is held from onStart to onStop, and only whether it succeeded
 * is kept.
 */
package com.dalteno.smarttorrent.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.smarttorrent.DownloadService;
import com.dalteno.smarttorrent.NetworkStateReceiver;
import com.dalteno.smarttorrent.R;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;
import com.dalteno.web.TorrentDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The details of the host's current torrent: its name, state and progress, with Start, Pause,
 * Select files and Open download location. It is bound to DownloadService while it is started.
 */
public class ControllerFragment extends Fragment {

	public enum ControllerState {
		Undefined, Started, Paused, Stopped
	}

	public interface ControllerFragmentListener {
		public void selectFilesClicked(boolean bound, String contentName);

		public String getCurrentTorrentName();

		public void openDownloadLocation();
	}

	/**
	 * True only while a DownloadService.LocalBinder is connected; the host receives it on Select
	 * files.
	 */
	public boolean mIsBoundService = false;
	/**
	 * The key for every engine query; it is "undefined" when the engine has no name for the
	 * torrent.
	 */
	public String mTorrentContentName = "undefined";
	/**
	 * The torrent's Name as TorrentsListFragment lists it: a .torrent path or a magnet link.
	 */
	private String mTorrentName = null;

	private ControllerFragmentListener listener;
	private TextView mName, mState, mProgress;
	private final Handler mHandler = new Handler();

	/**
	 * Reschedules itself, so update runs every 1000 ms from onResume until onPause removes it.
	 */
	private final Runnable mRefresh = new Runnable() {
		public void run() {
			update();
			mHandler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIsBoundService = service instanceof DownloadService.LocalBinder;
		}

		public void onServiceDisconnected(ComponentName name) {
			mIsBoundService = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement ControllerFragmentListener, or this cast throws when
		// the fragment is created.
		listener = (ControllerFragmentListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_controller, container, false);
		mName = (TextView) v.findViewById(R.id.controller_name);
		mState = (TextView) v.findViewById(R.id.controller_state);
		mProgress = (TextView) v.findViewById(R.id.controller_progress);

		v.findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startTorrent();
			}
		});
		v.findViewById(R.id.button_pause).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TorrentsListFragment.PauseTorrent(getActivity(), mTorrentName);
				update();
			}
		});
		v.findViewById(R.id.button_select_files).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.selectFilesClicked(mIsBoundService, mTorrentContentName);
			}
		});
		v.findViewById(R.id.button_open_location).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.openDownloadLocation();
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A torrent already set through changeTorrent is kept; otherwise the host is asked for its
		// current one.
		changeTorrent(mTorrentName != null ? mTorrentName : listener.getCurrentTorrentName());
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().bindService(new Intent(getActivity(), DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		// onServiceDisconnected is not called for an unbind, so the flag is cleared here.
		getActivity().unbindService(mConnection);
		mIsBoundService = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first update runs at once, and the Runnable then repeats itself.
		mHandler.post(mRefresh);
	}

	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mRefresh);
	}

	/** Shows another torrent, given by its Name (a .torrent path or a magnet link). */
	public void changeTorrent(String name) {
		mTorrentName = name;
		// Magnet links and .torrent files get their content name from different engine calls; an
		// empty answer falls back to "undefined".
		String contentName = name.startsWith("magnet:?") ? DownloadService.LibTorrents.GetMagnetName(name)
				: DownloadService.LibTorrents.GetTorrentName(name);
		mTorrentContentName = contentName.length() > 0 ? contentName : "undefined";
		update();
	}

	private void update() {
		// Returns early while the views are not built or the fragment is detached, since
		// changeTorrent and the timer can both call in then.
		if (mName == null || getActivity() == null)
			return;
		mName.setText(mTorrentContentName);
		int state = DownloadService.LibTorrents.GetTorrentState(mTorrentContentName);
		// The list's control state is shown first, then the engine's state number turned into text
		// by GetTorrentStateName.
		mState.setText(TorrentsListFragment.GetCtrlState(mTorrentName) + ": " + GetTorrentStateName(getActivity(), state));
		int progress = DownloadService.LibTorrents.GetTorrentProgress(mTorrentContentName);
		// A negative progress leaves the field empty.
		mProgress.setText(progress >= 0 ? progress + "%" : "");
	}

	/**
	 * Starts the torrent under the list's rules: refused in WiFi-only mode on mobile internet; a
	 * torrent that the engine holds resumes, one that it lacks is added from its file.
	 */
	private void startTorrent() {
		Context context = getActivity();
		// "1" is the WiFi-only value of the network_type setting.
		if (DownloadPreferencesScreen.GetTorrentNetworkState(context).equals("1") && NetworkStateReceiver.isMobileInternet(context)) {
			Toast.makeText(context, "Cannot start torrent; 'WiFi Only' mode is enabled", Toast.LENGTH_SHORT).show();
			return;
		}
		// A resume fails when the engine does not hold the torrent; the torrent is then added from
		// its Name and resumed once more.
		boolean started = DownloadService.LibTorrents.ResumeTorrent(mTorrentContentName);
		if (!started) {
			TorrentsListFragment.AddTorrentToLibtorrent(context, mTorrentName);
			started = DownloadService.LibTorrents.ResumeTorrent(mTorrentContentName);
		}
		// The list's control state changes only when a resume succeeded.
		if (started)
			TorrentsListFragment.SetCtrlState(mTorrentName, ControllerState.Started);
		update();
	}

	/** The state string for one of libtorrent's state numbers. */
	public static String GetTorrentStateName(Context context, int state) {
		String[] names = context.getResources().getStringArray(R.array.torrent_states);
		// Numbers outside the array, such as -1, give the "undefined" text; 0 gives the array's
		// first entry.
		return state >= 0 && state < names.length ? names[state] : context.getString(R.string.text_torrent_state_undefined);
	}

	/** Copies a .torrent file under the app's files folder as tempName; returns the copy's path. */
	public static String CopyTorrentFiles(Context context, String tempName, String torrentPath) {
		// The copy's path is returned even when copying failed, which is only logged; an existing
		// file of that name is overwritten.
		File copy = new File(context.getFilesDir(), tempName);
		try {
			OutputStream out = new FileOutputStream(copy);
			TorrentDownloader.Copy(new FileInputStream(torrentPath), out);
			out.close();
		} catch (Exception e) {
			Log.e("SmartTorrent", Log.getStackTraceString(e));
		}
		return copy.getPath();
	}
}
