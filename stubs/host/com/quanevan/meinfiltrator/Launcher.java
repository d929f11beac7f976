// Stand-in for the device: starts MainActivity under Robolectric, the Android host here, and prints
// what the screen shows (the status line, toasts, the message dialog's text). It starts the message
// server stand-in and registers the device's free space; it does nothing else for the app.
package com.quanevan.meinfiltrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: 4 GiB free on the app's storage.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 21, 1 << 20, 1 << 20);
        HttpServer server = MessageServer.start(new URL(MainActivity.messageUrl(app)), Paths.get("stubs", "message.json"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            watch((TextView) screen.getChildAt(1));
        } finally {
            server.stop(0);
        }
    }

    /** Runs the main looper until nothing new has shown for two seconds, printing what shows. */
    private static void watch(TextView status) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String shownStatus = "";
        int toasts = 0;
        AlertDialog dialog = null;
        // Unlike a device, which keeps the activity running, this stops after two seconds with
        // nothing new shown, and the message server stops right after, so anything that would show
        // later is never printed.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 2000; ) {
            if (looper.isIdle()) Thread.sleep(20); else looper.runOneTask();
            boolean changed = false;
            if (!status.getText().toString().equals(shownStatus)) {
                shownStatus = status.getText().toString();
                System.out.println("status: " + shownStatus.replace("\n", " / "));
                changed = true;
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                changed = true;
            }
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                List<String> texts = new ArrayList<>();
                ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
                for (int i = 0; i < content.getChildCount(); i++) {
                    if (content.getChildAt(i) instanceof TextView) texts.add(((TextView) content.getChildAt(i)).getText().toString());
                }
                System.out.println("dialog: " + String.join(" | ", texts).replace("\n", " / "));
                changed = true;
            }
            if (changed) quietSince = System.currentTimeMillis();
        }
    }
}
