/*
 * A leaf of the torrent file tree whose every state change is copied into the shared priority
 * array.
 */
package com.dalteno.smarttorrent.fragments;

/**
 * One file of a torrent. Its state is its priority, which is also written into
 * TorrentFileListFragment.FILES_PRIORITY at its index, so that Apply hands it to the engine.
 */
class TorrentFile extends TorrentDirFile {

	public TorrentFile(String name, int number, int state) {
		super(name, number, state);
	}

	@Override
	public void setState(int state) {
		super.setState(state);
		// mNumber must be a valid index into FILES_PRIORITY, and the cast keeps only the low 8
		// bits of state.
		TorrentFileListFragment.FILES_PRIORITY[mNumber] = (byte) state;
	}
}
