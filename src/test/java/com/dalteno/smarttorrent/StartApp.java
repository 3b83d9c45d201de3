/*
 * Boots the app under Robolectric as the launcher would and prints what the screen shows to
 * standard output. The single test first plays the system's part for the download service, so the
 * app can bind to a running instance. It then builds MainActivity with a MAIN or VIEW intent taken
 * from system properties and lets three seconds pass. Last, it prints the visible text tree of the
 * window, any dialog that is showing, and every activity the app asked to start.
 */
package com.dalteno.smarttorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, under Robolectric (README: the start command).
 * -Dstart.data: a .torrent path (file://...), an http(s) URL or a magnet link to open;
 * -Dstart.qualifiers: screen qualifiers, such as "large" for the two-pane layout.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String qualifiers = System.getProperty("start.qualifiers", "");
        // Qualifiers are set before any activity is built, so its layout is chosen for them; with
        // the empty default, Robolectric's own qualifiers stay in force.
        if (!qualifiers.isEmpty())
            RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();

        // The system's part: run the service that the app started and hand its binder to bindService
        Intent started = shadowOf(app).getNextStartedService();
        // getNextStartedService pops one intent, so only a DownloadService that was started first
        // is served here; if another service came first, this step is skipped.
        if (started != null && started.getComponent().getClassName().equals(DownloadService.class.getName())) {
            // The service gets create, then startCommand with flags 0 and start id 1, as the
            // system would call them. That same instance's binder is registered for its component,
            // so the app's bindService call reaches it.
            DownloadService service = Robolectric.buildService(DownloadService.class, started).create()
                    .startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                    service.onBind(started));
        }

        String data = System.getProperty("start.data", "");
        // With no data the launcher's MAIN intent is used. Any other string is parsed as a URI of
        // whatever scheme (file, http, magnet) and sent as VIEW.
        Intent intent = data.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(data));
        intent.setClass(app, MainActivity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 3000;
        // The condition only turns true once three seconds have passed, so this call just lets
        // that much time go by before the dump.
        AppTestBase.waitFor(() -> System.currentTimeMillis() > end);

        System.out.println("=== " + activity.getClass().getSimpleName() + " (" + (qualifiers.isEmpty() ? "default" : qualifiers) + ")");
        print(activity.getWindow().getDecorView(), "");
        // Only the most recently created dialog is looked at; an older one that is still showing
        // is not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        // Drains the recorded started-activity intents and prints each one in the order it was
        // started.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;)
            System.out.println("=== started: " + next);
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A TextView with text prints its class and text. Otherwise, a view whose class name
        // contains AdView prints a marker, so ad banners show up even though they have no text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        else if (view.getClass().getName().contains("AdView"))
            System.out.println(indent + "[AdView banner]");
        // Children are visited whatever the parent printed, and each level of nesting adds one
        // space of indent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
