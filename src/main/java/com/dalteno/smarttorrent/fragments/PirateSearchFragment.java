package com.dalteno.smarttorrent.fragments;

import android.app.ProgressDialog;
import android.app.Service;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalteno.piratesearch.TorrentSearchProvider;
import com.dalteno.piratesearch.TorrentSite;
import com.dalteno.piratesearch.TorrentSitesProvider;
import com.dalteno.smarttorrent.DownloadService;
import com.dalteno.smarttorrent.R;
import com.dalteno.smarttorrent.SmartTorrentApp;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;
import com.dalteno.web.TorrentDownloader;

/**
 * List fragment that searches torrent sites through the search providers, lists the results and
 * downloads the torrent for a clicked row. The result path is handed to the containing activity.
 */
public class PirateSearchFragment extends ListFragment {

	public enum MenuType {
		About,
		Help,
		FileManager,
		WebHistory,
		Exit
	}

	private TextView emptyText;
	private EditText queryText;
	private Button btnSearch;
	private ProgressDialog progressDialog;
	
	/** Torrent search related class  & variables **/
	private TorrentSitesProvider mTorrentSites;
	private TorrentSearchProvider mTorrentSearch;

	private SimpleCursorAdapter adapter;
	private TorrentSearchTask torrentSearchTask;
	private TorrentDownloadTask torrentDownloadTask;

	private Spinner SpinnerSource;
	private ArrayAdapter<CharSequence> AdapterSource;

	private Handler handler;
	
	boolean keyboardHidden = true;

	// The listener we are to notify when a torrent was downloaded
	PirateSearchListener listener;

	public interface PirateSearchListener {
		/**
		 * Notifies this listener that a torrent file has been downloaded
		 * @param filePath The path for the .torrent file
		 */
		public abstract void torrentDownloaded(String filePath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("SmartTorrent","Creating pirate search fragment");

		// Initialize providers
		mTorrentSites = new TorrentSitesProvider(this.getActivity());
		mTorrentSearch = new TorrentSearchProvider(this.getActivity());

		// Make sure the containing activity is a PirateSearchListener
		try {
			// If the activity does not implement the interface, the cast throws and is only
			// logged, so listener stays null.
			listener = (PirateSearchListener)this.getActivity();
		}
		catch (Exception ex) {
			Log.e("SmartTorrent", this.getActivity().getClass().getName() + " must implement PiareSearchListener");
		}
		if (SmartTorrentApp.ExitState)
			SmartTorrentApp.FinalCloseApplication(this.getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle)
	{
		View v = inflater.inflate(R.layout.fragment_search,container,false);
		ListView lv = (ListView)v.findViewById(android.R.id.list);
		View header =inflater.inflate(R.layout.pirate_search_header, null);
		// The header takes list position 0, so row positions are shifted by one; the click handler
		// reads the URL from the row view, not from the position.
		lv.addHeaderView(header);
		// Results saved in onPause are shown again when the view is recreated.
		if(SmartTorrentApp.lastCursor!=null)
			adapter = new SimpleCursorAdapter(getActivity(), R.layout.pirate_search_row, SmartTorrentApp.lastCursor, from, to);
		else
			adapter = new SimpleCursorAdapter(getActivity(), R.layout.pirate_search_row, null, null, null);
		setListAdapter(adapter);
		// Get reference to the Empty text view
		emptyText = (TextView) v.findViewById(R.id.empty);
		queryText = (EditText) v.findViewById(R.id.query);
		btnSearch = (Button) v.findViewById(R.id.querygo);
		
		SpinnerSource = (Spinner)v.findViewById(R.id.srcSpinner);
		AdapterSource = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item);
		AdapterSource.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		SpinnerSource.setAdapter(AdapterSource);

		// When pressing the same button again, the search can be cancelled 

		StringBuilder s = new StringBuilder();
		// Get list of supported sites and add it to simple Adapter
		// so that it can be later added as an item to the spinner
		Cursor sites = getSupportedSites();
		// With no sites cursor, the search button gets no click handler.
		if (sites != null) {
			if (sites.moveToFirst()) {
				do {
					// Column 1 is the site label; it is also used as the SITE filter and by
					// TorrentSite.fromCode, so these must agree.
					s.append(sites.getString(1));
					s.append("\n");
					AdapterSource.add(sites.getString(1));
				}
				while (sites.moveToNext());
			} 
			sites.close();

			btnSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
					// Searching started with a click, so remove focus from the query text
					queryText.clearFocus();
					// Start or stop the search
					if (torrentSearchTask != null && torrentSearchTask.getStatus().equals(AsyncTask.Status.RUNNING) && !torrentSearchTask.isCancelled()) {
						stopSearch();
					} 
					else 
					{
						if (!queryText.getText().toString().equals("")) {
							startSearch();
						}
						
						// toggleSoftInput flips the keyboard, so it is called only while
						// keyboardHidden says the keyboard is shown.
						if(!keyboardHidden)
						{
							InputMethodManager imm =
								(InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
							keyboardHidden=true;
						}
					}
				}

			});
		}
		// Restores the query and engine that onPause stored.
		if(!SmartTorrentApp.lastSearch.equals(""))
		queryText.setText(SmartTorrentApp.lastSearch);
		if(SmartTorrentApp.lastSelectedEngineIndex!=-1)
		SpinnerSource.setSelection(SmartTorrentApp.lastSelectedEngineIndex);
		
