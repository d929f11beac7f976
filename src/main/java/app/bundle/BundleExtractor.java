/*
 * Unpacks the game resources listed in an index asset from the installed APK into a private
 * directory, checks each file's size and SHA-256, and records completion with marker files.
 * prepareGameBundle drives the flow. It hashes the index into a token and decides whether
 * extraction is needed. It then checks free space and copies each entry through a temporary file
 * that is renamed into place only after verification, and it writes the markers last. Status text
 * reaches the caller through notifyStatus, which looks up a public onStatus(String) on the given
 * object by reflection. intersectCpuMask stands apart from this flow.
 */
package app.bundle;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleExtractor
{
    // Copies the files listed in p3/index.json from the APK into files/game, unless the ready marker
    // still matches the index hash and every target file is present.
    public static synchronized void prepareGameBundle(Context context, Object app) throws Exception
    {
        byte[] index = readAll(context.getAssets().open("p3/index.json"));
        // The token is the lowercase hex SHA-256 of the raw index bytes, so any change to the
        // index no longer matches the stored marker and forces a new extraction.
        String token = toHex(MessageDigest.getInstance("SHA-256").digest(index));
        JSONArray entries = new JSONObject(new String(index, StandardCharsets.UTF_8)).getJSONArray("entries");
        File root = new File(context.getFilesDir(), "game");
        if(!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create game directory");
        File marker = new File(root, ".av-bundle-ready");
        // Starts true so that a missing marker forces extraction; a matching marker clears it, but
        // the size loop below can set it again.
        boolean needed = true;
        if(marker.isFile())
        {
            byte[] stored = readAll(new FileInputStream(marker));
            needed = !token.equals(new String(stored, StandardCharsets.UTF_8));
        }
        // Sums every declared size whether or not extraction runs; the sum serves both the
        // free-space check and the progress denominator.
        long total = 0;
        for(int i = 0; i < entries.length(); ++i)
        {
            JSONObject entry = entries.getJSONObject(i);
            total += entry.getLong("size");
            File output = resolveBundlePath(root, entry.getString("target"));
            // String resources may differ in length after restoration, so only their presence is checked
            if(!output.isFile() || (!entry.getString("target").startsWith("assets/published/strings/") && output.length() != entry.getLong("size"))) needed = true;
        }
        if(!needed)
        {
            notifyStatus(app, "Запуск игры…");
            return;
        }
        android.os.StatFs space = new android.os.StatFs(root.getPath());
        // Requires the whole bundle plus 128 MiB of headroom; for example, 700 MiB of entries
        // needs at least 828 MiB available.
        if(space.getAvailableBytes() < total + 128 * 1024 * 1024)
        {
            throw new IOException("Для подготовки игры нужно около 1 ГБ свободного места.");
        }
        // The ready marker is removed before anything is overwritten, so a run interrupted midway
        // is not taken as complete on the next launch.
        if(marker.exists() && !marker.delete()) throw new IOException("Cannot invalidate bundle marker");
        File strings = new File(root, ".strings-restored2");
        // The strings marker is reset here and recreated empty only after every entry has been
        // copied.
        if(strings.exists() && !strings.delete()) throw new IOException("Cannot reset strings marker");
        byte[] buffer = new byte[128 * 1024];
        long extracted = 0;
        int lastPercent = -1;
        try(ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir))
        {
            for(int i = 0; i < entries.length(); ++i)
            {
                JSONObject entry = entries.getJSONObject(i);
                ZipEntry source = apk.getEntry(entry.getString("source"));
                // Compares the zip entry's recorded uncompressed size with the index before any
                // bytes are written.
                if(source == null || source.getSize() != entry.getLong("size")) throw new IOException("Bundled file missing or damaged");
                File output = resolveBundlePath(root, entry.getString("target"));
                File parent = output.getParentFile();
                if(!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create resource directory");
                // A sibling .av-part file in the same directory lets renameTo expose the target
                // only after its content has passed the checks.
                File temporary = new File(parent, output.getName() + ".av-part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long expected = entry.getLong("size");
                long copied = 0;
                try
                {
                    try(InputStream input = apk.getInputStream(source); FileOutputStream writer = new FileOutputStream(temporary))
                    {
                        for(int count; (count = input.read(buffer)) != -1; )
                        {
                            copied += count;
                            // Stops as soon as more bytes arrive than the index declares, which
                            // bounds what one entry can write.
                            if(copied > expected) throw new IOException("Unexpected resource size");
                            writer.write(buffer, 0, count);
                            digest.update(buffer, 0, count);
                            extracted += count;
                            // Overall percentage across all entries; for example, 250 MiB
                            // extracted of 1000 MiB total gives 25. The status is sent only when
                            // the integer changes, so there are at most 101 updates.
                            int percent = (int)(extracted * 100 / total);
                            if(percent != lastPercent)
                            {
                                lastPercent = percent;
                                notifyStatus(app, "Подготовка игры — " + percent + "%\nПервый запуск. DOWNLOADS.EXAMPLE");
                            }
                        }
                        // Flushes the data to disk before the stream closes and the rename makes
                        // the file visible.
                        writer.getFD().sync();
                    }
                    // Both the byte count and the hex digest must match the index entry.
                    if(copied != expected || !toHex(digest.digest()).equals(entry.getString("sha256"))) throw new IOException("Resource integrity check failed");
                    if(!temporary.renameTo(output)) throw new IOException("Cannot publish game resource");
                }
                catch(Throwable failure)
                {
                    // Any failure, including an Error, removes the partial file and is rethrown
                    // unchanged, so the targets already published stay in place.
                    temporary.delete();
                    throw failure;
                }
            }
        }
        // Both markers are created empty, so only their existence carries meaning.
        try(FileOutputStream ready = new FileOutputStream(new File(root, ".data-ready")))
        {
            ready.getFD().sync();
        }
        try(FileOutputStream ready = new FileOutputStream(strings))
        {
            ready.getFD().sync();
        }
        // The token goes through a temporary file and is renamed last, so the ready marker appears
        // only after all resources and the other markers exist.
        File temporary = new File(root, ".av-bundle-ready.av-part");
        try(FileOutputStream writer = new FileOutputStream(temporary))
        {
            writer.write(token.getBytes(StandardCharsets.UTF_8));
            writer.getFD().sync();
        }
        if(!temporary.renameTo(marker)) throw new IOException("Cannot complete game preparation");
        notifyStatus(app, "Запуск игры…");
    }

    /**
     * Reads to end of stream in 8 KiB chunks and closes the stream even on failure; an empty
     * stream yields an empty array.
     */
    public static byte[] readAll(InputStream input) throws IOException
    {
        try(InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[8192];
            for(int count; (count = source.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    public static String toHex(byte[] bytes)
    {
        StringBuilder output = new StringBuilder();
        // Each byte is masked to 0–255 and printed as two lowercase digits with the ROOT locale,
        // so byte -1 becomes "ff"; empty input gives "".
        for(byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return output.toString();
    }

    /**
     * Only a public onStatus(String), declared or inherited, is found; a missing method or an
     * exception thrown inside it is swallowed, so status reporting never stops extraction.
     */
    public static void notifyStatus(Object app, String status) { try { Method method = app.getClass().getMethod("onStatus", String.class); method.setAccessible(true); method.invoke(app, status); } catch (ReflectiveOperationException ignored) {} }

    public static File resolveBundlePath(File root, String relative) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links; the result must start with root plus a
        // separator, so a target such as "a/../../x" or the root itself is rejected.
        File resolved = new File(root, relative);
        String base = root.getCanonicalPath() + File.separator;
        if(!resolved.getCanonicalPath().startsWith(base)) throw new IOException("Invalid bundled path");
        return resolved;
    }

    // Intersects a hex CPU mask with the Cpus_allowed mask of this process; empty when nothing is left
    public static String intersectCpuMask(String requested) {
        // Accepts 1 to 4 hex digits, so only the first 16 CPUs can be requested.
        if (requested == null || !requested.matches("[0-9a-fA-F]{1,4}")) return "";
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("Cpus_allowed:")) continue;
                // The kernel may group the mask into comma-separated words; removing the commas
                // gives one hex number. For example, requested "3c" and allowed "0f" give "c".
                String allowed = line.substring(line.indexOf(':') + 1).trim().replace(",", "");
                java.math.BigInteger result = new java.math.BigInteger(requested, 16).and(new java.math.BigInteger(allowed, 16));
                // toString(16) yields lowercase digits without leading zeros.
                return result.signum() == 0 ? "" : result.toString(16);
            }
        } catch (IOException | NumberFormatException ignored) {}
        // Reached when the file can't be read, has no Cpus_allowed line, or holds a malformed
        // mask.
        return "";
    }
}
