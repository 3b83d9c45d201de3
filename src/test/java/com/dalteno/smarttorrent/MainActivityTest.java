/*
 * Checks MainActivity's start-up paths and the ways a torrent arrives. The paths are the lite or
 * pro layout picked from the billing answer and the first-run network question. Torrents arrive
 * from a VIEW intent carrying a file, a magnet link or an HTTP URL, or through the picker. Each
 * test builds the activity with startMain, sometimes with a VIEW intent, then waits on the static
 * TorrentsListFragment.Torrents list, because adding finishes after start-up returns. The billing
 * stub is registered before startMain because the answer is read while the activity starts, and
 * Exit in the options menu needs the dialog's confirmation before the service stops.
 */
package com.dalteno.smarttorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalteno.smarttorrent.fragments.TorrentFileListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment.TorrentContainer;
import com.dalteno.smarttorrent.fragments.ControllerFragment.ControllerState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /** A billing answer that a test registers: the remove_ads purchase is owned. */
    static class PaidBilling extends IInAppBillingService.Stub {
        public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
            return null;
        }

        public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
            return null;
        }

        public Bundle getPurchases(int v, String p, String t, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("remove_ads")));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{\"productId\":\"remove_ads\"}")));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("")));
            return b;
        }
    }

    @Test
    public void startShowsLiteMenuUnpaidAndStartsTheService() {
        // Without a billing answer the lite layout shows, with the ad view and the Remove ads
        // button. startMain also starts DownloadService and sets DownloadServiceMode.
        MainActivity a = startMain(null);
        assertNotNull(a.findViewById(R.id.adView));
        assertNotNull(a.findViewById(R.id.button_removeads));
        assertNotNull(a.findViewById(R.id.button_download));
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(SmartTorrentApp.DownloadServiceMode);
    }

    @Test
    public void paidAnswerShowsProScreen() {
        // Robolectric hands PaidBilling only to a bindService call with an equal intent, so both
        // the action and the package are set.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new PaidBilling());
        MainActivity a = startMain(null);
        // The pro layout has main_activity_layout and neither an ad view nor a purchase button.
        assertNotNull(a.findViewById(R.id.main_activity_layout));
        assertNull(a.findViewById(R.id.adView));
        assertNull(a.findViewById(R.id.button_removeads));
    }

    @Test
    public void purchaseAnswerSwitchesToPro() {
        MainActivity a = startMain(null);
        // Clicking Remove ads alone leaves the lite layout in place; only the purchase result
        // below changes it.
        a.findViewById(R.id.button_removeads).performClick();
        assertNotNull("unpaid stays lite", a.findViewById(R.id.adView));
        // The result is delivered by calling onActivityResult directly with request code 1001 and
        // remove_ads as productId in INAPP_PURCHASE_DATA. That is enough to rebuild the screen as
        // pro.
        a.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}"));
        assertNull(a.findViewById(R.id.adView));
        // After the switch, the main menu fragment takes the place of the lite layout.
        assertNotNull(a.findViewById(R.id.main_menu_fragment));
    }

    @Test
    @Config(qualifiers = "large")
    public void purchaseInTwoPaneKeepsTheListAndTheDetails() throws Exception {
        // Two panes with one torrent shown in the details before the purchase, so the layout
        // switch must rebuild both panes. The top list keeps its row and the bottom pane still
        // names kept.iso.
        MainActivity a = startMain(view(torrent("kept.iso", MB)));
        waitFor(() -> TorrentsListFragment.Torrents.size() == 1);
        // onClickButtonViewDetails is called directly, with the Details button as its view.
        a.onClickButtonViewDetails(a.findViewById(R.id.details));
        a.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"remove_ads\"}"));
        assertNull(a.findViewById(R.id.adView));
        ListView list = (ListView) a.findViewById(R.id.top).findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("kept.iso", ((TextView) a.findViewById(R.id.bottom).findViewById(R.id.controller_name)).getText());
    }

    @Test
    public void firstStartAsksForNetworkType() {
        startMain(null);
        // The first start shows a dialog. The positive button stores network_type 2 and the
        // negative one stores 1 in the default preferences.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("network_type", null));

        // Clearing the FirstTime preferences makes the next start count as a first start again, so
        // the question comes back.
        app.getSharedPreferences("FirstTime", 0).edit().clear().commit();
        startMain(null);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("network_type", null));
    }

    @Test
    public void viewIntentOfTorrentFileAddsItPaused() throws Exception {
        // A torrent opened by a VIEW intent is added paused. TotalSize counts whole MB, so 3 * MB
        // reads back as 3.
        File t = torrent("my movie.mkv", 3 * MB);
        MainActivity a = startMain(view(t));
        waitFor(() -> TorrentsListFragment.Torrents.size() == 1);
        TorrentContainer tc = TorrentsListFragment.Torrents.get(0);
        assertEquals("my movie.mkv", tc.ContentName);
        assertEquals(ControllerState.Paused, tc.CtrlState);
        assertEquals(3, tc.TotalSize);
        // Without the large qualifier, MainActivity then starts TorrentsList with the same file
        // path as data.
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(TorrentsList.class.getName(), list.getComponent().getClassName());
        assertEquals(t.getPath(), list.getData().getPath());
    }

    @Test
    @Config(qualifiers = "large")
    public void viewIntentInTwoPaneShowsTheFiles() throws Exception {
        // In two panes the same kind of intent shows the SelectFiles fragment instead of starting
        // TorrentsList, and the content name and file list are left in static strings.
        File t = multiTorrent("album", MB, "cd1/a.mp3", "b.mp3");
        MainActivity a = startMain(view(t));
        // The fragment is added after start-up, so the wait requires it to be both found and
        // visible.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("SelectFiles") != null
                && a.getSupportFragmentManager().findFragmentByTag("SelectFiles").isVisible());
        assertEquals("album", TorrentsListFragment.Torrents.get(0).ContentName);
        assertEquals("album", TorrentFileListFragment.TORRENT_CONTENT_NAME);
        // TORRENT_FILES lists each file path under the content name in torrent order, one per
        // line, with a trailing newline.
        assertEquals("album/cd1/a.mp3\nalbum/b.mp3\n", TorrentFileListFragment.TORRENT_FILES);
    }

    @Test
    public void viewIntentOfMagnetLinkAddsItsTorrent() {
        // dn gives the name, with + read as a space, and xl gives the length in bytes. 2097152 is
        // 2 × 1048576, which reads back as TotalSize 2. Adding the link also writes Some
        // Show.torrent into savePath.
        startMain(view("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Some+Show&xl=2097152"));
        waitFor(() -> TorrentsListFragment.Torrents.size() == 1);
        assertEquals("Some Show", TorrentsListFragment.Torrents.get(0).ContentName);
        assertEquals(2, TorrentsListFragment.Torrents.get(0).TotalSize);
        assertTrue(new File(savePath, "Some Show.torrent").isFile());
    }

    @Test
    public void unreadableTorrentShowsErrorAndAddsNothing() throws Exception {
        // A file that is not bencoded cannot be opened: the open_torrent_file_error toast appears
        // and the list stays empty.
        File bad = tmp.newFile("bad.torrent");
        Files.write(bad.toPath(), "not bencode".getBytes());
        startMain(view(bad));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.open_torrent_file_error), ShadowToast.getTextOfLatestToast());
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
    }

    @Test
    public void viewIntentOfHttpUrlDownloadsTheTorrent() throws Exception {
        byte[] body = Files.readAllBytes(torrent("linux.iso", 5 * MB).toPath());
        // Port 0 lets the system pick a free port, which is read back to build the base URL. The
        // handler answers 200 with the torrent bytes and their exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/linux.iso.torrent", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The downloaded torrent is saved as savePath plus the URL's last path segment,
            // linux.iso.torrent, and listed under that path as Name. Its content name comes from
            // inside the file.
            startMain(view(base + "/files/linux.iso.torrent"));
            waitFor(() -> TorrentsListFragment.Torrents.size() == 1);
            assertEquals("linux.iso", TorrentsListFragment.Torrents.get(0).ContentName);
            assertEquals(savePath + "linux.iso.torrent", TorrentsListFragment.Torrents.get(0).Name);

            // A 404 answer is reported in a toast containing the status code, and the list keeps
            // its single entry.
            startMain(view(base + "/missing.torrent"));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("404"));
            assertEquals(1, TorrentsListFragment.Torrents.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void addThroughThePicker() throws Exception {
        File t = torrent("picked.bin", MB);
        MainActivity a = startMain(null);
        // Add torrent asks for ACTION_GET_CONTENT, and the result is fed back with the file Uri.
        // In two panes the torrent is listed and also opened for file selection, which shows in
        // TORRENT_CONTENT_NAME.
        a.findViewById(R.id.button_add_torrent).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(t)));
        waitFor(() -> TorrentsListFragment.Torrents.size() == 1
                && "picked.bin".equals(TorrentFileListFragment.TORRENT_CONTENT_NAME));
        assertEquals(t.getPath(), TorrentsListFragment.Torrents.get(0).Name);
    }

    @Test
    public void webSearchOpensTheBrowser() {
        MainActivity a = startMain(null);
        // In this default layout Search opens a dialog, while the large layout used by SearchTest
        // shows a Search fragment.
        a.findViewById(R.id.button_search).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.search_keywords)).setText("debian");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The browser URL ends with the keywords followed by the word torrent, percent-encoded, so
        // the space appears as %20.
        assertTrue(browse.getDataString(), browse.getDataString().endsWith("debian%20torrent"));
    }

    @Test
    public void optionsMenuOpensOtherAppsAndExits() {
        // Help, About and Support start views of string-resource URLs, with Support as a mailto:
        // address. File manager starts an activity for a result with request code 10.
        MainActivity a = startMain(null);
        shadowOf(a).clickMenuItem(R.id.help);
        assertEquals(app.getString(R.string.help_url), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.about_us);
        assertEquals(app.getString(R.string.website_url), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.support);
        assertEquals("mailto:" + app.getString(R.string.support_email), shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.file_manager);
        assertEquals(10, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // Exit asks first. After the positive button, ExitState is set, the activity finishes and
        // DownloadService is stopped.
        shadowOf(a).clickMenuItem(R.id.exit);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(SmartTorrentApp.ExitState);
        assertTrue(a.isFinishing());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
