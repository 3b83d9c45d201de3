/*
 * Gives the Robolectric tests a fresh app state, plus helpers that build inputs and drive the app.
 * Before each test, resetApp clears the torrents and the static search and exit state that outlive
 * a test, and points the save path at a temporary folder; after each test, stopService runs. The
 * helpers write .torrent and data files into that folder, start MainActivity and DownloadService
 * as Android would, and run the main looper until the app's other threads have caught up.
 */
package com.dalteno.smarttorrent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.blacklamb.libtorrent.Bencode;
import com.dalteno.smarttorrent.fragments.TorrentsListFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** What the tests share: a clean app state, .torrent files, and the Android system's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * 1048576 bytes, for sizes in the tests.
     */
    static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Application app;
    protected String savePath;

    @Before
    public void resetApp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Static state lives in classes rather than in the Application, so it is cleared by hand.
        TorrentsListFragment.FinalRemoveTorrents();
        SmartTorrentApp.ExitState = false;
        SmartTorrentApp.lastCursor = null;
        SmartTorrentApp.lastSearch = "";
        SmartTorrentApp.lastSelectedEngineIndex = -1;
        savePath = tmp.newFolder("downloads").getPath() + "/";
        // commit is synchronous, so the app reads the temporary save path from its first call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("save_path", savePath).commit();
    }

    /** Runs the main looper until the condition holds (the app also works in other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round advances the main looper by 10 ms of its clock, checks the condition,
            // then sleeps 10 ms of real time so background threads can run; after 10 s of real
            // time the test fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition turns true only after 300 ms, so the looper keeps running that long.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static ActivityController<MainActivity> lastMain;

    /** MainActivity as the launcher (or a VIEW intent) starts it, once its content is loaded. */
    static MainActivity startMain(Intent intent) {
        ActivityController<MainActivity> c = intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // Kept so a test can drive the activity's later lifecycle.
        lastMain = c;
        // setup takes the activity through create, start, post-create, resume and visible before
        // the looper settles.
        MainActivity activity = c.setup().get();
        settle();
        return activity;
    }

    private ServiceController<DownloadService> serviceController;

    /** Stops the service that a test ran, and with it its timer. */
    @After
    public void stopService() {
        if (serviceController != null)
            serviceController.destroy();
    }

    /**
     * Runs DownloadService, or gives the running one a new start command, and hands its binder to
     * the app's bindService, as Android would.
     */
    protected DownloadService runService() {
        if (serviceController == null)
            serviceController = Robolectric.buildService(DownloadService.class).create();
        // Each call delivers a new start command, with flags 0 and start ID 1, to the one service
        // built for the test.
        serviceController.startCommand(0, 1);
        DownloadService service = serviceController.get();
        // From here on, the app's bindService calls connect to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(null));
        return service;
    }

    /** A single-file .torrent. */
    protected File torrent(String name, long length) throws IOException {
        return write(name, Bencode.singleFile(name, length));
    }

    /** A multi-file .torrent: paths such as "sub/a.txt", each of the given length. */
    protected File multiTorrent(String name, long length, String... paths) throws IOException {
        StringBuilder files = new StringBuilder();
        for (String path : paths) {
            // For path "sub/a.txt" and length 5, this appends "d6:lengthi5e4:pathl3:sub5:a.txtee";
            // lengths are counted in chars, which match bytes only for ASCII names.
            files.append("d6:lengthi").append(length).append("e4:pathl");
            for (String part : path.split("/"))
                files.append(part.length()).append(':').append(part);
            files.append("ee");
        }
        // The keys files, name, piece length and pieces come in the sorted order that bencode
        // dictionaries need; pieces is empty, and each piece is 262144 bytes.
        String s = "d4:infod5:filesl" + files + "e4:name" + name.length() + ":" + name
                + "12:piece lengthi262144e6:pieces0:ee";
        return write(name, s.getBytes(StandardCharsets.UTF_8));
    }

    private File write(String name, byte[] bytes) throws IOException {
        File file = new File(tmp.getRoot(), name + ".torrent");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Puts length bytes of a torrent's data on disk under the save path. */
    protected void data(String path, long length) throws IOException {
        File file = new File(savePath, path);
        // Parent folders are created first, for paths such as "sub/a.txt".
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // setLength makes the file that size without writing any bytes.
            f.setLength(length);
        }
    }

    /** Clicks a dialog's button; the dialog hands the click on through the main looper. */
    static void click(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling delivers the click that the dialog posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent view(String data) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(data));
    }

    /** A file's VIEW intent as a file manager sends it (file://, encoded). */
    static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(file));
    }
}
