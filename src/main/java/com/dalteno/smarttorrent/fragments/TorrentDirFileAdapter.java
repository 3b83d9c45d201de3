/*
 * Binds an array of tree entries to list rows, each a name plus a priority spinner whose choice is
 * written back into the entry's state, so the caller reads edited priorities from the same
 * objects. States map 0 to Ignore, 1 to Normal, 4 to High and 7 to Very High; any other state is
 * shown as Normal. Directory rows hide the spinner and show a bold, larger name.
 */
package com.dalteno.smarttorrent.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalteno.smarttorrent.R;

class TorrentDirFileAdapter extends BaseAdapter {
	private TorrentDirFile[] mTorrentDirFile;
	private LayoutInflater mInflater;
	private Context mContext;

	public TorrentDirFileAdapter(Context context, TorrentDirFile[] dirFile) { 
		this.mTorrentDirFile = dirFile; 
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public void setTorrentDirFile(TorrentDirFile[] dirFile) { this.mTorrentDirFile = dirFile; }
	public int getCount() { return mTorrentDirFile.length; }
	public Object getItem(int position) { return mTorrentDirFile[position]; }
	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A recycled row keeps its old tag, adapter and listener, so each of them is set again
		// below on every bind.
		if (convertView != null) {
			v = convertView;
		} else {
			v = mInflater.inflate(R.layout.child_row, parent, false);
		}

		TextView tv_name = (TextView)v.findViewById(R.id.childname);

		TorrentDirFile dirFile = mTorrentDirFile[position];
		int state = dirFile.getState();

		final Spinner priority = (Spinner)v.findViewById(R.id.priority);
		// The listener reads the entry from the tag when a choice is made, so a recycled row
		// writes to the entry it currently shows, not the one it was first built for.
		priority.setTag(dirFile);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, R.array.priorities, android.R.layout.simple_spinner_item);
       	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       	priority.setAdapter(adapter);
       	String selection;
       	switch(dirFile.getState())
       	{
       		case 0: selection="Ignore";break;
       		case 1: selection="Normal";break;
       		case 4: selection="High";break;
       		case 7: selection="Very High";break;
       		default:selection="Normal";break;
       	}
		// Selecting by label needs R.array.priorities to hold these exact strings; for example,
		// state 4 selects "High".
		priority.setSelection(adapter.getPosition(selection));
		priority.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
     		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String state = parent.getItemAtPosition(position).toString();
				TorrentDirFile dirFile = (TorrentDirFile)priority.getTag();
				// A label matching none of the four leaves the state unchanged.
				if(state.equals("Ignore"))
				{
					dirFile.setState(0);
					Log.d("SmartTorrent","Priority: 0");
				}
				else if(state.equals("Normal"))
				{
					dirFile.setState(1);
					Log.d("SmartTorrent","Priority: 1");
				}
				else if(state.equals("High"))
				{
					dirFile.setState(4);
					Log.d("SmartTorrent","Priority: 4");
				}
				else if(state.equals("Very High"))
				{
					dirFile.setState(7);
					Log.d("SmartTorrent","Priority: 7");
				} 				
     		}
		public void onNothingSelected(AdapterView<?> parent) { }
		});

		if (tv_name != null) tv_name.setText(dirFile.getName());
		if (dirFile instanceof TorrentFile) {
			if (priority != null) {
				state = dirFile.getState();
				// Fixed positions 0 to 3 assume the array order Ignore, Normal, High, Very High;
				// for file rows this replaces the label-based selection above.
				switch (state) {
					case 0: priority.setSelection(0); break;
					case 1: priority.setSelection(1); break;
					case 4: priority.setSelection(2); break;
					case 7: priority.setSelection(3); break;
					default: priority.setSelection(1); break;
				 }
				// A recycled directory row had it hidden
				priority.setVisibility(View.VISIBLE);
			}
			
			// Normal weight and size 14 undo the directory styling a recycled row may carry.
			tv_name.setTypeface(null, Typeface.NORMAL);
			tv_name.setTextSize(14);
		} else if (dirFile instanceof TorrentDir) {
			// Directories take no priority, so their spinner stays hidden even though a listener
			// is attached.
			if (priority != null) priority.setVisibility(View.GONE);
			tv_name.setTypeface(null, Typeface.BOLD);	
			tv_name.setTextSize(20);
		}

		return v;
	}
}
