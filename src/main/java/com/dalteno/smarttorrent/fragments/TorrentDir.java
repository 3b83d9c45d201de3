/*
 * Turns a torrent's flat list of slash-separated file paths into a folder tree, which a file
 * browser can step down into and climb back out of through getUpDir.
 */
package com.dalteno.smarttorrent.fragments;

import java.util.ArrayList;

/**
 * A folder of a torrent's file tree, with its entries and the folder above it.
 */
class TorrentDir extends TorrentDirFile {
	private final ArrayList<TorrentDirFile> mFiles = new ArrayList<TorrentDirFile>();
	private TorrentDir mUpDir = null;

	public TorrentDir(String name, int state) {
		super(name, state);
	}

	/**
	 * Puts a file named with its full path ("a/b/c") under the folders of that path, creating each
	 * folder once; the file keeps the last part of the path as its name.
	 */
	public void addFile(TorrentFile file) {
		// The file moves down one folder per call. For "a/b/c", this folder gets folder "a" and
		// the file's name becomes "b/c", then "a" gets "b" and the name becomes "c". mName is
		// changed in place, and new folders take this folder's state.
		int slash = file.mName.indexOf('/');
		if (slash < 0) {
			mFiles.add(file);
			return;
		}
		String dirName = file.mName.substring(0, slash);
		file.mName = file.mName.substring(slash + 1);
		TorrentDir dir = null;
		for (TorrentDirFile f : mFiles)
			if (f instanceof TorrentDir && f.mName.equals(dirName))
				dir = (TorrentDir) f;
		if (dir == null) {
			dir = new TorrentDir(dirName, mState);
			mFiles.add(dir);
		}
		dir.addFile(file);
	}

	public TorrentDirFile[] getDirFiles() {
		return mFiles.toArray(new TorrentDirFile[mFiles.size()]);
	}

	public TorrentDir getUpDir() {
		return mUpDir;
	}

	public void setUpDir(TorrentDir upDir) {
		mUpDir = upDir;
	}
}
