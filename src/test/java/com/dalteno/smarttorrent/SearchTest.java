/*
 * Runs the two-pane search screen against TorrentSitesServer, a local HTTP server started on a
 * folder of three torrents, with the piratesearch.base system property pointing the search at it.
 * Every test starts from startSites, which opens the Search fragment in a fresh MainActivity.
 * search() picks a site and a query, clicks Go, and waits until the button reads Search again
 * before reading result names from the fragment's cursor. In the ListView the first result is at
 * position 1, while the fragment's own adapter counts results from 0.
 */
package com.dalteno.smarttorrent;

import static org.junit.Assert.*;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalteno.piratesearch.TorrentSite;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import sites.TorrentSitesServer;

@Config(qualifiers = "large")
public class SearchTest extends AppTestBase {
    /**
     * Started in startSites for every test and stopped in stopSites.
     */
    private HttpServer server;
    private MainActivity main;
    private View search;

    @Before
    public void startSites() throws Exception {
        // Each torrent is moved into the sites folder as name plus .torrent. All three are 3 * MB,
        // which is why the size column starts with 3.
        File sites = tmp.newFolder("sites");
        for (String name : new String[] { "ubuntu-24.04-desktop.iso", "ubuntu-22.04-server.iso", "debian-12.iso" })
            torrent(name, 3 * MB).renameTo(new File(sites, name + ".torrent"));
        server = TorrentSitesServer.start(sites, 0);
        // The port is read from the running server, and the property holds the base URL built from
        // it.
        System.setProperty("piratesearch.base", "http://127.0.0.1:" + server.getAddress().getPort());

        main = startMain(null);
        main.findViewById(R.id.button_search).performClick();
        search = main.getSupportFragmentManager().findFragmentByTag("Search").getView();
    }

    @After
    public void stopSites() {
        server.stop(0);
        // System properties are global to the JVM, so the property is cleared to keep it out of
        // later tests.
        System.clearProperty("piratesearch.base");
    }

    /**
     * Looked up by tag on every call, since main is replaced partway through
     * queryEngineAndResultsSurviveAPause.
     */
    private ListFragment fragment() {
        return (ListFragment) main.getSupportFragmentManager().findFragmentByTag("Search");
    }

    /** Searches a site and waits for its results; gives their names. */
    private List<String> search(TorrentSite site, String query) {
        ((Spinner) search.findViewById(R.id.srcSpinner)).setSelection(site.ordinal());
        ((EditText) search.findViewById(R.id.query)).setText(query);
        search.findViewById(R.id.querygo).performClick();
        // The button text is the sign that a search has finished; results are read only once it
        // says Search again.
        waitFor(() -> "Search".equals(((Button) search.findViewById(R.id.querygo)).getText().toString()));
        List<String> names = new ArrayList<>();
        // A null list adapter means no results have been listed, and then no names are read.
        // Column 1 of each cursor row holds the torrent name.
        for (int i = 0; fragment().getListAdapter() != null && i < fragment().getListAdapter().getCount(); i++)
            names.add(((android.database.Cursor) fragment().getListAdapter().getItem(i)).getString(1));
        return names;
    }

    @Test
    public void searchButtonShowsTheSitesAndListsMatches() {
        // The spinner holds one entry per TorrentSite in ordinal order. Every site must find both
        // ubuntu torrents for the query ubuntu, and never debian-12.iso.
        assertTrue(fragment().isVisible());
        assertEquals(TorrentSite.values().length, ((Spinner) search.findViewById(R.id.srcSpinner)).getCount());
        for (TorrentSite site : TorrentSite.values()) {
            List<String> names = search(site, "ubuntu");
            assertEquals(site.name(), 2, names.size());
            assertTrue(names.contains("ubuntu-24.04-desktop.iso"));
            ListView list = fragment().getListView();
            // ListView position 1 is the first result row. It shows 0 seeders and a size starting
            // with 3.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("0", ((TextView) row.findViewById(R.id.piratesearch_seeders)).getText().toString());
            assertTrue(((TextView) row.findViewById(R.id.piratesearch_size)).getText().toString().startsWith("3"));
        }
    }

    @Test
    public void clickingAResultOfEitherKindAddsItsTorrent() {
        for (TorrentSite site : TorrentSite.values()) {
            // Sites that search magnet links look for debian-12.iso and the others look for
            // ubuntu-22.04-server.iso. The two kinds therefore add two different torrents, and the
            // final count is 2.
            String name = site.searchesMagnetLinks() ? "debian-12.iso" : "ubuntu-22.04-server.iso";
            assertEquals(1, search(site, name).size());
            ListView list = fragment().getListView();
            // Clicking the single result adds its torrent. The two-pane bottom then lists that
            // torrent's only file by name.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
            waitFor(() -> TorrentsListTest.listed(name) != null);
            assertEquals(3, TorrentsListTest.listed(name).TotalSize);
            ListView files = (ListView) main.findViewById(R.id.bottom).findViewById(android.R.id.list);
            assertEquals(Arrays.asList(name), DetailsTest.names(files));
            // Search is clicked again to bring the search fragment back for the next site.
            main.findViewById(R.id.button_search).performClick();
        }
        assertEquals(2, TorrentsListFragment.Torrents.size());
    }

    @Test
    public void queryEngineAndResultsSurviveAPause() {
        // Pausing and stopping the activity, then starting a new MainActivity, must restore the
        // query, the site that actually searched and its one result. That result must still add
        // its torrent when clicked.
        search(TorrentSite.ThePirateBay, "debian");
        // Another site picked without a search: the results keep theirs
        ((Spinner) search.findViewById(R.id.srcSpinner)).setSelection(TorrentSite.Nyaa.ordinal());
        lastMain.pause().stop();
        main = startMain(null);
        main.findViewById(R.id.button_search).performClick();
        search = main.getSupportFragmentManager().findFragmentByTag("Search").getView();
        assertEquals("debian", ((EditText) search.findViewById(R.id.query)).getText().toString());
        assertEquals(TorrentSite.ThePirateBay.ordinal(), ((Spinner) search.findViewById(R.id.srcSpinner)).getSelectedItemPosition());
        assertEquals(1, fragment().getListAdapter().getCount());
        ListView list = fragment().getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        waitFor(() -> TorrentsListTest.listed("debian-12.iso") != null);
    }

    @Test
    public void emptyQueryStartsNoSearch() {
        // With an empty query, Go leaves the button label as Search and the empty view never says
        // Searching.
        search.findViewById(R.id.querygo).performClick();
        assertEquals("Search", ((Button) search.findViewById(R.id.querygo)).getText().toString());
        assertFalse(((TextView) search.findViewById(R.id.empty)).getText().toString().startsWith("Searching"));
    }
}
