/*
 * Shows one torrent's files as a directory tree that the user can browse, select or unselect
 * recursively, and then hand to the container activity to apply. The tree is rebuilt from the
 * static TORRENT_FILES and FILES_PRIORITY fields, so whatever changeTorrent last stored is what a
 * newly created view shows. mCurrentDir, mDirName and mDirFileAdapter together hold the current
 * position. Clicking a folder descends and records its parent, and the Up button follows that link
 * back. changeTorrent touches the views, so it needs onCreateView to have run first.
 */
package com.dalteno.smarttorrent.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.smarttorrent.DownloadService;
import com.dalteno.smarttorrent.R;

public class TorrentFileListFragment extends ListFragment{	
	
	public static String TORRENT_CONTENT_NAME;
	public static String TORRENT_FILES = new String();
	/**
	 * Initial priorities used until changeTorrent replaces them with values from the torrent
	 * library.
	 */
	public static byte FILES_PRIORITY[] = {0,1,1,1,1,1,1,1,1,1,1,1,1,0};
	/**
	 * Static flag shared by every instance: cleared in onCreate and set only when the Apply button
	 * is pressed.
	 */
	public static boolean APPLY = false;

	private ListView mListView;
	private TorrentDir mCurrentDir;
	private TextView mDirName;
	private TorrentDirFileAdapter mDirFileAdapter;
	private Button applyButton;

    // Callback to the container activity
    private FilePriorityApplyListener listener;

    // Container Activity must implement this interface
    public interface FilePriorityApplyListener
    {
        public void applyPriority(String contentName);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try 
        {
        	// The cast fails at once if the host activity lacks the callback, rather than later
        	// when Apply is pressed.
        	listener = (FilePriorityApplyListener) getActivity();
        }
        catch (ClassCastException e) 
        {
            String msg = getActivity().getClass().getName() + " must implement FilePriorityApplyListener"; 
            Log.e("SmartTorrent", msg);
            throw new ClassCastException(msg);
        }
        APPLY = false;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle icicle) {

		View v = inflater.inflate(R.layout.fragment_torrentfilelist, container, false);
		
		// The tree is rebuilt from the static data on every view creation, so navigation returns
		// to the root after the view is recreated.
		mCurrentDir = TorrentDirFile.CreateDirFileList(TORRENT_FILES, FILES_PRIORITY);
		
		mDirName = (TextView)v.findViewById(R.id.dir_name);
		
		mDirName.setText(mCurrentDir.getName());
		
		mDirFileAdapter = new TorrentDirFileAdapter(getActivity(), mCurrentDir.getDirFiles());
		
		setListAdapter(mDirFileAdapter);
		
		mListView = (ListView)v.findViewById(android.R.id.list);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		
		// Handle OnClick
		View btn = v.findViewById(R.id.ButtonUnselect);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	OnClickButtonUnselect(v);
			}});
        
        btn = v.findViewById(R.id.ButtonSelect);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	OnClickButtonSelect(v);
			}});
        
        applyButton = (Button)v.findViewById(R.id.ButtonApply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	OnClickButtonApply(v);
			}});
        
        btn = v.findViewById(R.id.ButtonUp);
        btn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		OnClickButtonUp(v);
        	}});
        	
        
		return v;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		
		// Both files and directories come back as TorrentDirFile, and only directories react to a
		// click.
		TorrentDirFile dirFile = (TorrentDirFile)mListView.getItemAtPosition(position);
		
		if(dirFile instanceof TorrentDir) {
			
			TorrentDir sub_dir = (TorrentDir)dirFile;
			// The parent link is set on each descent, and OnClickButtonUp depends on it.
			sub_dir.setUpDir(mCurrentDir);			
			mCurrentDir = (TorrentDir)dirFile;
			mDirFileAdapter.setTorrentDirFile(mCurrentDir.getDirFiles());
			
			String dir_name;
			// The label builds a slash path, for example "root" becomes "root/sub" here, and Up
			// cuts it back to "root".
			dir_name = mDirName.getText() + "/" + mCurrentDir.getName();
			mDirName.setText(dir_name);
			
			setListAdapter(mDirFileAdapter);
		}
	}
	
	public void OnClickButtonUnselect(View v) {
		
		TorrentDirFile tdf[] = mCurrentDir.getDirFiles();
		
		// The Unselect handler passes state 0 and the Select handler passes 1. Only the current
		// directory and everything below it change.
		SelectDirFile(tdf, 0);
		
		// The arrays are handed back to the adapter and reattached so the list redraws with the
		// new states.
		mDirFileAdapter.setTorrentDirFile(mCurrentDir.getDirFiles());
		setListAdapter(mDirFileAdapter);
	}
	
	public void OnClickButtonSelect(View v) {
		
		TorrentDirFile tdf[] = mCurrentDir.getDirFiles();
		
		SelectDirFile(tdf, 1);
		
		mDirFileAdapter.setTorrentDirFile(mCurrentDir.getDirFiles());
		setListAdapter(mDirFileAdapter);
	}
	
	// Recursively sets the state of all files and sub-directories
	private void SelectDirFile(TorrentDirFile tdf[], int flag) {
		
		for(int i=0;i<tdf.length;i++) {
				
			if(tdf[i] instanceof TorrentDir) {
				SelectDirFile(((TorrentDir) tdf[i]).getDirFiles(), flag);
			}
			
			// A directory's own state is set after all its descendants, so the whole subtree ends
			// with the same flag.
			tdf[i].setState(flag);
		}
	}

    // Ask the container activity to apply the selected priority.
	public void OnClickButtonApply(View v) {
		
		APPLY = true;
		listener.applyPriority(TORRENT_CONTENT_NAME);
		Toast.makeText(getActivity(), "Priority Applied", Toast.LENGTH_SHORT).show();
		
	}
	
	public void OnClickButtonUp(View v) {
		
		TorrentDir upDir = mCurrentDir.getUpDir();
		
		// When no parent is recorded (null), the button does nothing and the label stays
		// unchanged.
		if(upDir != null) {
			
			mCurrentDir = upDir;
			mDirFileAdapter.setTorrentDirFile(mCurrentDir.getDirFiles());
			
			String dir_name;
			dir_name = (String) mDirName.getText();
			int current_index;
			current_index = dir_name.lastIndexOf('/');
			
			// With no slash in the label, it is kept whole.
			if(current_index >= 0) {
				dir_name = dir_name.substring(0, current_index);
			}
			
			mDirName.setText(dir_name);
			
			setListAdapter(mDirFileAdapter);
		}
	}
	
	public void changeTorrent(String contentName) {
		
		// The fetched data is stored in the static fields so a later onCreateView rebuilds this
		// same torrent.
		TORRENT_CONTENT_NAME = contentName;
		TORRENT_FILES = DownloadService.LibTorrents.GetTorrentFiles(contentName);
		FILES_PRIORITY = DownloadService.LibTorrents.GetTorrentFilesPriority(contentName);
		
		// Switching torrents always starts again at the root of the new tree, with a fresh
		// adapter.
		mCurrentDir = TorrentDirFile.CreateDirFileList(TORRENT_FILES, FILES_PRIORITY);
		
		mDirName.setText(mCurrentDir.getName());
		
		mDirFileAdapter = new TorrentDirFileAdapter(getActivity(), mCurrentDir.getDirFiles());
		setListAdapter(mDirFileAdapter);
	}
}
