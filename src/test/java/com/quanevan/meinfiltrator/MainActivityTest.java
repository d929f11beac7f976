/*
 * Drives the whole launch under Robolectric. Each test writes a fake APK with an assets/p3 index,
 * points the application's assets and sourceDir at it, launches MainActivity, waits on the status
 * line, then checks the files under filesDir/game. The other app tests share launch and await.
 * await is needed because the bundle and message threads post their results to the main looper,
 * which runs only when the test idles it.
 */
package com.quanevan.meinfiltrator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String RETRY = "Game files could not be prepared. Check free storage and launch the game again.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File game = new File(app.getFilesDir(), "game");

    @Before
    public void freeSpace() {
        // With Robolectric's 4096-byte blocks, 1 << 20 available blocks is 4 GiB, enough to pass
        // the free-space check.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 21, 1 << 20, 1 << 20);
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The timeout is checked before each idle, so a condition that never holds fails after
        // about ten seconds instead of hanging.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitStatus(MainActivity activity, String status) throws InterruptedException {
        await(() -> activity.status.getText().toString().equals(status));
    }

    /** Makes the app's APK one whose p3/index.json lists each target; damaged entries get a wrong hash. */
    private void bundle(Map<String, byte[]> files, boolean damaged) throws Exception {
        File apk = folder.newFile();
        JSONArray entries = new JSONArray();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Each file is stored under its position in the list, so the first one is
                // assets/p3/0.
                String source = "assets/p3/" + entries.length();
                // A damaged entry keeps the real bytes and size but lists the SHA-256 of an empty
                // array, so only the hash check can fail.
                byte[] hashed = damaged ? new byte[0] : file.getValue();
                entries.put(new JSONObject().put("source", source).put("target", file.getKey())
                        .put("size", file.getValue().length)
                        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hashed))));
                zip.putNextEntry(new ZipEntry(source));
                zip.write(file.getValue());
            }
            zip.putNextEntry(new ZipEntry("assets/p3/index.json"));
            zip.write(new JSONObject().put("entries", entries).toString().getBytes(UTF_8));
        }
        // addAssetPath is not public, hence the reflection; after this and the sourceDir change,
        // both lead to the new zip.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void launchPreparesBundleOnceFixesStringsAndStartsGame() throws Exception {
        byte[] table = StringsFixTest.table();
        byte[] level = "level data".getBytes(UTF_8);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("assets/published/strings/en/masseffect.bin", table);
        files.put("data/level.bin", level);
        bundle(files, false);

        MainActivity activity = launch();
        assertTrue(ShadowToast.shownToastCount() > 0);
        awaitStatus(activity, "Starting game…");
        assertTrue(new File(game, ".av-bundle-ready").isFile());
        File levelFile = new File(game, "data/level.bin");
        assertArrayEquals(level, Files.readAllBytes(levelFile.toPath()));
        File strings = new File(game, "assets/published/strings/en/masseffect.bin");
        // The string table is fixed after extraction, so its growth from the added records is
        // awaited separately.
        await(() -> strings.length() > table.length);

        // A second launch finds the bundle ready and copies nothing again.
        Files.write(levelFile.toPath(), "LEVEL DATA".getBytes(UTF_8));
        awaitStatus(launch(), "Starting game…");
        assertEquals("LEVEL DATA", new String(Files.readAllBytes(levelFile.toPath()), UTF_8));
    }

    @Test
    public void damagedEntryLeavesNoFileAndAsksToRetry() throws Exception {
        // The entry's 100 zero bytes are written intact; only the listed hash is wrong.
        bundle(Map.of("data/level.bin", new byte[100]), true);
        awaitStatus(launch(), RETRY);
        assertFalse(new File(game, "data/level.bin").exists());
        // Neither the target nor a leftover .av-part file beside it may remain, and no ready
        // marker may be written.
        assertFalse(new File(game, "data/level.bin.av-part").exists());
        assertFalse(new File(game, ".av-bundle-ready").exists());
    }

    @Test
    public void targetOutsideGameFolderIsRefused() throws Exception {
        // ../outside.bin would resolve to filesDir/outside.bin, one level above the game folder.
        bundle(Map.of("../outside.bin", new byte[10]), false);
        awaitStatus(launch(), RETRY);
        assertFalse(new File(app.getFilesDir(), "outside.bin").exists());
    }

    @Test
    public void tooLittleFreeSpaceIsShown() throws Exception {
        // 1 << 14 blocks of 4096 bytes is 64 MiB, below the roughly 1 GB that the status asks for.
        ShadowStatFs.registerStats(app.getFilesDir(), 1 << 16, 1 << 14, 1 << 14);
        awaitStatus(launch(), "About 1 GB of free storage is required to prepare the game.");
        assertFalse(new File(game, ".av-bundle-ready").exists());
    }
}
