/*
 * Hosts TorrentFileListFragment. When the fragment reports Apply, it passes the static
 * FILES_PRIORITY array to the engine for that content name and sets RESULT_OK for the caller.
 */
package com.dalteno.smarttorrent;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalteno.smarttorrent.fragments.TorrentFileListFragment;

/**
 * Shows the file list of TorrentFileListFragment's static torrent, and hands Apply's priorities to
 * the engine.
 */
public class TorrentFilesList extends SherlockFragmentActivity implements TorrentFileListFragment.FilePriorityApplyListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (icicle == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TorrentFileListFragment()).commit();
	}

	public void applyPriority(String contentName) {
		DownloadService.LibTorrents.SetTorrentFilesPriority(TorrentFileListFragment.FILES_PRIORITY, contentName);
		setResult(RESULT_OK);
	}
}
