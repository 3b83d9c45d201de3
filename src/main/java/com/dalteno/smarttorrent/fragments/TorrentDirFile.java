/*
 * Holds the name, index and integer state of one entry in a torrent's file tree, and builds a
 * single root entry holding one file per name from a newline-separated name list and a matching
 * priority array.
 */
package com.dalteno.smarttorrent.fragments;

abstract class TorrentDirFile {
	protected String mName = null;
	protected int	mNumber = -1;
	protected int	mState = 0;

	public TorrentDirFile(String name, int state) {
		this.mName = name;
		this.mState = state;
	}

	public TorrentDirFile(String name, int number, int state) {
		this.mName = name;
		this.mNumber = number;
		this.mState = state;
	}

	public String toString() {
		return mName;
	}

	public String getName() { return mName; }
	public int getNumber() { return mNumber; }
	public int getState() { return mState; }
	public void setState(int state) { this.mState = state; }
	
	/**
	 * Each name must end with '\n', so text after the last newline is dropped; file i takes
	 * priority[i] as its state and i as its number, so priority needs at least as many entries as
	 * names. Example: "a\nb\n" with {1,4} gives a at 0 with state 1 and b at 1 with state 4.
	 * Either argument null gives an empty root.
	 */
	public static TorrentDir CreateDirFileList(String FileNames, byte[] priority)
	{
		TorrentDir result=new TorrentDir("/", 1);
		if (FileNames != null && priority != null) {
			int last_index=0;
			int current_index=FileNames.indexOf('\n', last_index);
		
			int index = 0;
			while(current_index>=0)
			{
				int state = priority[index];
				String filename = FileNames.substring(last_index,current_index);
			
				result.addFile(new TorrentFile(filename, index, state));
				last_index=current_index+1;
				current_index=FileNames.indexOf('\n', last_index);
			
				index++;
			}
		}
		return result;
	}
}
