/*
 * Drives the torrent details screen and the file-selection screen through Robolectric, checking
 * that their buttons change each torrent's controller state in TorrentsListFragment and its state
 * in the DownloadService.LibTorrents engine. Each test first puts a torrent in the shared static
 * list, either through the two-pane main screen or through controller(). controller() starts the
 * service, opens the torrent in the list screen and then builds the Controller activity for the
 * same file Uri. The list, the engine and TORRENT_CONTENT_NAME are static, so the torrent must be
 * listed before a details view reads it. names() is also used by SearchTest to read list rows.
 */
package com.dalteno.smarttorrent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalteno.smarttorrent.fragments.ControllerFragment;
import com.dalteno.smarttorrent.fragments.ControllerFragment.ControllerState;
import com.dalteno.smarttorrent.fragments.TorrentFileListFragment;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

public class DetailsTest extends AppTestBase {

    /**
     * Reads a TextView's text by id under any root, so assertions compare plain strings. A missing
     * id ends in a NullPointerException, and a view that is not a TextView ends in a
     * ClassCastException, rather than an assertion failure.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** DownloadService.Controller opened on a listed torrent, with the service bound. */
    DownloadService.Controller controller(File torrent) {
        // The service runs first so the list and the engine exist before open() adds the torrent.
        // The Controller is then built with the same file Uri that the list entry was opened from.
        runService();
        TorrentsListTest.open(torrent);
        DownloadService.Controller c = Robolectric.buildActivity(DownloadService.Controller.class,
                new Intent().setData(Uri.fromFile(torrent))).setup().get();
        // Lets the Controller's service binding finish before the caller reads its views;
        // selectFilesBrowsesAndAppliesPriorities checks mIsBoundService right after this returns.
        settle();
        return c;
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneDetailsStartAndPauseTheSelectedTorrent() throws Exception {
        // The large qualifier gives MainActivity two panes, so clicking a row fills a Details
        // fragment inside the same activity instead of starting another one.
        File t = torrent("clip.mp4", 2 * MB);
        MainActivity a = startMain(null);
        // The torrent is added directly, but the adapter fills later, hence the wait for exactly
        // one row before clicking.
        TorrentsListFragment.updateTorrentList(t.getPath(), a);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // performItemClick is given a real row view from the adapter; position 0 is the only
        // torrent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();

        View details = a.getSupportFragmentManager().findFragmentByTag("Details").getView();
        assertEquals("clip.mp4", text(details, R.id.controller_name));
        details.findViewById(R.id.button_start).performClick();
        // The controller state is looked up by the same file path that updateTorrentList was
        // given.
        assertEquals(ControllerState.Started, TorrentsListFragment.GetCtrlState(t.getPath()));
        // The state text is passed as the assertion message, so a failure shows what the screen
        // said instead of only false.
        assertTrue(text(details, R.id.controller_state), text(details, R.id.controller_state).startsWith("Started: Downloading"));
        details.findViewById(R.id.button_pause).performClick();
        assertEquals(ControllerState.Paused, TorrentsListFragment.GetCtrlState(t.getPath()));
    }

    @Test
    public void controllerStartsAPausedTorrentAndAddsOneTheEngineLacks() throws Exception {
        // data() is given the torrent's content name and size, and the details then read 100%
        // without any download.
        File t = torrent("song.flac", MB);
        data("song.flac", MB);
        DownloadService.Controller c = controller(t);
        View details = c.findViewById(R.id.controller_name).getRootView();
        assertEquals("song.flac", text(details, R.id.controller_name));
        assertEquals("100%", text(details, R.id.controller_progress));

        // The engine loses the torrent while the list keeps it, so Start must add it back.
        // Afterwards the engine reports a state for it (5) rather than the -1 that other tests
        // read for a torrent the engine no longer has.
        DownloadService.LibTorrents.RemoveTorrent("song.flac");
        c.findViewById(R.id.button_start).performClick();
        assertEquals(ControllerState.Started, TorrentsListFragment.GetCtrlState(t.getPath()));
        assertEquals(5, DownloadService.LibTorrents.GetTorrentState("song.flac"));
        c.findViewById(R.id.button_pause).performClick();
        assertEquals(ControllerState.Paused, TorrentsListFragment.GetCtrlState(t.getPath()));

        // Open location starts a viewer on savePath followed directly by the content name, so
        // savePath is expected to end with a separator.
        c.findViewById(R.id.button_open_location).performClick();
        assertEquals(Uri.fromFile(new File(savePath + "song.flac")), shadowOf(c).getNextStartedActivity().getData());
    }

    @Test
    public void selectFilesBrowsesAndAppliesPriorities() throws Exception {
        // Three files on two levels: cd1/a.mp3, cd1/b.mp3 and c.mp3. Their engine priorities are
        // read back later in this order.
        File t = multiTorrent("album", MB, "cd1/a.mp3", "cd1/b.mp3", "c.mp3");
        DownloadService.Controller c = controller(t);
        // The details fragment must already be bound to the service, which is checked before
        // Select files is used.
        assertTrue(((ControllerFragment) c.getSupportFragmentManager().findFragmentById(R.id.details_fragment)).mIsBoundService);
        c.findViewById(R.id.button_select_files).performClick();
        // Select files starts TorrentFilesList for a result and records the content name in the
        // static TORRENT_CONTENT_NAME.
        ShadowActivity.IntentForResult select = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(TorrentFilesList.class.getName(), select.intent.getComponent().getClassName());
        assertEquals("album", TorrentFileListFragment.TORRENT_CONTENT_NAME);

        // The file screen is built from the captured intent, so it runs as if the Controller had
        // started it.
        TorrentFilesList files = Robolectric.buildActivity(TorrentFilesList.class, select.intent).setup().get();
        ListView list = (ListView) files.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("album"), names(list));
        // Clicking a directory row descends into it, and performItemClick works with a null view
        // here. The root shows only the album folder, album shows cd1 and then c.mp3, and cd1
        // shows a.mp3 and b.mp3.
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("cd1", "c.mp3"), names(list));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), names(list));
        assertTrue(text(files.getWindow().getDecorView(), R.id.dir_name).endsWith("/album/cd1"));

        ((Spinner) list.getAdapter().getView(1, null, list).findViewById(R.id.priority)).setSelection(3);
        // The spinner change on row 1 (b.mp3, position 3) is delivered through the spinner's
        // selection callback, which settle() lets run before the folder is left.
        settle();
        // ButtonUp returns to the parent folder; the view of cd1 is gone, but the priority chosen
        // there is kept.
        files.findViewById(R.id.ButtonUp).performClick();
        assertEquals(Arrays.asList("cd1", "c.mp3"), names(list));
        // A directory's row recycled for a file shows the file's priority
        View dirRow = list.getAdapter().getView(0, null, list);
        // The assertion checks visibility, so the adapter must reset the priority spinner's
        // visibility whenever it reuses a directory row as convertView for a file.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, dirRow, list).findViewById(R.id.priority).getVisibility());
        files.findViewById(R.id.ButtonApply).performClick();
        // Apply writes one byte per file in torrent order (a.mp3, b.mp3, c.mp3). The untouched
        // files stay at 1, b.mp3 carries the 7 chosen at spinner position 3, and the screen
        // finishes with RESULT_OK.
        assertArrayEquals(new byte[] { 1, 7, 1 }, DownloadService.LibTorrents.GetTorrentFilesPriority("album"));
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());

        // Unselect and Select change every file, including the two in cd1, which is not the folder
        // on screen, to 0 and to 1 respectively. Each change reaches the engine only after Apply.
        files.findViewById(R.id.ButtonUnselect).performClick();
        files.findViewById(R.id.ButtonApply).performClick();
        assertArrayEquals(new byte[] { 0, 0, 0 }, DownloadService.LibTorrents.GetTorrentFilesPriority("album"));
        files.findViewById(R.id.ButtonSelect).performClick();
        files.findViewById(R.id.ButtonApply).performClick();
        assertArrayEquals(new byte[] { 1, 1, 1 }, DownloadService.LibTorrents.GetTorrentFilesPriority("album"));
    }

    @Test
    public void optionsMenuOfListAndDetailsAndTheExitSequence() throws Exception {
        // about_us and help start a view of a URL taken from string resources, and each is checked
        // from a different screen.
        DownloadService.Controller c = controller(torrent("menu.iso", MB));
        shadowOf(c).clickMenuItem(R.id.about_us);
        assertEquals(app.getString(R.string.website_url), shadowOf(c).getNextStartedActivity().getDataString());
        TorrentsList list = TorrentsListTest.open(torrent("other.iso", MB));
        shadowOf(list).clickMenuItem(R.id.help);
        assertEquals(app.getString(R.string.help_url), shadowOf(list).getNextStartedActivity().getDataString());

        // Exit from the Controller needs no confirmation dialog, unlike MainActivity's. It sets
        // ExitState, finishes the screen, empties the static list and drops the torrent from the
        // engine, which then reports -1.
        shadowOf(c).clickMenuItem(R.id.exit);
        assertTrue(SmartTorrentApp.ExitState);
        assertTrue(c.isFinishing());
        assertTrue(TorrentsListFragment.Torrents.isEmpty());
        assertEquals(-1, DownloadService.LibTorrents.GetTorrentState("menu.iso"));
        // A screen that comes back during the exit finishes itself
        assertTrue(Robolectric.buildActivity(TorrentsList.class).setup().get().isFinishing());
    }

    /**
     * Collects each adapter item's toString(), so a row is compared by the name its item prints.
     */
    static java.util.List<String> names(ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }
}
