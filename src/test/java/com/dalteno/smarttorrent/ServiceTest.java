/*
 * Checks the service side of the app. Preference values must reach the LibTorrent session, and the
 * notification and the stop_seeding rule must follow torrent states. Network and media broadcasts
 * must start or pause torrents, and Exit and later launches must save and restore the list.
 * Preferences are written through DownloadPreferencesScreen or the default shared preferences and
 * are read when runService() runs the service again, so each test sets values first. Torrents are
 * added with TorrentsListTest.open(), found with TorrentsListTest.listed(), and checked both by
 * their CtrlState in the shared list and by their state in the engine.
 */
package com.dalteno.smarttorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.blacklamb.libtorrent.LibTorrent;
import com.dalteno.smarttorrent.fragments.ControllerFragment.ControllerState;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.preferences.DownloadPreferencesScreen;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ServiceTest extends AppTestBase {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsScreenValuesReachTheSessionAndTheList() throws Exception {
        // The settings button starts DownloadPreferencesScreen by its action, and the screen is
        // built from that same intent.
        MainActivity a = startMain(null);
        a.findViewById(R.id.button_settings).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.dalteno.smarttorrent.preferences.DOWNLOAD_PREFERENCES", open.getAction());
        DownloadPreferencesScreen screen = Robolectric.buildActivity(DownloadPreferencesScreen.class, open).setup().get();
        String otherPath = tmp.newFolder("elsewhere").getPath();
        ((EditTextPreference) screen.findPreference("save_path")).setText(otherPath);
        ((CheckBoxPreference) screen.findPreference("allocate_storage")).setChecked(true);
        ((EditTextPreference) screen.findPreference("listen_port")).setText("7001");
        ((EditTextPreference) screen.findPreference("upload_limit")).setText("50");
        ((EditTextPreference) screen.findPreference("download_limit")).setText("300");
        ((ListPreference) screen.findPreference("proxy_type")).setValue("5");
        ((EditTextPreference) screen.findPreference("proxy_host")).setText("proxy.local");
        ((EditTextPreference) screen.findPreference("proxy_port")).setText("3128");
        ((EditTextPreference) screen.findPreference("proxy_user")).setText("me");
        ((EditTextPreference) screen.findPreference("proxy_password")).setText("secret");
        ((CheckBoxPreference) screen.findPreference("upnp")).setChecked(false);
        ((CheckBoxPreference) screen.findPreference("lsd")).setChecked(false);
        ((ListPreference) screen.findPreference("network_type")).setValue("1");

        // Running the service after the edits builds the session from them. natpmp was never
        // touched and stays on, and GetTorrentNetworkState reads back network_type 1.
        runService();
        LibTorrent s = DownloadService.LibTorrents;
        assertEquals(7001, s.listenPort);
        assertEquals(50, s.uploadLimit);
        assertEquals(300, s.downloadLimit);
        assertEquals(5, s.proxyType);
        assertEquals("proxy.local", s.proxyHost);
        assertEquals(3128, s.proxyPort);
        assertEquals("me", s.proxyUser);
        assertEquals("secret", s.proxyPassword);
        assertFalse(s.upnp);
        assertFalse(s.lsd);
        assertTrue(s.natpmp);
        assertEquals("1", DownloadPreferencesScreen.GetTorrentNetworkState(app));

        // A torrent added after the edit takes the new save path with a trailing slash, and with
        // allocate_storage checked its StorageMode reads 0.
        TorrentsListFragment.updateTorrentList(torrent("x.bin", MB).getPath(), app);
        assertEquals(otherPath + "/", TorrentsListFragment.Torrents.get(0).SavePath);
        assertEquals(0, TorrentsListFragment.Torrents.get(0).StorageMode);
    }

    @Test
    public void settingsEditedWhileTheServiceRunsReachTheSession() {
        runService();
        MainActivity a = startMain(null);
        a.findViewById(R.id.button_settings).performClick();
        org.robolectric.android.controller.ActivityController<DownloadPreferencesScreen> screen =
                Robolectric.buildActivity(DownloadPreferencesScreen.class, shadowOf(a).getNextStartedActivity()).setup();
        ((EditTextPreference) screen.get().findPreference("listen_port")).setText("7002");
        // Cleared so that the next started service seen is the one sent when the screen pauses;
        // that start is how an edit reaches a running service.
        shadowOf(app).clearStartedServices();
        screen.pause();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        runService();
        assertEquals(7002, DownloadService.LibTorrents.listenPort);
    }

    @Test
    public void notificationCountsTorrentsAndStopSeedingPausesSeeders() throws Exception {
        // done.iso has all 2 MB of its data on disk and half.iso has only 1 MB of 2. After Start
        // all, the first seeds and the second keeps downloading.
        data("done.iso", 2 * MB);
        data("half.iso", MB);
        TorrentsListTest.open(torrent("done.iso", 2 * MB));
        TorrentsList list = TorrentsListTest.open(torrent("half.iso", 2 * MB));
        list.findViewById(R.id.ButtonStartAll).performClick();
        waitFor(() -> app.getString(R.string.text_torrent_state_seeding).equals(TorrentsListTest.listed("done.iso").Status));
        // stop_seeding is turned on only after done.iso is seeding, so the rule acts on a torrent
        // that is already running.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stop_seeding", true).commit();

        // The running service posts a notification counting one torrent downloading and one
        // completed. With stop_seeding on, it moves the seeder to Stopped while half.iso stays
        // Started.
        runService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("Downloading: 1; Completed: 1",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        waitFor(() -> TorrentsListTest.listed("done.iso").CtrlState == ControllerState.Stopped);
        assertEquals(ControllerState.Started, TorrentsListTest.listed("half.iso").CtrlState);
    }

    /**
     * Builds a NetworkInfo for the given type that is CONNECTED or DISCONNECTED in both its
     * detailed and plain state, with subtype 0, and available in either case.
     */
    static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static Intent connectivity(int type, boolean connected) {
        // Wraps the NetworkInfo in a connectivity-change broadcast under EXTRA_NETWORK_INFO.
        return new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(type, connected));
    }

    @Test
    public void receiverFollowsTheNetworkAndTheStorage() throws Exception {
        runService();
        // card.iso's torrent file sits in its own sdcard folder, apart from local.iso; the media
        // eject below pauses only card.iso.
        File sdcard = new File(tmp.newFolder("sdcard"), "card.iso.torrent");
        torrent("card.iso", MB).renameTo(sdcard);
        TorrentsListTest.open(sdcard);
        TorrentsListTest.open(torrent("local.iso", MB));

        // With network_type not yet set, Wi-Fi coming up starts local.iso. With network_type 1, a
        // mobile connection pauses it, and with 2 a mobile connection starts the torrents.
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, true));
        settle();
        assertEquals(ControllerState.Started, TorrentsListTest.listed("local.iso").CtrlState);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_type", "1").commit();
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE, true));
        settle();
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("local.iso").CtrlState);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_type", "2").commit();
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE, true));
        settle();
        assertEquals(ControllerState.Started, TorrentsListTest.listed("card.iso").CtrlState);

        // As Android sends them: with the mount point as data
        Uri card = Uri.parse("file:///mnt/sdcard");
        // Eject pauses the torrent on the ejected card and leaves local.iso running.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        settle();
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("card.iso").CtrlState);
        assertEquals(ControllerState.Started, TorrentsListTest.listed("local.iso").CtrlState);

        TorrentsListFragment.FinalRemoveTorrents();
        // After FinalRemoveTorrents, the scanner-finished broadcast leaves both torrents Paused,
        // including local.iso, which was running before.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
        settle();
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("card.iso").CtrlState);
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("local.iso").CtrlState);

        // A network that goes down: the one still active decides, and with none all pause
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_type", "1").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is still the active network while mobile drops, and under network_type 1 that
        // allows downloads, so local.iso is started.
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_MOBILE, false));
        settle();
        assertEquals(ControllerState.Started, TorrentsListTest.listed("local.iso").CtrlState);
        // With no active network left, Wi-Fi dropping pauses local.iso.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(connectivity(ConnectivityManager.TYPE_WIFI, false));
        settle();
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("local.iso").CtrlState);
    }

    @Test
    public void exitFromTheListClosesEveryScreenAndANewLaunchRestoresTheTorrents() throws Exception {
        // The VIEW intent adds kept.iso and starts TorrentsList, which is built here from that
        // intent. The magnet link adds pending, which the engine reports with state 3.
        MainActivity main = startMain(view(torrent("kept.iso", MB)));
        TorrentsList list = Robolectric.buildActivity(TorrentsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TorrentsListFragment.updateTorrentList("magnet:?xt=urn:btih:ab&dn=pending&xl=1048576", list);
        assertEquals(3, DownloadService.LibTorrents.GetTorrentState("pending"));
        // MainActivity is stopped in the back stack while Exit is chosen from the list. The
        // confirmed Exit finishes the list, empties it and drops kept.iso from the engine, which
        // then reports -1.
        lastMain.pause().stop();
        shadowOf(list).clickMenuItem(R.id.exit);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
        assertEquals(-1, DownloadService.LibTorrents.GetTorrentState("kept.iso"));
        // Bringing the stopped MainActivity back while ExitState holds makes it finish itself.
        lastMain.restart().resume();
        assertTrue(main.isFinishing());

        // Cleared so that the service start checked below comes from this new launch, which must
        // not finish.
        shadowOf(app).clearStartedServices();
        assertFalse(startMain(null).isFinishing());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The new service run restores both torrents paused, each with engine state 3, and keeps
        // the magnet entry under its full link as Name.
        runService();
        assertEquals(2, TorrentsListFragment.Torrents.size());
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("kept.iso").CtrlState);
        assertEquals(3, DownloadService.LibTorrents.GetTorrentState("kept.iso"));
        assertEquals("magnet:?xt=urn:btih:ab&dn=pending&xl=1048576", TorrentsListTest.listed("pending").Name);
        assertEquals(3, DownloadService.LibTorrents.GetTorrentState("pending"));
    }

    @Test
    public void storedListFollowsAnAddAndRemoveAll() throws Exception {
        TorrentsList list = TorrentsListTest.open(torrent("added.iso", MB));
        TorrentsListFragment.FinalRemoveTorrents(); // the process ends without an Exit
        // The next service run still lists added.iso, paused, so adding the torrent alone is
        // enough for it to be kept.
        runService();
        assertEquals(ControllerState.Paused, TorrentsListTest.listed("added.iso").CtrlState);
        // After Remove all is confirmed, a fresh service run finds no torrents, so the removal
        // also reaches what the service loads.
        list.findViewById(R.id.ButtonRemoveTorrents).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        runService();
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
    }
}
