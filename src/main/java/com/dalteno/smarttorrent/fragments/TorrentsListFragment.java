/*
 * Keeps a process-wide static list of torrent entries and shows it as a list fragment whose rows
 * drive the download engine in DownloadService.LibTorrents. Static helpers add entries from
 * .torrent files or magnet links, store them through SmartTorrentApp's database calls, and start,
 * pause or remove them in the engine while updating each entry's CtrlState. Entries are found by
 * Name (the file path or magnet URI), but the engine is mostly queried by ContentName. While the
 * fragment is visible, a background thread polls the engine and writes status, progress, speed,
 * seeds and ETA into the entries. A one-second Timer posts to a UI-thread Handler that redraws the
 * adapter; onPause stops both and onResume starts fresh ones.
 */
package com.dalteno.smarttorrent.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.smarttorrent.AdvertisementActivity;
import com.dalteno.smarttorrent.DownloadService;
import com.dalteno.smarttorrent.MainActivity;
import com.dalteno.smarttorrent.NetworkStateReceiver;
import com.dalteno.smarttorrent.R;
import com.dalteno.smarttorrent.SmartTorrentApp;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;
import com.dalteno.widgets.TextProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TorrentsListFragment extends ListFragment {
	/**
	 * Shared by the UI thread, the status thread and every static helper; the adapter indexes it
	 * directly, so a row position is a list index.
	 */
	public static ArrayList<TorrentContainer> Torrents = new ArrayList<TorrentContainer>();

	/**
	 * Set by onPause and onDestroy and cleared by onResume; either this flag or a change of
	 * mStatusThread ends the poll loop.
	 */
	private volatile boolean mStopProgress = false;
	/**
	 * Holds the current poller; the loop compares it with its own thread, so assigning a new
	 * thread or null retires the old one at its next check.
	 */
	private volatile Thread mStatusThread = null;
	/**
	 * Built once in onActivityCreated; onResume wraps this same runnable in each new thread.
	 */
	private Runnable mStatusThreadRunnable = null;
	private static final int mRefreshListTime = 1000;		// in ms
	/**
	 * The timer only posts a message, because its thread may not touch views; the Handler below
	 * does the redraw on the UI thread.
	 */
	private Timer mRefreshListTimer = null;
	private Handler mRefreshListTimerHandler = null;

	static TextView mRightText = null;
	static TextView mLeftText = null;

	private TorrentsListListener listener;
	private TorrentAdapter mAdapter;

	/**
	 * Fields are volatile because the status thread writes them while the UI thread reads them to
	 * draw rows.
	 */
	public static class TorrentContainer
	{
		public volatile ControllerFragment.ControllerState CtrlState;
		public volatile String Status;
		public volatile String Name;
		public volatile String SavePath;
		public volatile String ContentName;
		public volatile int Progress;
		public volatile long TotalSize;
		public volatile long ProgressSize;
		public volatile int StorageMode;
		public volatile double downloadSpeed;
		public volatile int seeds;
		public volatile float downloaded;
		public volatile String eta = "";	// XXh YYm ZZs
		public volatile boolean isMagnet;


		/**
		 * The early defaults are all overwritten by the arguments except CtrlState and Status, so
		 * a new entry starts Undefined with an empty status.
		 */
		public TorrentContainer(String name, String contentname, int progress, long progress_size, long total_size, int storage_mode, String save_path, boolean magnet)
		{
			CtrlState = ControllerFragment.ControllerState.Undefined;
			Status = "";
			Progress = 0;
			TotalSize = 0;
			ProgressSize = 0;
			StorageMode = 2;
			Name = name;
			ContentName = contentname;
			Progress = progress;
			ProgressSize = progress_size;
			TotalSize = total_size;
			StorageMode = storage_mode;
			SavePath = save_path;
			isMagnet = magnet;
		}
		
		/**
		 * The seven-argument form sets isMagnet to false.
		 */
		public TorrentContainer(String name, String contentname, int progress, long progress_size, long total_size, int storage_mode, String save_path)
		{
			this(name, contentname, progress, progress_size, total_size, storage_mode, save_path, false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The host activity must implement TorrentsListListener; otherwise the fragment fails here
        // with a ClassCastException naming the activity class.
        try {
            listener = (TorrentsListListener)getActivity();
        } catch(ClassCastException e) {
            throw new ClassCastException(
                    getActivity().getClass().getName() +
                    " must implement MainMenuFragment.OnMainMenuItemSelectedListener");
        } 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_torrentslist, container, false);

		View btn = null;

		// The four toolbar buttons call the matching onClickButton methods below.
		btn = v.findViewById(R.id.ButtonStartAll);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onClickButtonStartAll(v);
			}
		});
		btn = v.findViewById(R.id.ButtonPauseAll);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onClickButtonPauseAll(v);
			}
		});
		btn = v.findViewById(R.id.ButtonRemoveTorrents);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onClickButtonRemoveTorrents(v);
			}
		});
		btn = v.findViewById(R.id.ButtonAddTorrent);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onClickButtonAddTorrent(v);
			}
		});
		
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		
		// The empty view is shown while Torrents is empty, since getCount returns its size.
		listView.setEmptyView(v.findViewById(R.id.empty));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Log.i("SmartTorrent","List View retrieved: " + (listView == null ? false : true));
		
		// Created here, with the fragment attached, because the adapter constructor calls
		// getString.
		mAdapter = new TorrentAdapter(getActivity());
		
		this.setListAdapter(mAdapter);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
		mStatusThreadRunnable = new Runnable()
		{
			public void run() {

				// Polls the engine for every torrent until mStopProgress is set by onPause or
				// onDestroy, or a newer status thread replaces this one. Each pass sleeps 100 ms,
				// plus 1 ms per torrent.
				while (!mStopProgress && mStatusThread == Thread.currentThread())
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}  // sleep for 100 ms

					// Torrents.size is read again on each pass and entries come through entryAt,
					// so a row removed on the UI thread mid-pass ends the pass instead of
					// throwing.
					for(int i = 0; i < Torrents.size(); i++)
					{
						TorrentContainer tc = entryAt(i);
						if(tc == null)
							break;
						// Each engine getter signals "no value" with a negative result; in that
						// case the previous field value is kept.
						if(tc.CtrlState == ControllerFragment.ControllerState.Started)
						{
							long progress_size = DownloadService.LibTorrents.GetTorrentProgressSize(tc.ContentName);
							if(progress_size >= 0)
								tc.ProgressSize = progress_size;

							int status = DownloadService.LibTorrents.GetTorrentState(tc.ContentName);
							if(status >= 0)
							{
								tc.Status = ControllerFragment.GetTorrentStateName(getActivity(), status);
							}

							int progress = DownloadService.LibTorrents.GetTorrentProgress(tc.ContentName);
							if(progress >= 0)
								tc.Progress = progress;

							// Downloaded fields
							tc.downloadSpeed = DownloadService.LibTorrents.GetTorrentDownloadSpeed(tc.ContentName);
							
							tc.seeds = DownloadService.LibTorrents.GetTorrentSeeds(tc.ContentName);
							long downloadedBytes = DownloadService.LibTorrents.GetTorrentProgressSizeInBytes(tc.ContentName);
							// The total is queried by Name, the file path, while the other getters
							// take ContentName; downloaded becomes a percentage, e.g. 250 of 1000
							// bytes gives 25.0.
							long totalBytes = DownloadService.LibTorrents.GetTorrentSizeInBytes(tc.Name);
							tc.downloaded = 100.f*downloadedBytes/totalBytes;

							// A zero speed shows the infinity sign.
							if(tc.downloadSpeed == 0)
							{
								tc.eta = "\u221E";
							} else {
								// Remaining size over speed divided by 1000, with sizes in the MB
								// the row shows and speed in its kB/s; e.g. TotalSize 700,
								// ProgressSize 100 and 500 kB/s give 600 / 0.5 = 1200 s, which
								// becomes 20 minutes and 0 seconds.
								long etaSeconds = (long)((tc.TotalSize - tc.ProgressSize)/(tc.downloadSpeed/1000));	// total time in seconds
								long etaMins = etaSeconds/60;
								etaSeconds = etaSeconds%60;
								long etaHours = etaMins/60;
								etaMins = etaMins%60;
								
								// Format to XXh YYm ZZs
								StringBuilder b = new StringBuilder();
								
								// Zero parts are left out, so 3725 s gives "1h 2m 5s", 1200 s
								// gives "20m " and a zero remainder gives an empty string.
								if(etaHours != 0) {
									b.append(etaHours).append("h ");
								}
								if(etaMins != 0) {
									b.append(etaMins).append("m ");
								}
								if(etaSeconds != 0) {
									b.append(etaSeconds).append('s');
								}
								tc.eta = b.toString();
							}
						}
						else if(tc.CtrlState == ControllerFragment.ControllerState.Paused) {
							// Paused entries only refresh their state name; a negative state skips
							// the entry, including its 1 ms sleep.
							int status = DownloadService.LibTorrents.GetTorrentState(tc.ContentName);

							if(status < 0)
								continue;

							tc.Status = ControllerFragment.GetTorrentStateName(getActivity(), status);
						}
						else
						{
                            // getString needs the fragment attached to an activity; if it throws,
                            // the English literal is used instead.
                            try {
                                Log.i("SmartTorrent", "Undefined on the way");
                                tc.Status = getString(R.string.text_torrent_state_undefined);
                            } catch(Exception e) {
                                tc.Status = "Undefined";
                            }
						}
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					}
				}
			}
		};

		// On first display onResume runs after this and replaces the thread and the timer, so this
		// thread exits at its next loop check.
		mStatusThread = new Thread(mStatusThreadRunnable);
		mStatusThread.start();

		mRefreshListTimer = new Timer();
		// The first refresh comes after one second, then once a second.
		mRefreshListTimer.schedule(new RefreshListTimerTask(), mRefreshListTime, mRefreshListTime);	// Every second

		// Created here on the UI thread, so handleMessage runs there; any message, whatever its
		// contents, redraws every row.
		mRefreshListTimerHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				mAdapter.notifyDataSetChanged();
			}
		};
		
	}
	
	 @Override
	 public void onListItemClick(ListView list, View view, int position, long id) {
		 // Position indexes Torrents directly; the row is checked and the host is told the entry's
		 // Name.
		 TorrentContainer tc = Torrents.get(position);
		 Log.i("SmartTorrent", "Item clicked: " + tc.Name);
		 list.setItemChecked(position, true);
		 list.setSelection(position);

	     listener.torrentSelected(tc.Name);
	}
	
	@Override
	 public void onDestroy() {
		 // The poll thread is not joined; it stops within about one 100 ms sleep.
		 mStopProgress = true;
		 super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// On first display onActivityCreated has started a timer already
		if(mRefreshListTimer != null)
			mRefreshListTimer.cancel();
		mRefreshListTimer = new Timer();
		// A delay of 0 redraws at once and then every second.
		mRefreshListTimer.schedule(new RefreshListTimerTask(), 0, mRefreshListTime);	// Every second
		
		// The flag must be cleared before the new thread starts, or it would exit at once; any
		// older thread still running stops because mStatusThread no longer matches it.
		mStopProgress = false;
		mStatusThread = new Thread(mStatusThreadRunnable);
		mStatusThread.start();
		
		for(int i = 0; i < Torrents.size(); i++)
		{
			TorrentContainer tc = Torrents.get(i);
			int state = DownloadService.LibTorrents.GetTorrentState(tc.ContentName);
			
			Log.i("SmartTorrent", String.format("State: %d", state));
			
			// This runs on the UI thread: each such torrent blocks it for 300 ms plus the 10 ms
			// sleeps inside both calls. ResumeTorrent refuses under the WiFi-only preference on
			// mobile data, which leaves the entry Paused.
			if(state == 1) {
				// Restart torrents in state 1 by pausing and resuming them
				
				this.PauseTorrent(getActivity(), tc.Name);
				
				try{ Thread.sleep(300); } catch(Exception e) { };
				
				this.ResumeTorrent(getActivity(), tc.Name);
			}
		}
		
		mAdapter.notifyDataSetChanged();
		
		if(SmartTorrentApp.ExitState)			// if came here during the exit sequence 
			SmartTorrentApp.CloseApplication(getActivity());
	}

	/** The .torrent file of an entry: its Name, or for a magnet link the engine's conversion. */
	private static String torrentFileOf(TorrentContainer tc) {
		return tc.Name.startsWith("magnet:?") ? DownloadService.LibTorrents.ConvertMagnetToTorrent(tc.Name, tc.SavePath) : tc.Name;
	}

	/**
	 * The entry at index i for a thread other than the UI thread, or null once the UI thread has
	 * removed it meanwhile.
	 */
	public static TorrentContainer entryAt(int i) {
		try { return Torrents.get(i); } catch(IndexOutOfBoundsException e) { return null; }
	}

	/**
	 * Matches on ContentName, while the add methods reject duplicates by Name, so two files with
	 * the same content name count as one here.
	 */
	public static boolean isAdded(String contentName) {
        boolean result = false;
        for(int i = 0; i < Torrents.size(); i++) {
            if(Torrents.get(i).ContentName.equals(contentName)) {
                result = true;
                break;
            }
        }
        return result;
    }

	@Override
	public void onPause()
	{
		super.onPause();
		
		if(mRefreshListTimer != null)
		{
			// Nulling the timer tells onResume there is nothing left to cancel.
			mRefreshListTimer.cancel();
			mRefreshListTimer = null;
		}
		 
		if (mStatusThread != null) {
			// Setting the flag and clearing the reference each make the poll loop exit.
			mStopProgress = true;
			mStatusThread = null;
		}
	}
	
	/**
	 * Free space in whole MiB on the filesystem holding path; 0 for null, paths of 3 characters or
	 * fewer, or any StatFs failure. E.g. 262144 free blocks of 4096 bytes give 1024; the casts
	 * keep the product in long.
	 */
	public static long GetAvailibleMB(String path) {
		long megAvailable = 0;
		try{
			if(path != null && path.length() > 3) {
			    StatFs stat = new StatFs(path);
			    long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			    megAvailable = bytesAvailable / (1024 * 1024);
			}
		} catch(Exception e) {
		}
		
	    return megAvailable;
	}
	
	
	/**
	 * Returns false without a toast for "undefined" or a Name already listed, and false with an
	 * error toast when the engine gives no name. An added entry stays Undefined and is not yet
	 * known to the engine; AddTorrentToLibtorrent does that step.
	 */
	public static boolean AddMagnet(Context context, String magnetUri, int progress, long progressSize, int storageMode, String savePath)
	{
		if(!magnetUri.equals("undefined"))
		{
		  
		  // Checking for duplicated file/magnet link
		  for(int i = 0; i < Torrents.size(); i++)
		  {
		    TorrentContainer tc = Torrents.get(i);
		    if(tc.Name.equals(magnetUri))
		    {
		      return false;       // duplicated magnet link
		    }
		  }
		    
		  String content_name = DownloadService.LibTorrents.GetMagnetName(magnetUri);
		  boolean add_magnet = false;
		  
		  if(content_name != null && content_name.length() > 0)
		  {
			  int sm = storageMode;
			  
			  // -1 means no storage mode was given, and it becomes mode 0.
			  if(storageMode == -1) {	// not specified
				  sm = 0;
			  }
			  
		    Log.i("SmartTorrent", String.format("CONTENT NAME: %s", content_name));
		    
		    // TotalSize is -1 here because no size is read for a magnet link.
		    TorrentContainer tc = new TorrentContainer(magnetUri, content_name, progress, progressSize, -1, sm, savePath);
		    Torrents.add(tc);
		    add_magnet = true;
		    
		    SmartTorrentApp.addTorrentToDB(context, tc);
		  }
		  
		  if(add_magnet == false)       // if it was not added
		  {
		    Toast.makeText(context, context.getString(R.string.open_torrent_file_error), Toast.LENGTH_LONG).show();
		  }
		  return add_magnet;
		}

		return false;

	}

	/**
	 * Returns false for "undefined", a duplicate Name, an unreadable file, an empty content name
	 * or a non-positive size. No toast is shown in any of these cases. Added entries are written to
	 * the database.
	 */
	public static boolean AddTorrent(Context context, String FileName, int progress, long progressSize, int storageMode, String savePath)
	{
		if(!FileName.equals("undefined"))
		{
			
			// Checking for duplicated file/magnet link
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return false;
				}
			}

            try {
                File file = new File(FileName);
                // Opening and closing the file proves it exists and is readable before the engine
                // parses it.
                FileInputStream fis = new FileInputStream(file);
                fis.close();
            } catch(Exception e) {
                return false;
            }
			
			String content_name = DownloadService.LibTorrents.GetTorrentName(FileName);
			boolean add_torrent = false;
			
			if(content_name != null && content_name.length() > 0)
			{

				long torrent_size = DownloadService.LibTorrents.GetTorrentSize(FileName);

				int sm = storageMode;
					if(storageMode == -1) {	// not specified
					sm = 0;		// By default is set up to allocate space

					// Large torrents use storage mode 2
					if(torrent_size > 750) {
						sm = 2;
					}

				}
				// With a size of 0 or less, nothing is added and the engine is not called.
				if(torrent_size > 0) {
					Log.i("SmartTorrent", String.format("CONTENT NAME: %s", content_name));
					TorrentContainer tc = new TorrentContainer(FileName, content_name, progress, progressSize, torrent_size, sm, savePath, true);
					Torrents.add(tc);
					SmartTorrentApp.addTorrentToDB(context, tc);

					add_torrent = true;
				}
			}

			return add_torrent;
		}

		return false;
	}

	/**
	 * Empties the list head first, removing each torrent from the engine with a 10 ms pause;
	 * unlike RemoveTorrent, it makes no database call.
	 */
	public static void FinalRemoveTorrents()
	{
		while(Torrents.size() > 0)
		{
			TorrentContainer tc = Torrents.get(0);
			DownloadService.LibTorrents.RemoveTorrent(tc.ContentName);

			try {
				Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}  // sleep for 10 ms
			Torrents.remove(0);
		}
	}
	
	/**
	 * Finds the first entry with this Name and does nothing if there is none. On engine success
	 * the entry becomes Paused; otherwise its state is left as it was.
	 */
	public static void AddTorrentToLibtorrent(Context context, String FileName) {
		TorrentContainer tc = null;
		
		for(int i = 0; i < Torrents.size(); i++)
		{
			TorrentContainer candidate = Torrents.get(i);
			if(candidate.Name.equals(FileName))
			{
				tc = candidate;
				break;
			}
		}
		
		if(tc == null) {	// if not found
			Log.d("SmartTorrent", "Torrent not added yet");
			return;
		}
		
		// A save path shorter than 3 characters counts as unset and is filled from the
		// preferences; the change stays on the entry.
		if(tc.SavePath.length() < 3) {
			// Do this only if the savepath is not specified
			tc.SavePath = DownloadPreferencesScreen.GetTorrentSavePath(context);
		}
		
		int storageMode = tc.StorageMode;
		
		Log.i("SmartTorrent", "Storage mode: " + storageMode);

		// A magnet link gets its .torrent from the engine
		String torrentFile = torrentFileOf(tc);
        try{
            FileInputStream fis = new FileInputStream(torrentFile);
            fis.close();
        } catch(Exception e) {
            // A missing torrent file shows a toast and leaves the entry out of the engine.
            Toast.makeText(context, R.string.error_torrent_file_absent, Toast.LENGTH_SHORT).show();
            return;
        }
			
		// Adding the torrent without starting it
		String tempName = ControllerFragment.CopyTorrentFiles(context, "downloader_temp.torrent", torrentFile);
		if(DownloadService.LibTorrents.AddTorrentDontStart(tc.SavePath, tempName, storageMode)) {
			tc.CtrlState = ControllerFragment.ControllerState.Paused;
		}

	}

    /**
     * Acts on the first entry with this Name: the engine drops it, then it leaves the list, then
     * the whole list is stored, so the database no longer holds it.
     */
    private static void RemoveTorrent(Context context, String FileName)
    {
        for(int i = 0; i < Torrents.size(); i++)
        {
            TorrentContainer tc = Torrents.get(i);
            if(tc.Name.equals(FileName))
            {
            	DownloadService.LibTorrents.RemoveTorrent(tc.ContentName);
            	
            	try {
        			Thread.sleep(10);
        		} catch (InterruptedException e1) {
        			e1.printStackTrace();
        		}  // sleep for 10 ms
				Torrents.remove(i);

                SmartTorrentApp.StoreTorrentsToDB(context);
    			break;
            }
        }
    }
    
    /**
     * Sets Paused whatever the engine did, and does nothing for an unknown Name.
     */
    public static void PauseTorrent(Context context, String FileName)
    {
        for(int i = 0; i < Torrents.size(); i++)
        {
            TorrentContainer tc = Torrents.get(i);
            if(tc.Name.equals(FileName))
            {
            	DownloadService.LibTorrents.PauseTorrent(tc.ContentName);
            	try {
        			Thread.sleep(10);
        		} catch (InterruptedException e1) {
        			e1.printStackTrace();
        		}  // sleep for 10 ms
            	tc.CtrlState =  ControllerFragment.ControllerState.Paused;
            	break;
            }
        }
    }

    /**
     * The network preference "1" is WiFi-only mode; on mobile data the call shows a toast and the
     * entry keeps its state.
     */
    private static void ResumeTorrent(Context context, String FileName)
    {
		String network = DownloadPreferencesScreen.GetTorrentNetworkState(context);
		if(network.equals("1") && NetworkStateReceiver.isMobileInternet(context)) {
			// Activated "WiFi-Only" mode and using mobile internet
			
			Toast.makeText(context, "Cannot start torrent; 'WiFi Only' mode is enabled", Toast.LENGTH_SHORT).show();
			return;
		}
		
        for(int i = 0; i < Torrents.size(); i++)
        {
            TorrentContainer tc = Torrents.get(i);
            if(tc.Name.equals(FileName))
            {
            	
            	DownloadService.LibTorrents.ResumeTorrent(tc.ContentName);
            	
            	try {
        			Thread.sleep(10);
        		} catch (InterruptedException e1) {
        			e1.printStackTrace();
        		}  // sleep for 10 ms
            	
            	// Started is set whatever the engine returned.
            	tc.CtrlState =  ControllerFragment.ControllerState.Started;
            	break;
            }
        }
    }

	/**
	 * Returns "" both for "undefined" and for a Name not in the list.
	 */
	public static String GetSavePath(String FileName){
		if(!FileName.equals("undefined")) {
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return tc.SavePath;
				}
			}
			return "";
		} else {
			return "";
		}
	}

	public void onClickButtonAddTorrent(View v)
	{
		listener.addTorrent();
	}

    public void onClickButtonRemoveTorrents(View v) {
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.remove_torrents_dialog_title)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Every entry leaves the list, but the engine is told only about Started
                        // or Paused ones; the store, the listener call and the redraw follow once
                        // the list is empty.
                        while (Torrents.size() > 0) {
                            TorrentContainer tc = Torrents.get(0);
                            if (tc.CtrlState == ControllerFragment.ControllerState.Started || tc.CtrlState == ControllerFragment.ControllerState.Paused) {
                                DownloadService.LibTorrents.RemoveTorrent(tc.ContentName);
                                tc.CtrlState = ControllerFragment.ControllerState.Stopped;
                            }
                            Torrents.remove(0);
                        }
                        SmartTorrentApp.StoreTorrentsToDB(getActivity());

                        listener.torrentRemoved();

                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
        dlg.setOwnerActivity(getActivity());
        dlg.show();
    }

	/**
	 * Resumes Started and Paused entries directly, without the network check that startAllTorrents
	 * makes.
	 */
	public void onClickButtonResumeAll(View v)
	{
		for(int i = 0; i < Torrents.size(); i++)
		{
			TorrentContainer tc = Torrents.get(i);
			if(tc.CtrlState == ControllerFragment.ControllerState.Paused || tc.CtrlState == ControllerFragment.ControllerState.Started)
			{
				DownloadService.LibTorrents.ResumeTorrent(tc.ContentName);
				tc.CtrlState =  ControllerFragment.ControllerState.Started;
			}
		}
	}

	public void onClickButtonPauseAll(View v) {
		TorrentsListFragment.pauseAllTorrents(getActivity());
	}

	/**
	 * Only Started entries are paused, each with the 10 ms sleep inside PauseTorrent.
	 */
	public static void pauseAllTorrents(Context context) {
		for(int i = 0; i < Torrents.size(); i++)
		{
			TorrentContainer tc = Torrents.get(i);
			if(tc.CtrlState == ControllerFragment.ControllerState.Started)
			{
				TorrentsListFragment.PauseTorrent(context, tc.Name);

				tc.CtrlState =  ControllerFragment.ControllerState.Paused;
			}
		}
	}

	public void onClickButtonStartAll(View v) {
        TorrentsListFragment.startAllTorrents(getActivity());
	}

    /**
     * The WiFi-only check is made once for the whole list. A Paused entry whose engine resume
     * succeeds is done; every other entry, Started ones included, goes through the full add path
     * below.
     */
    public static void startAllTorrents(Context context) {
        String network = DownloadPreferencesScreen.GetTorrentNetworkState(context);
        if(!network.equals("1") || !NetworkStateReceiver.isMobileInternet(context)) {
            for(int i = 0; i < Torrents.size(); i++)
            {
                TorrentContainer tc = Torrents.get(i);
                if(tc.CtrlState == ControllerFragment.ControllerState.Paused)
                {
                    Log.i("SmartTorrent", "Controller State: Paused");
                    if(DownloadService.LibTorrents.ResumeTorrent(tc.ContentName) == true) {
                        tc.CtrlState =  ControllerFragment.ControllerState.Started;
                        continue;
                    }
                }

                Log.i("SmartTorrent", "Controller State: " + tc.CtrlState.toString());
                // A magnet link gets its .torrent from the engine
                String torrentFile = torrentFileOf(tc);
                try{
                    FileInputStream fis = new FileInputStream(torrentFile);
                    fis.close();
                } catch(Exception e) {
                    Toast.makeText(context, R.string.error_torrent_file_absent, Toast.LENGTH_SHORT).show();
                    // A missing torrent file skips only this torrent
                    continue;
                }
                
                if(tc.SavePath.length() < 3) {
        			// Do this only if the savepath is not specified
        			tc.SavePath = DownloadPreferencesScreen.GetTorrentSavePath(context);
        		}
                
                // The same temporary name is reused for each torrent, each copy replacing the last
                // before the engine is given it.
                String tempName = ControllerFragment.CopyTorrentFiles(context, "downloader_temp.torrent", torrentFile);

                int storageMode = tc.StorageMode;

                // AddTorrent starts the download, unlike the AddTorrentDontStart call used by
                // AddTorrentToLibtorrent; the state changes only on success.
                if(DownloadService.LibTorrents.AddTorrent(tc.SavePath, tempName, storageMode)) {
                    tc.CtrlState = ControllerFragment.ControllerState.Started;
                }
			}

		} else {

			Toast.makeText(context, "Cannot start torrents; 'WiFi Only' mode is enabled", Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Returns Undefined for "undefined" or an unknown Name.
	 */
	public static ControllerFragment.ControllerState GetCtrlState(String FileName)
	{
		if(!FileName.equals("undefined"))
		{
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return tc.CtrlState;
				}
			}
			return ControllerFragment.ControllerState.Undefined;
		}
		else
			return ControllerFragment.ControllerState.Undefined;
	}

	public static void SetCtrlState(String FileName, ControllerFragment.ControllerState ctrlState)
	{
		// Logged at error level on every call; an unknown Name changes nothing.
		Log.e("SmartTorrent", String.format("Setting Controller State: %s", ctrlState.toString()));

		if(!FileName.equals("undefined"))
		{
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					tc.CtrlState = ctrlState;
					return;
				}
			}
			return;
		}
		else
			return;
	}
	
	/**
	 * Returns -1 when not found, the same value AddTorrent and AddMagnet treat as "not given".
	 */
	public static int GetStorageMode(String FileName) {
		if(!FileName.equals("undefined"))
		{
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return tc.StorageMode;
				}
			}
			return -1;
		}
		else
			return -1;
	}

	/**
	 * Returns 0 when not found, as GetProgress does.
	 */
	public static long GetProgressSize(String FileName) {
		if(!FileName.equals("undefined"))
		{
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return tc.ProgressSize;
				}
			}
			return 0;
		}
		else
			return 0;
	}
	
	public static int GetProgress(String FileName) {
		if(!FileName.equals("undefined"))
		{
			for(int i = 0; i < Torrents.size(); i++)
			{
				TorrentContainer tc = Torrents.get(i);
				if(tc.Name.equals(FileName))
				{
					return tc.Progress;
				}
			}
			return 0;
		}
		else
			return 0;
	}
	 
	/**
	 * An inner class, so it can use the fragment's getString and getActivity; it reads Torrents
	 * live, and getItem returns the position rather than the entry.
	 */
	public class TorrentAdapter extends BaseAdapter {
	    
	    private int selectedIndex = -1;
		/**
	     * Remember our context so we can use it when constructing views.
	     */
	    private Context mContext;
	    private LayoutInflater mInflater;
	    private String downloadedExpression;

		public TorrentAdapter(Context c) {
	        mContext = c;
	        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The format string is read once, so a later language change is not picked up by this
            // adapter.
            this.downloadedExpression = getString(R.string.text_torrent_state_downloading_format_string);
	    }
	    

		public int getCount() {
			return Torrents.size();
		}


		@Override
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
            return position;
        }
		
		/**
		 * Recycled rows are reused, and their buttons get new listeners and tags each time, so a
		 * button always acts on the entry currently in its row.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
	        View v = null;
	        if(convertView != null) v = convertView;
	        else
	        	v = mInflater.inflate(R.layout.torrent_row, parent, false);

                final TorrentContainer tc = Torrents.get(position);
	      
	        TextView tv_status = (TextView) v.findViewById(R.id.status);
	        TextView tv_name = (TextView) v.findViewById(R.id.childname);
	        TextProgressBar pb_progress = (TextProgressBar) v.findViewById(R.id.progress_horizontal);
            TextView tv_eta = (TextView) v.findViewById(R.id.eta);
			TextView tv_downSpeed = (TextView) v.findViewById(R.id.down_speed);
			TextView tv_seeders = (TextView) v.findViewById(R.id.seeders);
			
			Button b_toggle = (Button) v.findViewById(R.id.button_toggle);

			// Shows Pause only for Started; every other state shows Start.
			if(tc.CtrlState == ControllerFragment.ControllerState.Started)
			{
				b_toggle.setText("Pause");
			}
			else
			{
				b_toggle.setText("Start");
			}

			if(b_toggle != null) {
				b_toggle.setTag(tc);

				b_toggle.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Started pauses and Paused resumes; other states do nothing. After a
						// resume, the host, cast to AdvertisementActivity, shows its interstitial
						// if ads are not removed and one is loaded.
						TorrentContainer tc = (TorrentContainer) v.getTag();
						
						if(tc.CtrlState == ControllerFragment.ControllerState.Started)
						{
							
							PauseTorrent(getActivity(), tc.Name);

						} else if(tc.CtrlState == ControllerFragment.ControllerState.Paused) {

							ResumeTorrent(getActivity(), tc.Name);

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(!MainActivity.adsRemoved() && ((AdvertisementActivity)getActivity()).getInterstitial().isLoaded()) {
										((AdvertisementActivity)getActivity()).getInterstitial().show();
									}
								}
							});


						}
					}

				});  	
			}

			Button b_close = (Button) v.findViewById(R.id.button_close);
			if(b_close != null) {
				b_close.setTag(tc);
				     b_close.setOnClickListener(new View.OnClickListener(){

						// Replaced each time the dialog opens, so the shared button listener
						// dismisses the latest one.
						private Dialog dialog;
						
						// Handles the buttons of the remove dialog
						private View.OnClickListener listener = new View.OnClickListener(){
							
							@Override
							public void onClick(View v) {
								
								TorrentContainer tc = (TorrentContainer) v.getTag();
								// If the activity layout has R.id.top, the details pane is reset
								// by casting to MainActivity and calling viewDetails("").
								if(getActivity().findViewById(R.id.top) != null) {
			                        ((MainActivity)getActivity()).viewDetails("");
								}
								
								int id = v.getId();
								
								if (id == R.id.dialogButtonRemove)
								{
									Log.i("SmartTorrent", String.format("Removing torrent %s", tc.ContentName));
									TorrentsListFragment.RemoveTorrent(getActivity(), tc.Name);

                                    TorrentsListFragment.this.listener.torrentRemoved();
								}
							 	else if (id == R.id.dialogButtonRemoveDeleteTorrent)
							    {
                                    // The engine drops the torrent before its file is deleted.
                                    File torrent = new File(tc.Name);
                                    TorrentsListFragment.RemoveTorrent(getActivity(), tc.Name);

                                    torrent.delete();

                                    TorrentsListFragment.this.listener.torrentRemoved();
							    }
								else if (id == R.id.dialogButtonRemoveDeleteTorrentAndData)
								{
                                    File torrent = new File(tc.Name);
                                    // dataFileInSavePath returns null when the data would lie
                                    // outside the save path; then only the torrent file is
                                    // deleted.
                                    File data = dataFileInSavePath(tc.SavePath, tc.ContentName);

                                    TorrentsListFragment.RemoveTorrent(getActivity(), tc.Name);

                                    torrent.delete();
                                    if(data != null)
                                        recursiveDelete(data);

                                    TorrentsListFragment.this.listener.torrentRemoved();
								}
                                else if (id == R.id.dialogButtonRemoveDeleteData)
                                {
                                    File data = dataFileInSavePath(tc.SavePath, tc.ContentName);
                                    TorrentsListFragment.RemoveTorrent(getActivity(), tc.Name);

                                    if(data != null)
                                        recursiveDelete(data);

                                    TorrentsListFragment.this.listener.torrentRemoved();
                                }
								else
							    {
							    	// Cancel: just close the dialog
							    	if(dialog != null && dialog.isShowing()) dialog.dismiss();
							    	// Cancel returns before the redraw, since nothing changed.
							    	return;
							    }
								
								if(dialog != null && dialog.isShowing()) dialog.dismiss();
								
								 // Redraws the list so the removed row disappears.
								 TorrentAdapter.this.notifyDataSetChanged();
							}
						 
						};
						
						@Override
						 public void onClick(View v) {
							final TorrentContainer tc = (TorrentContainer) v.getTag();
							
							dialog = new Dialog(getActivity());
							dialog.setContentView(R.layout.remove_dialog);
							dialog.setTitle(getString(R.string.remove_title));
							
							TextView text = (TextView) dialog.findViewById(R.id.dialogMessage);
							text.setText(String.format("Remove %s?", tc.ContentName));

							View btn = null;

							btn = dialog.findViewById(R.id.dialogButtonRemove);
							btn.setTag(tc);
							btn.setOnClickListener(listener);
							
							btn = dialog.findViewById(R.id.dialogButtonRemoveDeleteTorrent);
							btn.setTag(tc);
							btn.setOnClickListener(listener);
							
							btn = dialog.findViewById(R.id.dialogButtonRemoveDeleteTorrentAndData);
							btn.setTag(tc);
							btn.setOnClickListener(listener);

                            btn = dialog.findViewById(R.id.dialogButtonRemoveDeleteData);
                            btn.setTag(tc);
                            btn.setOnClickListener(listener);
							
							btn = dialog.findViewById(R.id.dialogButtonCancel);
							btn.setTag(tc);
							btn.setOnClickListener(listener);
							
							dialog.setOwnerActivity(getActivity());
							dialog.show();
						 }
						 
							// Depth first: for a folder holding file a and folder b, it deletes a,
							// then the contents of b, then b, then the folder itself. It stops at
							// the first failure, and the rest is left in place.
							private boolean recursiveDelete(File file) {

						        //if directory, go inside and call recursively
						        if (file.isDirectory()) {
						            String[] children = file.list();
						            if (children != null) {
						                for (String f : children) {
						                    //call recursively
						                    boolean success = recursiveDelete(new File(file, f));
						                    if(!success)
												return false;
						                }
						            }
						        }
						        //call delete to delete files and empty directory
						        return file.delete();
						    }
	
				    });
				}
	        
	        if(tv_name != null) {
	            tv_name.setText(tc.ContentName); 
	        }
	        
	        if(tv_status != null) {
	        	String status = tc.Status;
	        	// Order matters: an empty status shows the undefined text, a Started entry that is
	        	// downloading shows the percentage format, Stopped shows "Finished", and anything
	        	// else shows the status as is.
	        	if(status.length() < 1) {
	        		tv_status.setText(getString(R.string.text_torrent_state_undefined));
	        	} else if(tc.CtrlState == ControllerFragment.ControllerState.Started && tc.Status.equals(getString(R.string.text_torrent_state_downloading))) {
	        		tv_status.setText(String.format(downloadedExpression, tc.downloaded));
	        	} else if(tc.CtrlState == ControllerFragment.ControllerState.Stopped) {
					tv_status.setText("Finished");
				} else {
	        		tv_status.setText(status);
	        	}
	        }
            
            if(tv_eta != null) {

            	// The ETA shows only for a Started entry that is not seeding.
            	if(tc.CtrlState == ControllerFragment.ControllerState.Started
                        && !tc.Status.equals(getString(R.string.text_torrent_state_seeding))) {
                    tv_eta.setText(String.format("ETA: %s", tc.eta));
            	} else {
					tv_eta.setText("");
				}
            }
			
			if(tv_downSpeed != null) {
				// Speed is printed with three decimals and the kB/s label.
				tv_downSpeed.setText(String.format("Down Speed: %.3fkB/s", tc.downloadSpeed));
			}
			
			if(tv_seeders != null) {
				tv_seeders.setText(String.format("Seeders: %d", tc.seeds));
			}
	        
	        if(pb_progress != null) {
	        	// The bar runs 0 to 1000: e.g. 350 of 700 gives 500; the product is taken in long
	        	// before dividing.
	        	pb_progress.setProgress((int)(1000 * tc.ProgressSize / tc.TotalSize));		// 1000 maximum in the progress bar
	            pb_progress.setText(Long.toString(tc.ProgressSize) + "/" + Long.toString(tc.TotalSize) + "MB");
	        }

	        return v;
	    }
	    
	};

	/***********************************************/
	// Refresh the list every second

	private class RefreshListTimerTask extends TimerTask
	{
		/**
		 * Runs on the Timer thread and only posts an empty message; the Handler redraws on the UI
		 * thread.
		 */
		@Override
		public void run() {
			if(mRefreshListTimerHandler != null)
			{
				mRefreshListTimerHandler.sendEmptyMessage(0);
			}

		}
	}

	/**
	 * The contract the host activity must meet; this fragment calls addTorrent, torrentSelected
	 * and torrentRemoved through it.
	 */
	public interface TorrentsListListener {
		public void viewDetails(String torrent);
		public void addTorrent();
		public void selectFiles(String torrent);
		public void torrentSelected(String torrent);
        public void torrentRemoved();
	}


    /**
     * Redraws through the list adapter; the remove-all dialog calls this after emptying the list.
     */
    public void notifyDataSetChanged() {
        ((TorrentAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Joins savePath and contentName with no separator, so savePath must end in one: "/sdcard/dl"
     * + "Movie" gives "/sdcard/dlMovie", which is not under "/sdcard/dl/" and returns null. Both
     * paths are canonicalised, so a name like "../x" that resolves outside also returns null, as
     * do null or empty input and an IOException.
     */
    private static File dataFileInSavePath(String savePath, String contentName) {
        if(savePath == null || contentName == null || contentName.length() == 0)
            return null;
        try {
            File base = new File(savePath).getCanonicalFile();
            File data = new File(savePath + contentName).getCanonicalFile();
            String basePath = base.getPath();
            if(!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            if(!data.getPath().startsWith(basePath))
                return null;
            return data;
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Returns the content name, or null when none is found. The torrent is added only if no entry
     * has that ContentName, with storage mode 0 when the allocate preference is on and 2
     * otherwise. It is then registered in the engine without starting and paused; if no name is
     * found, an error toast is shown.
     */
    public static String updateTorrentList(String torrentName, Context context) {
        String ret = null;
        if(torrentName != null && !torrentName.equals("undefined")) {

            String contentName = null;
            boolean open_result = false;
            try {
                if(torrentName.startsWith("magnet:?")) {
                    contentName = DownloadService.LibTorrents.GetMagnetName(torrentName);
                } else {
                    contentName = DownloadService.LibTorrents.GetTorrentName(torrentName);
                }
                ret = contentName;
                Log.i("SmartTorrent", "Content name: " + contentName);
            } catch(Exception e) {
                Log.e("SmartTorrent", e.toString());
            }

            if(contentName != null && contentName.length() > 0) {
                // Storage mode depends on the Allocate Storage preference
                String savePath = DownloadPreferencesScreen.GetTorrentSavePath(context);
                boolean added = false;
                if(!isAdded(contentName)) {
                    if(torrentName.startsWith("magnet:?")) {
                        added = TorrentsListFragment.AddMagnet(context, torrentName, 0, 0,
                                DownloadPreferencesScreen.GetTorrentAllocateStorage(context) ? 0 : 2, savePath);
                    } else {
                        added = TorrentsListFragment.AddTorrent(context, torrentName, 0, 0,
                                DownloadPreferencesScreen.GetTorrentAllocateStorage(context) ? 0 : 2, savePath);
                    }

                    if(added) {
                        AddTorrentToLibtorrent(context, torrentName);
                        // PauseTorrent sets the entry Paused whether or not the engine accepted it
                        // in the previous call.
                        PauseTorrent(context, torrentName);

                        String s = DownloadService.LibTorrents.GetTorrentFiles(contentName);

                        Log.i("SmartTorrent", "Torrent Files: " + s);
                    }
                }
                // True even when the entry already existed or the add was refused, so no second
                // toast is shown here.
                open_result = true;
            }

            if(!open_result) {
                Toast.makeText(context, context.getString(R.string.open_torrent_file_error), Toast.LENGTH_LONG).show();
            }
        }
        return ret;
    }
}
