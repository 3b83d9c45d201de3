package com.dalteno.smarttorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.smarttorrent.fragments.ControllerFragment.ControllerState;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment.TorrentContainer;
import com.dalteno.widgets.TextProgressBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TorrentsListTest extends AppTestBase {

    /** TorrentsList opened on a torrent, as MainActivity and the picker open it. */
    static TorrentsList open(File torrent) {
        // Unlike launch, this settles before returning, so work started by the open has finished;
        // launch hands back the controller so a test can drive the lifecycle, as with pause.
        TorrentsList list = launch(torrent).get();
        settle();
        return list;
    }

    static ActivityController<TorrentsList> launch(File torrent) {
        return Robolectric.buildActivity(TorrentsList.class, new Intent().setData(Uri.fromFile(torrent))).setup();
    }

    static ListView listView(TorrentsList list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    static View row(TorrentsList list, int position) {
        ListView lv = listView(list);
        // A null convertView makes the adapter build a fresh row from its current data. The row
        // therefore shows the state at the time of the call, not what the ListView last drew,
        // which is why tests call this again after each change.
        return lv.getAdapter().getView(position, null, lv);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first entry whose content name matches, or null; the tests read null as removed
     * from the list.
     */
    static TorrentContainer listed(String contentName) {
        for (TorrentContainer tc : TorrentsListFragment.Torrents)
            if (tc.ContentName.equals(contentName))
                return tc;
        return null;
    }

    static void onMobileData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a mobile one, so that the WiFi-only network setting takes
        // effect.
        shadowOf(cm).setActiveNetworkInfo(ServiceTest.network(ConnectivityManager.TYPE_MOBILE, true));
    }

    static long timers() {
        // java.util.Timer names its threads "Timer-" plus a number, so this counts the live timer
        // threads; the tests use it to see whether the list's refresh timer has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void listOpenedWithATorrentListsIt() throws Exception {
        // The baseline is taken before launch, so the wait below passes once the list's own timer
        // thread is gone.
        long timers = timers();
        ActivityController<TorrentsList> c = launch(torrent("film.avi", 2 * MB));
        TorrentsList list = c.get();
        assertEquals(1, listView(list).getAdapter().getCount());
        assertEquals("film.avi", text(row(list, 0), R.id.childname));
        assertEquals(ControllerState.Paused, listed("film.avi").CtrlState);
        assertTrue(DownloadService.LibTorrents.GetTorrentState("film.avi") >= 0);
        // Leaving the list stops its refresh timer
        c.pause();
        waitFor(() -> timers() <= timers);
    }

    @Test
    public void rowShowsTheEngineValuesAndTogglesTheTorrent() throws Exception {
        data("show.mkv", MB);
        TorrentsList list = open(torrent("show.mkv", 2 * MB));
        row(list, 0).findViewById(R.id.button_toggle).performClick();
        assertEquals(ControllerState.Started, listed("show.mkv").CtrlState);
        // The status thread sets the ETA last in each pass
        waitFor(() -> app.getString(R.string.text_torrent_state_downloading).equals(listed("show.mkv").Status)
                && !listed("show.mkv").eta.isEmpty());

        View row = row(list, 0);
        assertEquals("show.mkv", text(row, R.id.childname));
        assertEquals("Downloading 50.0%", text(row, R.id.status));
        assertEquals("1/2MB", ((TextProgressBar) row.findViewById(R.id.progress_horizontal)).getText());
        assertEquals(500, ((TextProgressBar) row.findViewById(R.id.progress_horizontal)).getProgress());
        assertEquals("ETA: \u221E", text(row, R.id.eta));
        assertEquals("Down Speed: 0.000kB/s", text(row, R.id.down_speed));
        assertEquals("Seeders: 0", text(row, R.id.seeders));
        // While the torrent is Started the toggle reads Pause, and clicking it pauses the torrent
        // again.
        assertEquals("Pause", text(row, R.id.button_toggle));

        row.findViewById(R.id.button_toggle).performClick();
        assertEquals(ControllerState.Paused, listed("show.mkv").CtrlState);
    }

    @Test
    public void startAllAndPauseAllRefusedOnMobileDataInWifiOnlyMode() throws Exception {
        // A magnet link without a length has no .torrent and is skipped; one that the engine lost
        // is added again from its .torrent
        TorrentsListFragment.updateTorrentList("magnet:?xt=urn:btih:ef&dn=lengthless", app);
        // An xl of 1048576 bytes is 1 MB, so the engine can write first.torrent. The lengthless
        // link has no xl, so it never gets a .torrent.
        TorrentsListFragment.updateTorrentList("magnet:?xt=urn:btih:cd&dn=first&xl=1048576", app);
        DownloadService.LibTorrents.RemoveTorrent("first");
        open(torrent("one", MB));
        TorrentsList list = open(torrent("two", MB));
        list.findViewById(R.id.ButtonStartAll).performClick();
        // "first" reaching Started shows that Start All re-added it to the engine.
        assertEquals(ControllerState.Started, listed("first").CtrlState);
        assertEquals(ControllerState.Started, listed("one").CtrlState);
        assertEquals(ControllerState.Started, listed("two").CtrlState);
        list.findViewById(R.id.ButtonPauseAll).performClick();
        assertEquals(ControllerState.Paused, listed("one").CtrlState);

        onMobileData(app);
        // With a mobile network, the value "1" makes Start All refuse with a toast and leave every
        // torrent paused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("network_type", "1").commit();
        list.findViewById(R.id.ButtonStartAll).performClick();
        assertEquals("Cannot start torrents; 'WiFi Only' mode is enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(ControllerState.Paused, listed("one").CtrlState);
        assertEquals(ControllerState.Paused, listed("two").CtrlState);
    }

    @Test
    public void removeDialogButtons() throws Exception {
        int[] buttons = { R.id.dialogButtonRemove, R.id.dialogButtonRemoveDeleteTorrent,
                R.id.dialogButtonRemoveDeleteTorrentAndData, R.id.dialogButtonRemoveDeleteData, R.id.dialogButtonCancel };
        // Each pair holds whether the .torrent and the data still exist after the button with the
        // same index. For example, RemoveDeleteTorrent gives {false, true}: only the .torrent
        // goes.
        boolean[][] kept = { { true, true }, { false, true }, { false, false }, { true, false }, { true, true } };
        File[] torrents = new File[buttons.length];
        TorrentsList list = null;
        // Opens five torrents, each with its full 1 MB of data. The list from the last open shows
        // all five.
        for (int i = 0; i < buttons.length; i++) {
            torrents[i] = torrent("item" + i, MB);
            data("item" + i, MB);
            list = open(torrents[i]);
        }
        // The save path setting changes after the adds: each torrent's data stay under its own
        String other = tmp.newFolder("other").getPath() + "/";
        // Files with the same names under the new path must survive every button. This shows that
        // deletion uses the path each torrent was added with, not the current setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_path", other).commit();
        for (int i = 0; i < buttons.length; i++) {
            String name = "item" + i;
            new File(other, name).createNewFile();
            // The row position is looked up every time, because each removal shifts the rows after
            // it.
            row(list, TorrentsListFragment.Torrents.indexOf(listed(name))).findViewById(R.id.button_close).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Remove " + name + "?", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText());
            dialog.findViewById(buttons[i]).performClick();

            // Only Cancel leaves the entry in the list.
            assertEquals(name, buttons[i] == R.id.dialogButtonCancel, listed(name) != null);
            assertEquals(name + " .torrent", kept[i][0], torrents[i].exists());
            assertEquals(name + " data", kept[i][1], new File(savePath, name).exists());
            assertTrue(new File(other, name).exists());
        }
    }

    @Test
    public void removeAllFromTheListAndFromTorrentsList() throws Exception {
        TorrentsList list = open(torrent("a", MB));
        list.findViewById(R.id.ButtonRemoveTorrents).performClick();
        // Confirming the alert clears both the static list and the engine, where the state becomes
        // -1.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
        assertEquals(-1, DownloadService.LibTorrents.GetTorrentState("a"));

        open(torrent("b", MB));
        list = open(torrent("c", MB));
        // This round starts the torrents first and calls removeTorrents directly, to check that
        // running torrents are removed too. An adapter count of 0 shows that the view followed.
        list.findViewById(R.id.ButtonStartAll).performClick();
        list.removeTorrents();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
        assertEquals(0, listView(list).getAdapter().getCount());
        assertEquals(-1, DownloadService.LibTorrents.GetTorrentState("c"));
    }

    @Test
    public void selectingARowOpensTheDetails() throws Exception {
        TorrentsList list = open(torrent("pick me", MB));
        ListView lv = listView(list);
        // The item click starts DownloadService.Controller for a result. The test builds that
        // activity from the recorded intent to see which name it shows.
        lv.performItemClick(row(list, 0), 0, 0);
        Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(DownloadService.Controller.class.getName(), details.getComponent().getClassName());
        DownloadService.Controller c = Robolectric.buildActivity(DownloadService.Controller.class, details).setup().get();
        assertEquals("pick me", ((TextView) c.findViewById(R.id.controller_name)).getText());
    }
}
