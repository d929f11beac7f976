/*
 * Checks that saves move from an old install exactly once. A ContextWrapper that reports the old
 * package name makes exportIfOldInstall export save/slot1.sav. A real launch then imports it,
 * shows a toast with the file count and restores the content. A later importIfPresent gives null,
 * so the import does not repeat.
 */
package com.quanevan.meinfiltrator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveMigrationTest {
    @Test
    public void savesExportedByOldInstallAreImportedOnceAtLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File save = new File(app.getFilesDir(), "save/slot1.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "progress".getBytes(UTF_8));
        ContextWrapper oldInstall = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.eaprules.game";
            }
        };
        assertNotNull(SaveMigration.exportIfOldInstall(oldInstall));
        // Deleted here so that the file found after launch can only have come from the import.
        save.delete();

        MainActivityTest.launch();
        MainActivityTest.await(() -> ShadowToast.showedToast("saves migrated from the old install: 1 files"));
        assertEquals("progress", new String(Files.readAllBytes(save.toPath()), UTF_8));
        assertNull(SaveMigration.importIfPresent(app));
    }
}
