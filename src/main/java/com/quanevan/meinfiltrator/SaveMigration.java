/*
 * Copies save folders between the app's internal files dir and a migrate folder in its external
 * files dir. When the package name starts with the given prefix, exportIfOldInstall clears
 * migrate, copies each save root that exists, and only then writes an empty EXPORTED marker.
 * importIfPresent copies back only when that marker exists, then renames the folder to
 * migrate.done or deletes the marker, so the same export is not imported twice. Both return a
 * status message, or null when there is nothing to do.
 */
package com.quanevan.meinfiltrator;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Carries saves out of an install under the old package name on this same device. */
final class SaveMigration {
    private SaveMigration() {}

    /**
     * These are relative paths under the files dir. Nested ones such as game/saves get their
     * parent folders from the mkdirs in copyTree.
     */
    private static final String[] DIRS = {"home", "save", "game/saves", "game/files"};
    /**
     * The marker is written after all copying, so an export that fails partway leaves no marker
     * and importIfPresent ignores it.
     */
    private static final String OUT = "migrate", DONE = "EXPORTED";

    /** If this app runs under the old package name, copies its save roots into
     * external files migrate/ for the next install to import. */
    static String exportIfOldInstall(Context ctx) {
        if (!ctx.getPackageName().startsWith("com.eaprules.")) return null;
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) return "Сохранения: нет доступа к папке приложения";
        File out = new File(ext, OUT);
        try {
            // Clearing the old export first keeps files that were removed from the source from
            // being carried over.
            deleteTree(out);
            int files = 0;
            for (String d : DIRS) {
                File src = new File(ctx.getFilesDir(), d);
                if (src.isDirectory()) files += copyTree(src, new File(out, d));
            }
            // The folder is created even when no save root exists, so the marker can still be
            // written. In that case the message reports 0 files.
            if (!out.isDirectory() && !out.mkdirs()) throw new IOException("mkdir " + out);
            new FileOutputStream(new File(out, DONE)).close();
            return "Сохранения выгружены: файлов " + files + ", папка " + out.getPath();
        } catch (IOException e) {
            return "Сохранения не выгружены: " + e;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    static String importIfPresent(Context ctx) {
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) return null;
        File in = new File(ext, OUT);
        // The marker is absent if nothing was exported, if the export failed before finishing, or
        // if an earlier import already ran.
        if (!new File(in, DONE).isFile()) return null;
        try {
            int files = 0;
            for (String d : DIRS) {
                File src = new File(in, d);
                // Files with the same names overwrite existing ones, and files present only in the
                // destination are kept.
                if (src.isDirectory()) files += copyTree(src, new File(ctx.getFilesDir(), d));
            }
            // If the rename fails, removing the marker still makes later calls return null. The
            // copied files stay where they are.
            if (!in.renameTo(new File(ext, OUT + ".done"))) new File(in, DONE).delete();
            return "saves migrated from the old install: " + files + " files";
        } catch (IOException e) {
            return "saves NOT migrated: " + e;
        }
    }

    private static int copyTree(File src, File dst) throws IOException {
        File[] kids = src.listFiles();
        // listFiles gives null when src is not a readable directory. The method then returns 0 and
        // does not create dst.
        if (kids == null) return 0;
        if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("mkdir " + dst);
        int n = 0;
        for (File k : kids) {
            File to = new File(dst, k.getName());
            if (k.isDirectory()) {
                n += copyTree(k, to);
            } else if (k.isFile()) {
                try (InputStream in = new FileInputStream(k);
                     OutputStream out = new FileOutputStream(to)) {
                    byte[] buf = new byte[65536];
                    // Reading stops at -1 at end of file. n counts regular files only, not
                    // directories.
                    for (int r; (r = in.read(buf)) > 0;) out.write(buf, 0, r);
                }
                n++;
            }
        }
        return n;
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        // Children are deleted first because File.delete fails on a non-empty directory. A missing
        // path simply makes delete return false, which is ignored.
        f.delete();
    }
}
