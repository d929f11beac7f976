/*
 * Launches the game: a GLSurfaceView with a GLES3 context draws through the GlBridge, with a
 * status TextView stacked above it. onCreate sets MessageCenter's static host and main-thread
 * handler and posts the startup toast and any save-migration message. It then starts two threads:
 * a bundle thread that extracts the game files, fixes the string tables and starts the engine, and
 * a message thread that fetches the publisher's message. Worker threads report through onStatus,
 * which hops to the UI thread and localizes the text.
 */
package com.quanevan.meinfiltrator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.bundle.BundleExtractor;
import app.bundle.MessageLocalizer;
import app.bundle.StartupToast;
import app.net.HttpRequest;
import app.net.MessageCenter;
import app.net.ResponseHandler;
import app.net.ShowMessageTask;

/** The launcher: a status line over the game's GL view while the game is prepared and started. */
public final class MainActivity extends Activity {
    final GlBridge bridge = new GlBridge();
    private GLSurfaceView game;
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game = new GLSurfaceView(this);
        // Must come before setRenderer, as GLSurfaceView requires.
        game.setEGLContextClientVersion(3);
        game.setRenderer(bridge);
        status = new TextView(this);
        FrameLayout screen = new FrameLayout(this);
        screen.addView(game);
        screen.addView(status);
        setContentView(screen);

        MessageCenter.host = this;
        MessageCenter.handler = new Handler(Looper.getMainLooper());
        MessageCenter.handler.post(new StartupToast(new WeakReference<>(this)));
        String saves = SaveMigration.exportIfOldInstall(this);
        // Import runs only when nothing was exported, so at most one migration message is posted,
        // and the handler runs it after the startup toast.
        if (saves == null) saves = SaveMigration.importIfPresent(this);
        if (saves != null) MessageCenter.handler.post(new ShowMessageTask(saves, this));

        new Thread(this::prepareGame, "bundle").start();
        new Thread(() -> new HttpRequest(messageUrl(this), new ResponseHandler(this)).execute(), "message").start();
    }

    /** Called by BundleExtractor, by reflection, from the worker thread. */
    public void onStatus(String text) {
        runOnUiThread(() -> status.setText(MessageLocalizer.localize(this, text)));
    }

    private void prepareGame() {
        try {
            BundleExtractor.prepareGameBundle(this, this);
            // Runs only after the bundle is in place; an exception from either step skips the
            // engine start, and its message becomes the status.
            StringsFix.fixAll(new File(getFilesDir(), "game/assets/published/strings"));
            new GameEngine(bridge).start();
        } catch (Exception e) {
            onStatus(e.getMessage());
        }
    }

    /** The publisher's message server: manifest meta-data message_url. */
    static String messageUrl(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("message_url");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView has to be paused and resumed with the activity to stop and restart its
        // render thread.
        game.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.onResume();
    }
}
