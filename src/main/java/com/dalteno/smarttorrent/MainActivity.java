/*
 * Main screen of a torrent client: it binds the in-app billing service and, only once that
 * connection arrives, builds either the ad-supported or the ad-free layout and creates the menu,
 * torrent list, controller, search and file-list fragments. In the two-pane layout (where a view
 * with id top exists), showFragment swaps fragments between the top and bottom containers and
 * tracks the active and previous pane for Back, while the one-pane layout opens separate
 * activities instead. Torrents arriving as VIEW intents (file, http(s) or magnet URIs) are handled
 * in onResume after a global-layout listener sets contentViewLoaded. Most fragment callbacks read
 * or write selectedTorrentName, and endOnCreate must have run before handler, manager or the
 * fragment fields are used.
 */
package com.dalteno.smarttorrent;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalteno.smarttorrent.fragments.ControllerFragment;
import com.dalteno.smarttorrent.fragments.MainMenuFragment;
import com.dalteno.smarttorrent.fragments.PirateSearchFragment;
import com.dalteno.smarttorrent.fragments.TorrentFileListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives callbacks from the menu, torrent list, controller, file list and search fragments, and
 * hands the shared interstitial ad to callers through AdvertisementActivity.
 */
public class MainActivity extends WakeLockActivity 
	implements 
	MainMenuFragment.OnMainMenuItemSelectedListener,
	TorrentsListFragment.TorrentsListListener,
	ControllerFragment.ControllerFragmentListener,
	TorrentFileListFragment.FilePriorityApplyListener, 
	PirateSearchFragment.PirateSearchListener,
	AdvertisementActivity
{
	/**
	 * When true, every ad request registers the emulator and this device as test devices,
	 * identified by the upper-cased md5 hex of ANDROID_ID.
	 */
	public static boolean TEST_MODE = false;

	public static final boolean isPro = false;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// Stored in a static field because adsRemoved is static and cannot call getPackageName
		// itself.
		packageName = getPackageName();

		// A launch after Exit starts afresh: the service applies the settings and restores the torrents
		if(SmartTorrentApp.ExitState) {
			SmartTorrentApp.ExitState = false;
			startService(new Intent(this, DownloadService.class));
		}

		// No content view is set in onCreate; the layout, the fragments and the handler are all
		// created in endOnCreate, which runs only from onServiceConnected below.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared on disconnect so that removeAds and onDestroy can skip the service once
				// it is gone.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, 
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				endOnCreate();
			}
		};

		Intent serviceIntent = 
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the bind intent explicit, so it is sent only to the store
		// app's billing service.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * doLiteVersion must run first because it sets the content view, and the details_fragment
	 * lookup below searches that layout. manager is assigned only after doLiteVersion returns,
	 * which is why doProVersion sees it as null during startup.
	 */
	public void endOnCreate()
	{
		doLiteVersion();

		handler = new Handler();
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage("Downloading...");

		manager = getSupportFragmentManager();
		torrentsListFragment = new TorrentsListFragment();
		controllerFragment = new ControllerFragment();
		pirateSearchFragment = new PirateSearchFragment();
		torrentFileListFragment = new TorrentFileListFragment();
		// Counts showFragment calls from a fresh start; onBackPressed finishes the activity while
		// this is at most one.
		transactionNo = 0;

		// firstTime clears its flag as it reads it, so the network-choice dialog appears on the
		// first launch only.
		if(firstTime())
			askForNetworkType();

		Fragment detailsFragment = manager.findFragmentById(R.id.details_fragment);
		if(detailsFragment != null) {
			// A layout that declares a static details fragment starts with it hidden and its
			// bottom container collapsed.
			hideFragment(detailsFragment);
			View bottomView = findViewById(R.id.bottom);
			if(bottomView != null)
				bottomView.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Loads the first interstitial, fetches the price of the remove_ads item for the menu label,
	 * then picks the layout: the ad-free one when adsRemoved reports a purchase, otherwise the
	 * lite layout with a banner.
	 */
	public void doLiteVersion()
	{
		intAd = new InterstitialAd(this);
		intAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Each time an interstitial is closed a new one is requested, so getInterstitial normally
		// returns an ad that is already loading or loaded.
		intAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() 
			{
				AdRequest adRequest;

				if(TEST_MODE)
				{
					final String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID); 

					adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(md5(android_id).toUpperCase()).build();

					intAd.loadAd(adRequest);
				}
				else
				{
					adRequest = new AdRequest.Builder().build();
					intAd.loadAd(adRequest);
				}
			}
		});

		AdRequest adRequest;

		if(TEST_MODE)
		{
			final String android_id = Secure.getString(getContentResolver(), Secure.ANDROID_ID); 

			adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(md5(android_id).toUpperCase()).build();

			intAd.loadAd(adRequest);
		}
		else
		{
			adRequest = new AdRequest.Builder().build();
			intAd.loadAd(adRequest);
		}

		// A single item id is queried; the service answers with a bundle whose DETAILS_LIST holds
		// one JSON string per item.
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add("remove_ads");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try
		{
			Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
			if (skuDetails != null)
			{
				int responseCode =  skuDetails.getInt("RESPONSE_CODE");

				// 0 is the success response code; any other code leaves mNoAdsPrice null and the
				// menu label unchanged.
				if (responseCode == 0)
				{
					ArrayList<String> responseList
					= skuDetails.getStringArrayList("DETAILS_LIST");

					for (String thisResponse : responseList)
					{
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						// With one queried item the loop runs at most once, and the price text is
						// written straight into the menu fragment's static noads view.
						mNoAdsPrice = price;
						MainMenuFragment.noads.setText("Remove Ads: " + mNoAdsPrice);
					}
				}

			}
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(adsRemoved())
		{
			doProVersion();
		}
		else
		{
			setContentView(R.layout.main_activity_lite);

			// The listener below fires after the first layout pass. It sets contentViewLoaded,
			// which the thread started in onResume waits for, then loads the banner and removes
			// itself so this happens only once.
			final View yourLayout = findViewById(R.id.main_activity_layout);
			ViewTreeObserver vto = yourLayout.getViewTreeObserver();
			final MainActivity activity = this;
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() 
				{
					contentViewLoaded = true;

					activity.runOnUiThread(
							new Runnable() {
								public void run() {
									final AdView mAdView = (AdView) activity.findViewById(R.id.adView);
									AdRequest adRequest;

									if(TEST_MODE)
									{
										final String android_id = Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID); 

										adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice(md5(android_id).toUpperCase()).build();

										mAdView.loadAd(adRequest);
									}
									else
									{
										adRequest = new AdRequest.Builder().build();
										mAdView.loadAd(adRequest);
									}

								}});

					ViewTreeObserver obs = yourLayout.getViewTreeObserver();

					obs.removeOnGlobalLayoutListener(this);
				}
			});
		}
	}
	
	/**
	 * Returns the lowercase hex digest of the string's bytes in the platform default charset, or
	 * an empty string if MD5 is unavailable.
	 */
	public static String md5(String s) {
		final String MD5 = "MD5";
		String hash = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// The 0xFF mask stops sign extension, so byte -1 becomes "ff" instead of
				// "ffffffff". Single-digit values get a leading zero, so 0x0A becomes "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			hash = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return hash;
	}

	/**
	 * Switches to the ad-free layout. It runs from doLiteVersion at startup when a purchase is
	 * found, and from onActivityResult after a successful purchase.
	 */
	public void doProVersion()
	{
		// The lite layout's menu fragment goes first, or the pro layout's one has a duplicate id
		Fragment mainMenu = getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment);
		if(mainMenu != null) {
			getSupportFragmentManager().beginTransaction().remove(mainMenu).commit();
			// Running the removal now guarantees the old menu fragment is gone before
			// setContentView inflates the new one.
			getSupportFragmentManager().executePendingTransactions();
		}
		setContentView(R.layout.main_activity);

		final View yourLayout = findViewById(R.id.main_activity_layout);
		ViewTreeObserver vto = yourLayout.getViewTreeObserver();
		// Same one-shot listener as in the lite layout, minus the banner, so onResume's wait also
		// ends in the ad-free layout.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() 
			{
				contentViewLoaded = true;

				ViewTreeObserver obs = yourLayout.getViewTreeObserver();

				obs.removeOnGlobalLayoutListener(this);
			}
		});

		// Mid-session (two-pane), the panes' fragments make their views again in the new layout
		if(manager != null && findViewById(R.id.top) != null) {
			// Detaching and reattaching each added fragment makes it build its view again inside
			// the new containers. showFragment then restores the pane that was active.
			FragmentTransaction t = manager.beginTransaction();
			for(Fragment f : new Fragment[] { torrentsListFragment, controllerFragment, pirateSearchFragment, torrentFileListFragment })
				if(f.isAdded())
					t.detach(f).attach(f);
			t.commit();
			showFragment(activeFragmentId);
		}
	}

	/**
	 * Launches the purchase flow for remove_ads. The result comes back to onActivityResult with
	 * request code 1001. Nothing happens while the service is unbound, and failures are only
	 * printed.
	 */
	public void removeAds()
	{
		try
		{
			if(mService != null)
			{
				Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "remove_ads",
						"inapp", "DEVELOPER_PAYLOAD");

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
						Integer.valueOf(0));
			}
		}

		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		catch (IntentSender.SendIntentException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the owned-items query succeeds and lists at least one in-app purchase; the
	 * loop treats any entry as the purchase. Any exception, including an unbound service, yields
	 * false.
	 */
	public static boolean adsRemoved()
	{
		boolean purchased = false;
		try
		{
			// get all the purchases made by the user
			Bundle ownedItems = mService.getPurchases(3,packageName,"inapp",null);
			// check the response code
			int response = ownedItems.getInt("RESPONSE_CODE");
			// if purchase list is present
			if (response == 0){
				// get the purchase list
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				ArrayList<String> signatureList =
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				String continuationToken =
						ownedItems.getString("INAPP_CONTINUATION_TOKEN");

				for (int i = 0; i < purchaseDataList.size(); ++i) 
				{
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);

					purchased = true;
				}

			}

		}

		catch(Exception rex)
		{
			rex.printStackTrace();
			purchased = false;
		}

		return purchased;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("SmartTorrent", "Main activity resumed");

		// Came back during the exit sequence
		if(SmartTorrentApp.ExitState) {
			finish();
			return;
		}

		// Wait in a background thread until the content view has been laid out, then do the
		// work on the UI thread
		final MainActivity activity = this;
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				while(!contentViewLoaded) {}
				runOnUiThread(new Runnable() { public void run() {

				// In the two-pane layout every resume shows the list-plus-details pane.
				if(activity.findViewById(R.id.top) != null)
					showFragment(DETAILS_FRAGMENT);

				// Get the intent that started the activity
				Intent intent = getIntent();

				try 
				{
					// An intent without an action throws here and ends up in the catch below,
					// which only dismisses the spinner if one was ever created.
					if (intent.getAction().equals(Intent.ACTION_VIEW))
					{
						// Get the uri with the filepath of the torrent file
						Uri uri = intent.getData();
						if(uri != null)
						{
							String data = uri.toString();
							// prevData remembers the last URI handled, so the same intent seen
							// again on a later resume is ignored. Clearing the intent data below
							// has the same purpose.
							if (!data.equals(prevData))
							{
								prevData = data;

								if (data.startsWith("file://") || data.startsWith("http://") || data.startsWith("https://") || data.startsWith("magnet:?"))
								{
									runOnUiThread(new Runnable() 
									{
										public void run() 
										{
											// The spinner is shown only for the three handled
											// schemes, and each branch below dismisses it before
											// continuing.
											downloadingDialog = ProgressDialog.show(activity, "", "Downloading...", true);
										}
									});
								}


								Log.i("SmartTorrent", "Mime Type: " + intent.getType());

								Log.i("SmartTorrent", data);
								// The local path of the file:// URI, decoded
								if (data.startsWith("file://"))
								{
									String PATH = DownloadPreferencesScreen.GetTorrentSavePath(getApplicationContext());
									data = uri.getPath();

									selectedTorrentName = data;
									
									runOnUiThread(new Runnable() 
									{
										public void run() {
											downloadingDialog.dismiss();
										}
									});
									
									// downloadSelected shows the details pane first, then the list
									// is updated and the file-selection pane is opened for the
									// torrent's content name; failures in that second step are
									// swallowed.
									downloadSelected();

									// Change the selected torrent
									try
									{
										TorrentsListFragment.updateTorrentList(data, MainActivity.this);
										selectFiles(DownloadService.LibTorrents.GetTorrentName(data));
									}
									catch(Exception e) {}
								}
								else if (data.startsWith("http://") || data.startsWith("https://"))
								{
									// Torrent Download Task
									SmartTorrentApp.TorrentDownloadTask downloader = new SmartTorrentApp.TorrentDownloadTask(MainActivity.this, handler, dialog, MainActivity.this);
									
									runOnUiThread(new Runnable() 
									{
										public void run() {
											downloadingDialog.dismiss();
										}
									});

									downloader.execute(data);

								}
								else if (data.startsWith("magnet:?"))
								{
									String savePath = DownloadPreferencesScreen.GetTorrentSavePath(getApplicationContext());
									String torrentPath = DownloadService.LibTorrents.ConvertMagnetToTorrent(data, savePath);
									Log.e("MagnetPath", torrentPath);

									selectedTorrentName = torrentPath;
									
									runOnUiThread(new Runnable() 
									{
										public void run() {
											downloadingDialog.dismiss();
										}
									});
									
									downloadSelected();

									TorrentsListFragment.updateTorrentList(torrentPath, MainActivity.this);
									selectFiles(DownloadService.LibTorrents.GetTorrentName(torrentPath));
								}

								// Clear the intent so that this isn't done twice
								intent.setData(null);
							}
						}
					}
				}
				catch(Exception e) 
				{
					runOnUiThread(new Runnable() 
					{
						public void run() {
							if(downloadingDialog != null)
								downloadingDialog.dismiss();
						}
					});
				}
				}});
			}
		}).start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * "undefined" is the placeholder this class uses for "no torrent", so it is never saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle)
	{
		icicle.putInt("active_fragment_id", activeFragmentId);
		if((selectedTorrentName != null) && !selectedTorrentName.equals("undefined"))
			icicle.putString("selected_torrent", selectedTorrentName);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mService != null)
			unbindService(mServiceConn);	
	}

	@Override
	public void onRestoreInstanceState(Bundle icicle)
	{
		// With nothing saved, the details pane is the default.
		activeFragmentId = icicle.getInt("active_fragment_id", DETAILS_FRAGMENT);	
		selectedTorrentName = icicle.getString("selected_torrent");
	}

	/**
	 * Returns true exactly once per install: the first call stores false with a synchronous commit
	 * before returning.
	 */
	@SuppressLint("WorldWriteableFiles")
	private boolean firstTime() {
		SharedPreferences prefs = getSharedPreferences("FirstTime", Context.MODE_WORLD_WRITEABLE);
		boolean firstTime = prefs.getBoolean("first_time", true);

		if(firstTime)
			prefs.edit().putBoolean("first_time", false).commit();

		return firstTime;
	}

	private void askForNetworkType() {
		// The chosen value is stored through DownloadPreferencesScreen: "2" allows mobile data,
		// and "1" is the WiFi-only mode that torrentDownloaded and the file-manager result check.
		// The dialog cannot be cancelled, so one choice is always stored.
		AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle("Choose network")
		.setMessage("Very often, large files are transfered through torrents. Do you want to enable downloading torrents from mobile network?")
		.setPositiveButton("WiFi + Mobile Internet", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Torrent downloads on mobile
				DownloadPreferencesScreen.SetTorrentNetworkState(MainActivity.this, "2");
			}
		})
		.setNegativeButton("WiFi Only", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadPreferencesScreen.SetTorrentNetworkState(MainActivity.this, "1");
			}
		}).create();

		dlg.setOwnerActivity(this);
		dlg.setCancelable(false);
		dlg.show();
	}

	/**
	 * Requires the two-pane layout, because the bottom container and the buttons row are
	 * dereferenced unconditionally; every caller first checks for R.id.top. Each case records the
	 * new active pane, sets the containers' visibility, hides the pane it replaces and records it
	 * in previousFragmentId for Back, then adds its fragment under a tag on first use or shows it
	 * afterwards.
	 */
	private void showFragment(int fragment) {
		FragmentTransaction transaction = manager.beginTransaction();
		FrameLayout bottom = (FrameLayout)findViewById(R.id.bottom);
		LinearLayout buttons = (LinearLayout)findViewById(R.id.layout_files_and_details);

		switch(fragment) {
		case TORRENTS_LIST_FRAGMENT:
			activeFragmentId = TORRENTS_LIST_FRAGMENT;

			if(bottom.getVisibility() != View.GONE)
				bottom.setVisibility(View.GONE);

			if(buttons.getVisibility() != View.VISIBLE)
				buttons.setVisibility(View.VISIBLE);

			try 
			{
				Fragment searchFrag = manager.findFragmentByTag(SEARCH_TAG);
				if(searchFrag != null) 
				{
					// previousFragmentId becomes SEARCH whenever the search fragment exists, even
					// if it was already hidden. Example: open search, then details, then press
					// Back, and search is shown again.
					previousFragmentId = SEARCH_FRAGMENT;
					transaction.hide(searchFrag);
				}
			}
			catch(Exception e) { }

			if(manager.findFragmentByTag(TORRENTS_LIST_TAG) == null)
				transaction.add(R.id.top, torrentsListFragment, TORRENTS_LIST_TAG);
			else
				transaction.show(torrentsListFragment);

			//Set the download button as active
			try
			{
				MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
				mainMenu.selectButton(R.id.button_download);
			} catch(Exception e) {
				Log.e("SmartTorrent", Log.getStackTraceString(e));
			}

			break;
		case DETAILS_FRAGMENT:
			activeFragmentId = DETAILS_FRAGMENT;

			if(bottom.getVisibility() != View.VISIBLE)
				bottom.setVisibility(View.VISIBLE);

			if(buttons.getVisibility() != View.VISIBLE)
				buttons.setVisibility(View.VISIBLE);

			try 
			{
				Fragment searchFrag = manager.findFragmentByTag(SEARCH_TAG);
				if(searchFrag != null) 
				{
					previousFragmentId = SEARCH_FRAGMENT;
					transaction.hide(searchFrag);
				}

				Fragment torrentFileListFrag = manager.findFragmentByTag(TORRENT_FILE_LIST_TAG);
				if(torrentFileListFrag != null)
					transaction.hide(torrentFileListFrag);
			}
			catch(Exception e) { }

			if(manager.findFragmentByTag(TORRENTS_LIST_TAG) == null)
				transaction.add(R.id.top, torrentsListFragment, TORRENTS_LIST_TAG);
			else
				transaction.show(torrentsListFragment);

			if(manager.findFragmentByTag(DETAILS_TAG) == null)
				transaction.add(R.id.bottom, controllerFragment, DETAILS_TAG);
			else
				transaction.show(controllerFragment);

			//Set the download button as active
			try
			{
				MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
				mainMenu.selectButton(R.id.button_download);
			} catch(Exception e) {
				Log.e("SmartTorrent", Log.getStackTraceString(e));
			}

			break;
		case SEARCH_FRAGMENT:
			activeFragmentId = SEARCH_FRAGMENT;
			// Search takes the whole top area, so the bottom container and the details/files
			// buttons row are hidden.
			bottom.setVisibility(View.GONE);

			try 
			{
				Fragment torrentsListFrag = manager.findFragmentByTag(TORRENTS_LIST_TAG);
				if(torrentsListFrag != null)
				{
					// Hiding the list records it as the previous pane, so Back from search returns
					// to the list.
					previousFragmentId = TORRENTS_LIST_FRAGMENT;
					transaction.hide(torrentsListFrag);
				}
			}
			catch(Exception e) { }

			if(buttons.getVisibility() != View.GONE)
				buttons.setVisibility(View.GONE);

			if(manager.findFragmentByTag(SEARCH_TAG) == null)
				transaction.add(R.id.top, pirateSearchFragment, SEARCH_TAG);
			else
				transaction.show(pirateSearchFragment);

			//Set the search button as active
			try
			{
				MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
				mainMenu.selectButton(R.id.button_search);
			} catch(Exception e) {
				Log.e("SmartTorrent", Log.getStackTraceString(e));
			} 

			break;
		// Same as the details case, but the controller fragment is hidden and the file list takes
		// the bottom container.
		case SELECT_FILES_FRAGMENT:
			activeFragmentId = SELECT_FILES_FRAGMENT;

			if(bottom.getVisibility() != View.VISIBLE)
				bottom.setVisibility(View.VISIBLE);

			if(buttons.getVisibility() != View.VISIBLE)
				buttons.setVisibility(View.VISIBLE);

			try 
			{
				Fragment searchFrag = manager.findFragmentByTag(SEARCH_TAG);
				if(searchFrag != null) 
				{
					previousFragmentId = SEARCH_FRAGMENT;
					transaction.hide(searchFrag);
				}

				Fragment detailsFragment = manager.findFragmentByTag(DETAILS_TAG);
				if(detailsFragment != null)
					transaction.hide(detailsFragment);
			}
			catch(Exception e) { }

			if(manager.findFragmentByTag(TORRENTS_LIST_TAG) == null)
				transaction.add(R.id.top, torrentsListFragment, TORRENTS_LIST_TAG);
			else
				transaction.show(torrentsListFragment);

			if(manager.findFragmentByTag(TORRENT_FILE_LIST_TAG) == null)
				transaction.add(R.id.bottom, torrentFileListFragment, TORRENT_FILE_LIST_TAG);
			else
				transaction.show(torrentFileListFragment);

			//Set the download button as active
			try
			{
				MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
				mainMenu.selectButton(R.id.button_download);
			} catch(Exception e) {
				Log.e("SmartTorrent", Log.getStackTraceString(e));
			}

			break;
		}

		transactionNo++;

		transaction.commit();
		// Run it now, so that the next call finds the fragments that this one added
		manager.executePendingTransactions();
	}  

	/**
	 * In the one-pane layout Back always finishes. In two-pane it shows previousFragmentId, and
	 * showFragment increments transactionNo again after the decrement here.
	 */
	@Override
	public void onBackPressed() {
		if(findViewById(R.id.top) != null)
		{
			// Exit the internal application only
			if(transactionNo <= 1) 
				finish();  
			else {
				--transactionNo;
				showFragment(previousFragmentId);
			}
		}
		else
			finish();
	}
	
	/**
	 * Static so that the static adsRemoved can reach it; null until the billing connection arrives
	 * and again after a disconnect.
	 */
	private static IInAppBillingService mService;
	/**
	 * Price text taken from the remove_ads details; stays null if the query fails.
	 */
	public String mNoAdsPrice;
	ServiceConnection mServiceConn;

	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.app_menu, menu); 
		return true;
	}

	// key for onOptionsItemSelected
	public static final int HOME = android.R.id.home;

	/**
	 * Every handled item returns true. Exit asks for confirmation first, then uses
	 * FinalCloseApplication or CloseApplication depending on SmartTorrentApp.DownloadServiceMode.
	 */
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {
		// get item id from the item that was selected on the options menu
		int id = item.getItemId();		

		if (id == HOME) 
			onBackPressed();
		else if(id == R.id.file_manager)
			SmartTorrentApp.FileManagerActivity(this);
		else if(id == R.id.help)
			SmartTorrentApp.HelpActivity(this);
		else if(id == R.id.support)
			SmartTorrentApp.composeMail(this);
		else if(id == R.id.about_us)
			SmartTorrentApp.toOfficialWebsite(this);
		else if(id == R.id.exit)
		{
			final MainActivity activity = this;
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Quit SmartTorrent?")
			.setMessage("Are you sure you want to quit SmartTorrent?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{						
					if(SmartTorrentApp.DownloadServiceMode)
						SmartTorrentApp.FinalCloseApplication(activity);
					else
						SmartTorrentApp.CloseApplication(activity);
				}

			})
			.setNegativeButton("No", null)
			.show();
		}
		else 
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent intent)
	{
		// Then Activity is Exit, call the finish method here too
		if (requestCode == 0 && SmartTorrentApp.ExitState == true)
			finish();
		else if(!(resultCode == RESULT_OK) || (requestCode == 1001))
		{
			if(requestCode == 1001)
			{	
				String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");

				if (resultCode == RESULT_OK)
				{
					try 
					{
						// A purchase result whose data parses and has a productId switches
						// straight to the ad-free layout.
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						doProVersion();
					} 
					catch (Exception e)
					{
						e.printStackTrace();

						// If parsing fails, an alarm relaunches this activity 100 ms from now and
						// the process is killed, so startup and adsRemoved run again in a new
						// process.
						Intent mStartActivity = new Intent(this, MainActivity.class);
						int mPendingIntentId = 123456;
						PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,
								PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
								mPendingIntent);
						System.exit(0);
					}
				}
			}
			// Nothing else to do for cancelled results or purchases
			return;
		}

		// Use a switch statement to get the return result
		switch (requestCode) { 
		case SmartTorrentApp.FILE_MANAGER_REQUEST:

			// The chosen file's URI path becomes the selected torrent, both for the two-pane
			// handling and for the TorrentsList activity opened in one-pane mode.
			Uri uri = intent.getData();
			//The path of the chosen torrent file
			final String fileName = uri.getPath();

			Log.e("IntentFollow", "Filename: " + fileName);

			Log.d("SmartTorrent", fileName);

			selectedTorrentName = fileName;

			//If the two-pane layout is shown
			if(findViewById(R.id.top) != null) 
			{
				//Get the torrent files fragment
				final TorrentFileListFragment fileListFragment = torrentFileListFragment;

				// "1" is the WiFi-only value stored by askForNetworkType; on mobile data the
				// torrent is not opened.
				if(DownloadPreferencesScreen.GetTorrentNetworkState(this).equals("1") && NetworkStateReceiver.isMobileInternet(this))
				{
					Toast.makeText(this, "Cannot start torrent; 'WiFi Only' mode is enabled", Toast.LENGTH_SHORT).show();
					return;
				}

				//Set the download button as active
				try
				{
					MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
					mainMenu.selectButton(R.id.button_download);
				} catch(Exception e) {
					Log.e("SmartTorrent", Log.getStackTraceString(e));
				}


				//Switch to the file list after a short delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						showFragment(SELECT_FILES_FRAGMENT);  
						String contentName = "undefined";
						try
						{
							contentName = TorrentsListFragment.updateTorrentList(fileName, MainActivity.this);

							fileListFragment.changeTorrent(contentName);
						} catch(Exception e) {
							Log.e("SmartTorrent", Log.getStackTraceString(e));
						}

					}
				}, 200);
			}
			else
			{
				Log.e("IntentFollow", "Went to else statement in MainActivity");
				// One-pane mode hands the torrent file to TorrentsList as a file URI.
				Intent intent2 = new Intent(this, TorrentsList.class);
				intent2.setData(Uri.fromFile(new File(fileName)));
				startActivity(intent2);
			}

			break;
		case 20:
			break;
		}
	}

	/**
	 * Created in endOnCreate; it posts the delayed pane switch and is passed to
	 * TorrentDownloadTask.
	 */
	private Handler handler;

	/**
	 * Tags under which showFragment adds each fragment, and later finds it to hide or show it.
	 */
	private static final String TORRENTS_LIST_TAG = "TorrentsList";
	private static final String DETAILS_TAG = "Details";
	private static final String TORRENT_FILE_LIST_TAG = "SelectFiles";
	private static final String SEARCH_TAG = "Search";

	/**
	 * Pane ids that showFragment switches on; they are also saved in the instance state and stored
	 * in activeFragmentId and previousFragmentId.
	 */
	private static final int TORRENTS_LIST_FRAGMENT = 10;
	private static final int DETAILS_FRAGMENT = 20;
	private static final int SEARCH_FRAGMENT = 30;
	private static final int SELECT_FILES_FRAGMENT = 40;

	private FragmentManager manager;
	private TorrentsListFragment torrentsListFragment;
	private ControllerFragment controllerFragment;
	private PirateSearchFragment pirateSearchFragment;
	private TorrentFileListFragment torrentFileListFragment;

	/**
	 * Path or name of the current torrent. It is null until one is chosen, and
	 * getCurrentTorrentName reports null as "undefined".
	 */
	private String selectedTorrentName = null;
	/**
	 * Indeterminate progress dialog built in endOnCreate and given to TorrentDownloadTask for
	 * http(s) downloads.
	 */
	private ProgressDialog dialog;
	private String prevData;

	/**
	 * Pane shown by doProVersion after a layout switch, and saved across recreation.
	 */
	private int activeFragmentId = DETAILS_FRAGMENT;
	private int transactionNo;
	private int previousFragmentId = DETAILS_FRAGMENT;

	private boolean detailsShown = false;
	/**
	 * Written on the UI thread by the layout listeners and polled by the background thread started
	 * in onResume; volatile makes the write visible to that thread.
	 */
	private volatile boolean contentViewLoaded = false;

	private static String packageName;
	/**
	 * Static and public; getInterstitial returns it, and the close listener reloads it.
	 */
	public static InterstitialAd intAd;
	/**
	 * Spinner shown while a VIEW intent is processed; null until the first one, which is why the
	 * catch in onResume checks it.
	 */
	ProgressDialog downloadingDialog;

	@Override  
	public void onConfigurationChanged(Configuration newConfig) {   
		super.onConfigurationChanged(newConfig);  
	}  

	/**
	 * The hide is committed asynchronously, and failures are logged at debug level only.
	 */
	private void hideFragment(Fragment fragment) {
		try {  
			FragmentTransaction t = manager.beginTransaction();  
			t.hide(fragment);
			t.commit();
		} catch (Exception e) {  
			Log.d("SmartTorrent", Log.getStackTraceString(e));  
		} 
	}

	/**
	 * In one-pane mode this opens TorrentsList, passing the selected torrent as data when there is
	 * one. In two-pane mode it highlights the download button and shows the details pane for that
	 * torrent.
	 */
	@Override
	public void downloadSelected() {
		View top = null;

		try {
			top = findViewById(R.id.top);
		} catch(Exception e) { }

		if(top == null) {
			Intent intent = new Intent(this, TorrentsList.class);
			// Set the torrent name only if one is selected
			if(selectedTorrentName != null)
				intent.setData(Uri.parse(selectedTorrentName));
			startActivity(intent);
		}
		else
		{
			try
			{
				MainMenuFragment mainMenu = (MainMenuFragment)manager.findFragmentById(R.id.main_menu_fragment);
				mainMenu.selectButton(R.id.button_download);

				if(findViewById(R.id.top) != null)
					viewDetails(selectedTorrentName);
			} catch(Exception e) {
				Log.e("SmartTorrent", Log.getStackTraceString(e));
			}
		}
	}

	@Override
	public void searchSelected()
	{
		// Two-pane layouts use the in-app search pane. Otherwise a dialog takes keywords and opens
		// a web search for them in a browser.
		if(findViewById(R.id.top) != null) {
			showFragment(SEARCH_FRAGMENT);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = this.getLayoutInflater();
		View dialog_view = inflater.inflate(R.layout.dialog_search, null);
		
		final TextView tv = (TextView)dialog_view.findViewById(R.id.search_keywords);
		final MainActivity activity = this;

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setTitle("Search For a Torrent")
		.setView(dialog_view)
		// Add action buttons
		.setPositiveButton("Search", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();

				// The keywords plus " torrent" are URL-encoded into the query, so "ubuntu iso"
				// becomes q=ubuntu%20iso%20torrent.
				Uri uri = Uri.parse("http://www.google.com/#q=" + Uri.encode(tv.getText() + " torrent"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}

		})

		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}

		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void settingsSelected() {
		Intent i = new Intent(this, DownloadPreferencesScreen.class);
		// The intent names both the class and an action for the preferences screen.
		i.setAction("com.dalteno.smarttorrent.preferences.DOWNLOAD_PREFERENCES");
		startActivity(i);		
	}

	@Override
	public void addTorrentSelected() {
		SmartTorrentApp.FileManagerActivity(this);
	}

	/**
	 * When the controller pane is visible, the chosen torrent goes to details. Otherwise its
	 * content name is looked up, falling back to "undefined", and the file-selection pane is
	 * opened.
	 */
	@Override
	public void torrentSelected(String fileName) {
		selectedTorrentName = fileName;
		
		if(manager.findFragmentByTag(DETAILS_TAG).isVisible())
			viewDetails(fileName);
		else {
			String contentName = "undefined";
			try
			{
				contentName = DownloadService.LibTorrents.GetTorrentName(fileName);
			} catch(Exception e) {}
			selectFiles(contentName);
		}
	}

	/**
	 * In one-pane mode this opens the download activity for the torrent. In two-pane mode it sets
	 * the details/files toggles, shows the details pane and passes the name to the controller; a
	 * null name leaves the controller on its current torrent.
	 */
	@Override
	public void viewDetails(String fileName) {
		View top = null;

		try {
			top = findViewById(R.id.top);
		} catch(Exception e) { }

		if(top == null) {
			SmartTorrentApp.OpenTorrentDownloadActivity(this, fileName);
			return;
		}
		else
		{
			ToggleButton details = (ToggleButton)findViewById(R.id.details);
			ToggleButton files = (ToggleButton)findViewById(R.id.files);

			details.setChecked(true);
			files.setChecked(false);

			showFragment(DETAILS_FRAGMENT);

			if(fileName != null) 
				try {
					controllerFragment.changeTorrent(fileName);
					controllerFragment.changeTorrent(fileName);
				} catch(Exception e) { }
		}

	}

	@Override
	public void addTorrent() {
		addTorrentSelected();
	}

	@Override
	public void torrentRemoved() {
		// "undefined" tells the controller that no torrent is selected.
		controllerFragment.changeTorrent("undefined");		
	}

	@Override
	public void selectFiles(String contentName) {
		selectFilesClicked(true, contentName);
	}

	/**
	 * Does nothing unless bound is true and the two-pane layout is present.
	 */
	@Override
	public void selectFilesClicked(boolean bound, String contentName) {
		if(bound) {
			View top = null;
			try {
				top = findViewById(R.id.top);
			} catch(Exception e) { }

			if(top != null) 
			{
				// These static fields are filled before the pane is shown, so the file list reads
				// the files and priorities of this torrent. APPLY starts false for each newly
				// opened torrent.
				TorrentFileListFragment.TORRENT_CONTENT_NAME = contentName;
				TorrentFileListFragment.TORRENT_FILES = DownloadService.LibTorrents.GetTorrentFiles(contentName);
				TorrentFileListFragment.FILES_PRIORITY = DownloadService.LibTorrents.GetTorrentFilesPriority(contentName);
				TorrentFileListFragment.APPLY = false;

				ToggleButton details = (ToggleButton)findViewById(R.id.details);
				ToggleButton files = (ToggleButton)findViewById(R.id.files);

				details.setChecked(false);
				files.setChecked(true);


				showFragment(SELECT_FILES_FRAGMENT);

				try {
					torrentFileListFragment.changeTorrent(contentName);
				} catch(NullPointerException e) { Log.d("SmartTorrent", "NPE"); }
			}  
		}
	}

	/**
	 * Called with the path of a downloaded torrent file. Unless WiFi-only mode blocks it on mobile
	 * data, the torrent becomes the selection, the details pane opens, then the list is updated
	 * and its content name is passed to selectFiles; failures after downloadSelected are
	 * swallowed.
	 */
	@Override
	public void torrentDownloaded(String filename) {
		//If on mobile network & don't want torrents over mobile, handle this here
		if(DownloadPreferencesScreen.GetTorrentNetworkState(this).equals("1") && NetworkStateReceiver.isMobileInternet(this))
		{
			Toast.makeText(this, "Cannot start torrent; 'WiFi Only' mode is enabled", Toast.LENGTH_SHORT).show(); 
			return;
		}

		selectedTorrentName = filename;
		downloadSelected();

		try {
			TorrentsListFragment frag = (TorrentsListFragment)manager.findFragmentByTag(TORRENTS_LIST_TAG);
			Log.i("SmartTorrent", frag == null ? "Fragment Null" : "Fragment Found");
			
			selectFiles(TorrentsListFragment.updateTorrentList(filename, this));
		} catch(Exception e) {}
	}

	@Override
	public void applyPriority(String torrentContentName) {
		// Writes the priorities held in the file list's static FILES_PRIORITY array to the named
		// torrent.
		DownloadService.LibTorrents.SetTorrentFilesPriority(TorrentFileListFragment.FILES_PRIORITY, torrentContentName);
	}

	public void onClickButtonViewDetails(View view) {
		ToggleButton details = (ToggleButton)view;
		ToggleButton files = (ToggleButton)findViewById(R.id.files);

		details.setChecked(true);
		files.setChecked(false);

		String contentName = "undefined";
		try
		{
			contentName = DownloadService.LibTorrents.GetTorrentName(selectedTorrentName);
		} catch(Exception e) {}

		// When the selected torrent cannot be resolved to a content name, the details pane is
		// shown with an empty name instead of the stale selection.
		if(contentName.equals("undefined"))
			viewDetails("");
		else
			viewDetails(selectedTorrentName);
	}

	public void onClickButtonViewFiles(View view) {
		ToggleButton details = (ToggleButton)findViewById(R.id.details);
		ToggleButton files = (ToggleButton)view;

		details.setChecked(false);
		files.setChecked(true);

		// If the lookup fails, "undefined" is passed on and the file pane opens with no torrent.
		String contentName = "undefined";
		try
		{
			contentName = DownloadService.LibTorrents.GetTorrentName(selectedTorrentName);
		} catch(Exception e) {}

		selectFiles(contentName);
	}

	@Override
	public String getCurrentTorrentName() {
		return selectedTorrentName == null ? "undefined" : selectedTorrentName;
	}

	@Override
	public void openDownloadLocation()
	{
		String savePath=null, folderName=null;

		// The list is scanned for an entry whose Name equals the selection; if several match, the
		// last one wins. Example: SavePath "/sdcard/Torrents" and ContentName "Movie" open
		// "/sdcard/Torrents/Movie".
		for(int i=0; i<TorrentsListFragment.Torrents.size(); i++) 
		{
			TorrentsListFragment.TorrentContainer tc = TorrentsListFragment.Torrents.get(i);

			if(tc.Name.equals(selectedTorrentName))
			{
				folderName = tc.ContentName;
				savePath = tc.SavePath;
			}
		}

		SmartTorrentApp.FileManagerActivity(this, String.format("%s/%s", savePath, folderName));
	}

	/**
	 * Returns the shared interstitial created in doLiteVersion; before endOnCreate has run it is
	 * null.
	 */
	@Override
	public InterstitialAd getInterstitial() 
	{
		return intAd;
	}
}
