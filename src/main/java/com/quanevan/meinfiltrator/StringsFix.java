/*
 * Patches a binary strings table so that the menu entries whose text is "NO" and "YES" point at
 * new strings "Нет" and "Да". fix finds the CHDR, CDAT and DATA chunks, each laid out as a
 * four-byte tag, a little-endian payload size, an FNV-1 hash of the payload and the payload
 * itself. It checks their bounds and hashes, appends two header entries and their text, redirects
 * one record in DATA, and rehashes all three. fixFile applies this in place to one file, and
 * fixAll applies it to each subfolder.
 */
package com.quanevan.meinfiltrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

final class StringsFix {
    private StringsFix() {
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Parallel to TEXT: the entry whose text equals KEYS[k] gets a new entry holding TEXT[k].
     */
    private static final String[] KEYS = {"NO", "YES"};
    private static final String[] TEXT = {
            "Нет",
            "Да",
    };

    /**
     * Returns false and leaves the file unchanged when fix rejects the data; returns true once the
     * patched bytes have replaced it.
     */
    static boolean fixFile(File bin) throws IOException {
        byte[] data = new byte[(int) bin.length()];
        try (FileInputStream in = new FileInputStream(bin)) {
            int offset = 0;
            // A read may return fewer bytes than asked, so this loops until the buffer is full;
            // reaching end of file earlier throws.
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    throw new IOException("short read " + bin);
                }
                offset += read;
            }
        }
        byte[] fixed = fix(data);
        if (fixed == null) {
            return false;
        }
        // Writes the result to a sibling .tmp file first and then renames it over the original.
        File tmp = new File(bin.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(fixed);
        }
        if (!tmp.renameTo(bin)) {
            throw new IOException("cannot replace " + bin);
        }
        return true;
    }

    /**
     * Searches byte by byte and returns the first index in [start, end - needle.length] where
     * needle matches, or -1.
     */
    private static int find(byte[] haystack, byte[] needle, int start, int end) {
        start = Math.max(0, start);
        search:
        while (start + needle.length <= Math.min(haystack.length, end)) {
            for (int k = 0; k < needle.length; k++) {
                if (haystack[start + k] != needle[k]) {
                    start += 1;
                    continue search;
                }
            }
            return start;
        }
        return -1;
    }

    private static int readInt32LE(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static void writeInt32LE(byte[] data, int offset, int value) {
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    private static void writeInt16LE(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * 32-bit FNV-1 multiplies by the prime and then xors each byte; int overflow gives the wrap
     * modulo 2^32.
     */
    static int fnv1(byte[] data, int offset, int count) {
        int hash = 0x811C9DC5;
        for (int k = offset; k < offset + count; k++) {
            int c = data[k] & 0xFF;
            hash = (hash * 16777619) ^ c;
        }
        return hash;
    }

    /**
     * Recomputes the hash at offset+8 over the payload at offset+12, using the size stored at
     * offset+4.
     */
    private static void rehash(byte[] data, int offset) {
        writeInt32LE(data, offset + 8, fnv1(data, offset + 12, readInt32LE(data, offset + 4)));
    }

    static byte[] fix(byte[] orig) {
        // Only the first occurrence of each tag is used, and the data is rejected if any tag is
        // missing.
        int hdr = find(orig, "CHDR".getBytes(UTF8), 0, orig.length);
        int block = find(orig, "CDAT".getBytes(UTF8), 0, orig.length);
        int data = find(orig, "DATA".getBytes(UTF8), 0, orig.length);

        if (hdr < 0 || block < 0 || data < 0) {
            return null;
        }

        int hdrSizePos = hdr + 4;
        int headers = readInt32LE(orig, hdrSizePos);
        int headerData = hdr + 12;

        // The CHDR payload must end exactly where CDAT starts; for example, CHDR at 100 with size
        // 40 needs CDAT at 152.
        if (headers <= 0 || headerData + headers != block) {
            return null;
        }

        int blockData = block + 12;
        int blockSizePos = block + 4;
        int blockSize = readInt32LE(orig, blockSizePos);

        // CDAT must be the last chunk, with its payload reaching the end of the file.
        if (blockData + blockSize != orig.length) {
            return null;
        }
        if (readInt32LE(orig, data + 8) != fnv1(orig, data + 12, readInt32LE(orig, data + 4))
                || readInt32LE(orig, hdr + 8) != fnv1(orig, headerData, headers)
                || readInt32LE(orig, block + 8) != fnv1(orig, blockData, blockSize)) {
            return null;
        }

        // Each header entry is 8 bytes, an offset into the CDAT payload followed by a length, so
        // this is the entry count and also the index the first new entry receives.
        int menuIndex = headers / 8;
        int[] keyIndex = {-1, -1};
        String text;
        for (int k = 0; k < menuIndex; k++) {
            int item = headerData + k * 8;
            int dataoffs = readInt32LE(orig, item);
            int textlen = readInt32LE(orig, item + 4);
            // Only lengths 2 and 3 can match "NO" or "YES", so other entries are skipped without
            // decoding.
            if (textlen != 3 && textlen != 2) {
                continue;
            }
            int from = blockData + dataoffs;
            if (from + textlen > orig.length) {
                return null;
            }
            text = new String(orig, from, textlen, UTF8);
            // Keeps the first matching entry for each key and ignores later duplicates.
            for (int z = 0; z < 2; z++) {
                if (keyIndex[z] < 0 && text.equals(KEYS[z])) {
                    keyIndex[z] = k;
                }
            }
        }
        if (keyIndex[0] < 0 || keyIndex[1] < 0) {
            return null;
        }

        // Two consecutive 8-byte records, NO then YES, each a 16-bit entry index followed by 0, 1,
        // 0; the match must lie between DATA's start and CHDR's start.
        ByteBuffer old = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        old.putShort((short) keyIndex[0]).putShort((short) 0).putShort((short) 1).putShort((short) 0);
        old.putShort((short) keyIndex[1]).putShort((short) 0).putShort((short) 1).putShort((short) 0);
        int entry = find(orig, old.array(), data, hdr);
        if (entry < 0) {
            return null;
        }

        ByteArrayOutputStream newText = new ByteArrayOutputStream();
        ByteBuffer newMenu = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);

        byte[] modified = orig.clone();
        // This equals the old CDAT payload size, so the new strings are addressed just past the
        // existing text.
        int textBase = orig.length - blockData;
        for (int k = 0; k < 2; k++) {
            byte[] str = TEXT[k].getBytes(UTF8);
            // Each string is followed by a zero byte: "Нет" is 6 UTF-8 bytes and "Да" is 4, so the
            // entries are (textBase, 6) and (textBase + 7, 4), and CDAT grows by 12.
            newMenu.putInt(newText.size() + textBase)
                    .putInt(str.length);
            newText.write(str, 0, str.length);
            newText.write(0);
            // Replaces the second 16-bit field of each record with the new entry index, menuIndex
            // for NO and menuIndex + 1 for YES.
            writeInt16LE(modified, entry + 2 + k * 8, menuIndex + k);
        }
        writeInt32LE(modified, hdrSizePos, headers + 16);
        writeInt32LE(modified, blockSizePos, blockSize + newText.size());

        ByteArrayOutputStream res = new ByteArrayOutputStream(modified.length + 64);
        res.write(modified, 0, block);
        // The new entries go at the end of the CHDR payload, just before the CDAT tag, which
        // shifts CDAT 16 bytes later.
        res.write(newMenu.array(), 0, 16);
        res.write(modified, block, modified.length - block);
        byte[] textBytes = newText.toByteArray();
        res.write(textBytes, 0, textBytes.length);

        byte[] result = res.toByteArray();
        // DATA and CHDR lie before the insertion and keep their offsets, while CDAT is rehashed at
        // block + 16 to follow the shift.
        rehash(result, data);
        rehash(result, hdr);
        rehash(result, block + 16);
        return result;
    }

    /**
     * Counts the files patched in the direct subfolders of stringsDir, and returns 0 when the
     * listing is null.
     */
    static int fixAll(File stringsDir) {
        File[] dirs = stringsDir.listFiles();
        if (dirs == null) {
            return 0;
        }
        int fixed = 0;
        for (File dir : dirs) {
            File bin = new File(dir, "masseffect.bin");
            // An IOException on one file is swallowed, so the remaining folders are still
            // processed.
            try {
                if (bin.isFile() && fixFile(bin)) {
                    fixed++;
                }
            } catch (IOException ignored) {
            }
        }
        return fixed;
    }
}
