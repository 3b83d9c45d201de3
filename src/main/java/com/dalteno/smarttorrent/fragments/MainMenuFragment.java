package com.dalteno.smarttorrent.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteno.smarttorrent.MainActivity;
import com.dalteno.smarttorrent.R;

/**
 * Main menu whose buttons are held in static fields. The host activity must implement
 * OnMainMenuItemSelectedListener.
 */
public class MainMenuFragment extends Fragment {
	public static TextView downloadTorrent;
	public static TextView searchTorrent;
	public static TextView addTorrent;
	public static TextView settings;
	public static TextView noads;
	
	OnMainMenuItemSelectedListener listener;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Verify host
		try {
			// Fails fast in onCreate when the host does not implement the listener, instead of
			// failing on the first click.
			listener = (OnMainMenuItemSelectedListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().getClass().getName() + " must implement MainMenuFragment.OnMainMenuItemSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
		View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
		downloadTorrent = (TextView) view.findViewById(R.id.button_download);
		downloadTorrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only download and search keep a highlight; the other buttons just clear both.
				downloadTorrent.setBackgroundResource(R.color.selected_blue);
				searchTorrent.setBackgroundResource(R.color.black);

				onClickMainButtonDownload(v);
			}
		});
		searchTorrent = (TextView) view.findViewById(R.id.button_search);
		searchTorrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadTorrent.setBackgroundResource(R.color.black);
				searchTorrent.setBackgroundResource(R.color.selected_blue);

				onClickMainButtonPirateSearch(v);
			}
		});
		addTorrent = (TextView) view.findViewById(R.id.button_add_torrent);
		addTorrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadTorrent.setBackgroundResource(R.color.black);
				searchTorrent.setBackgroundResource(R.color.black);

				onClickButtonAddTorrent(v);
			}
		});

		settings = (TextView) view.findViewById(R.id.button_settings);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadTorrent.setBackgroundResource(R.color.black);
				searchTorrent.setBackgroundResource(R.color.black);
				onClickMainButtonSettings(v);
			}
		});
		
		noads = (TextView) view.findViewById(R.id.button_removeads);
		noads.setText("Remove Ads: $1.99USD");
		noads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).removeAds();
			}
		});

		
		// With ads removed, the button is detached from the layout, but the static noads field
		// still refers to it.
		if(MainActivity.adsRemoved())
			((ViewGroup) view).removeView(noads);	
		
		return view;
	}

	public interface OnMainMenuItemSelectedListener {
		public void downloadSelected();

		public void searchSelected();

		public void addTorrentSelected();

		public void settingsSelected();
	}

	public void onClickMainButtonDownload(View v) {
		listener.downloadSelected();
	}

	public void onClickMainButtonPirateSearch(View v) {
		listener.searchSelected();
	}

	public void onClickMainButtonSettings(View v) {
		listener.settingsSelected();
	}

	public void onClickButtonAddTorrent(View v) {
		listener.addTorrentSelected();
	}

	/**
	 * Resets all four menu buttons to black and then highlights the view with the given id. The
	 * remove-ads button is not reset.
	 */
	public void selectButton(int buttonId) {
		View v = getView().findViewById(buttonId);
		if (v != null && v instanceof TextView) {

			downloadTorrent.setBackgroundResource(R.color.black);
			searchTorrent.setBackgroundResource(R.color.black);
			addTorrent.setBackgroundResource(R.color.black);
			settings.setBackgroundResource(R.color.black);

		}
		v.setBackgroundResource(R.color.selected_blue);
	}
}