		queryText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					keyboardHidden=false;
				}
			}
		});
		
		
		queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				InputMethodManager imm =
					(InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				keyboardHidden = true;
				// The editor action is always consumed; an empty query only hides the keyboard.
				if (!queryText.getText().toString().equals("")) {
					startSearch();
				}
				queryText.clearFocus();
				return true;
			}
		});
		
		
		
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
        // The dialog and handler are recreated on every resume, so download tasks post to the
        // current ones.
        progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Downloading...");
        handler = new Handler();
	}
	@Override
	public void onPause()
	{
		// Static app state keeps the results, query and engine across view recreation;
		// onCreateView reads them back. Shown results keep the engine they came from, which the
		// click handler needs.
		SmartTorrentApp.lastCursor = adapter.getCursor();	
		SmartTorrentApp.lastSearch = queryText.getText().toString();
		if(SmartTorrentApp.lastCursor == null)
			SmartTorrentApp.lastSelectedEngineIndex = SpinnerSource.getSelectedItemPosition();
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		icicle.putString("search", queryText.getText().toString());
		icicle.putInt("engine", SpinnerSource.getSelectedItemPosition());
		super.onSaveInstanceState(icicle);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// Find out the torrent file url from the textview at the row
		// that was clicked; only one download task runs at a time
		TextView tv_loadUrl = (TextView) v.findViewById(R.id.piratesearch_torrenturl);

		// Start a new download task to download the torrent file
		try {
			// Only one download runs at a time; clicks while one is running are ignored.
			if (torrentDownloadTask == null || torrentDownloadTask.isCancelled() || !torrentDownloadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				// Uses the engine recorded when the search started, not the current spinner
				// choice, so the results match their site. Before any search the index is -1,
				// getItem throws, and the click is swallowed below.
				String siteLabel=AdapterSource.getItem(SmartTorrentApp.lastSelectedEngineIndex).toString();
				TorrentSite site = TorrentSite.fromCode(siteLabel);
				// For magnet links, no torrent file is downloaded
				if (site.searchesMagnetLinks()) {
					torrentDownloadTask = new MagnetDownloadTask();
				} else {
					torrentDownloadTask = new TorrentDownloadTask();
				}
				torrentDownloadTask.execute(tv_loadUrl.getText().toString());
			}
		} catch (Exception ignore) {
			// Torrent not loaded
		}
	}	

	
	private Cursor getSupportedSites() {
		String uriString = "content://org.transdroid.search.torrentsitesprovider" + "/sites";
		Uri uri = Uri.parse(uriString);
		// Call to the Torrentsitesprovider
		return mTorrentSites.query(uri, null, null, null, null);
	}

	private void startSearch() 
	{
		// Records the engine that these results will come from; the click handler depends on it.
		SmartTorrentApp.lastSelectedEngineIndex=SpinnerSource.getSelectedItemPosition();
		torrentSearchTask = new TorrentSearchTask();
		torrentSearchTask.execute(queryText.getText().toString());
	}

	private void stopSearch() {
		// After cancel, onCancelled runs instead of onPostExecute and resets the button.
		torrentSearchTask.cancel(true);
	}

	// Result columns and the row views they are shown in
	private final String[] from = { "_ID", "NAME", "TORRENTURL", "DETAILSURL", "SIZE", "ADDED", "SEEDERS", "LEECHERS" };
	private final int[] to = { R.id.piratesearch_id, R.id.piratesearch_name, R.id.piratesearch_torrenturl, R.id.piratesearch_detailsurl, R.id.piratesearch_size, R.id.piratesearch_added, R.id.piratesearch_seeders, R.id.piratesearch_leechers };



	private class TorrentSearchTask extends AsyncTask<String, Void, Cursor> {

		@Override
		protected void onPreExecute() 
		{
			// Update the search button so it can act as a cancel button for this search
			btnSearch.setText("Cancel");

			// Clear the previous list and set the proper text to the EmptyText view
			emptyText.setVisibility(View.VISIBLE);
			emptyText.setText("Searching for " + queryText.getText().toString());
			// Removing the adapter clears the old results while the "Searching" text is visible.
			setListAdapter(null);
		}

		@Override
		protected Cursor doInBackground(String... params)
		{
			Log.i("SmartTorrent", "Searching for torrents...");
			String uriString = "content://org.transdroid.search.torrentsearchprovider" + "/search/" + Uri.encode(params[0]);
			Uri uri = Uri.parse(uriString);
			// Filters by the label of the site currently selected in the spinner.
			return mTorrentSearch.query(uri, null, "SITE = ?",new String[] { SpinnerSource.getSelectedItem().toString() }, null);
		}

		@Override
		protected void onCancelled() 
		{
			// Update the search button so it is no longer in cancel mode
			btnSearch.setText("Search");
			// Clear the the EmptyText view
			try
			{
				emptyText.setText(getString(R.string.app_name));
			}
			catch(Exception ex)
			{
				emptyText.setText("SmartTorrent");
			}
		}

		@Override
		protected void onPostExecute(Cursor cur)
		{
			// Search has been completed so update search button
			btnSearch.setText("Search");
			// Clear the the EmptyText view
			try
			{
				emptyText.setText(getString(R.string.app_name));
			}
			catch(Exception ex)
			{
				emptyText.setText("SmartTorrent");
			}
			if (cur == null)
				emptyText.setText("Cursor is null");
			// This text stays visible only when the result list is empty; otherwise it is hidden
			// below.
			emptyText.setText("No results found for " + queryText.getText().toString());

			// Set the cursor as the list adapter, closing the previous search's
			try 
			{
				if(adapter.getCursor() != null)
					adapter.getCursor().close();
				adapter = new SimpleCursorAdapter(getActivity(), R.layout.pirate_search_row, cur, from, to);
				setListAdapter(adapter);
				// If list is not empty make sure empty view is invisible
				if (!getListAdapter().isEmpty()) {
					emptyText.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				// On failure the list stays cleared and only the exception class is logged.
				Log.i("SmartTorrent", ex.getClass().getName());
			}
		}
	}

	// The task to download a torrent file in the background from the given url
	private class TorrentDownloadTask extends AsyncTask<String, Void, Object> {
		
		@Override
		public void onPreExecute() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.show();					
				}
			});
		}
		
		// Download the torrent and return the resulting path on the filesystem
		@Override
		public Object doInBackground(String... params) 
		{
			// The result is a String path on success or an Exception; any other value is reported
			// as an unknown error.
			Object download_result = TorrentDownloader.DownloadTorrentFile(getActivity(),params[0]);		
			if (download_result instanceof String){
				// doInBackground runs off the UI thread, so the toast is posted through the
				// handler.
				final String text=getString(R.string.torrent_file_downloaded) + " : " + download_result;

				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();					
					}
				});				
			}
			return download_result;			
		}

		// Notify through the listener
		@Override
		public void onPostExecute(Object result) {
			if (result instanceof Exception) {
				final Exception ex=(Exception)result;
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						String s;
						if (ex.getMessage() != null) {
							s = ex.getMessage();
						} else {
							s =ex.getClass().getName();
						}
						try
						{
							Toast.makeText(getActivity(), String.format(getString(R.string.torrent_download_error), s), Toast.LENGTH_LONG).show();
						}
						catch(IllegalStateException ise)
						{
							// The activity may no longer be available
							
						}						
					}
				});				
				
			} else if (result instanceof String) {
				final String r=(String)result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// Throws if the activity does not implement PirateSearchListener, since
						// listener is then null.
						listener.torrentDownloaded(r);
					}
				});
				
				
			} else {
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getActivity(), String.format(getString(R.string.torrent_download_error), "Unknown error"), Toast.LENGTH_LONG).show();						
					}
				});				
			}
		}

	};

	/**
	 * Keeps the progress dialog and result handling of TorrentDownloadTask. The conversion result
	 * goes through the same String/Exception branches, but no "downloaded" toast is shown.
	 */
	private class MagnetDownloadTask extends TorrentDownloadTask {

		// Load the torrent file from the magnet link in stead of downloading it

		@Override
		public Object doInBackground(String... params) {

			// The converted torrent is written to the configured torrent save path.
			return DownloadService.LibTorrents.ConvertMagnetToTorrent(params[0], DownloadPreferencesScreen.GetTorrentSavePath(getActivity()));
		}
	}
}
