/*
 * Builds a small strings table and checks that StringsFix adds two records with valid hashes
 * exactly once and refuses a damaged chunk. Each chunk starts with a 12-byte little-endian header:
 * a four-byte tag, the payload size and the FNV-1 hash of the payload. The payload follows the
 * header, and checkedChunk walks the chunks in order.
 */
package com.quanevan.meinfiltrator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringsFixTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ByteBuffer le(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void chunk(ByteArrayOutputStream out, String tag, byte[] payload) {
        ByteBuffer head = le(new byte[12]).put(tag.getBytes(UTF_8)).putInt(payload.length)
                .putInt(StringsFix.fnv1(payload, 0, payload.length));
        out.writeBytes(head.array());
        out.writeBytes(payload);
    }

    /** A table of "HELLO", "NO" and "YES", with an entry that points at NO (1) and YES (2). */
    static byte[] table() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer entry = le(new byte[24]).putLong(7);
        // Each of the two 8-byte records holds the shorts 1 or 2, then 0, 1, 0; after the fix the
        // test expects 3 and 4 in the second short.
        for (int key = 1; key <= 2; key++) entry.putShort((short) key).putShort((short) 0).putShort((short) 1).putShort((short) 0);
        chunk(out, "DATA", entry.array());
        // Three offset and length pairs into CDAT: 0 and 5 for HELLO, 6 and 2 for NO, 9 and 3 for
        // YES, each string ending in a zero byte.
        chunk(out, "CHDR", le(new byte[24]).putInt(0).putInt(5).putInt(6).putInt(2).putInt(9).putInt(3).array());
        chunk(out, "CDAT", "HELLO\0NO\0YES\0".getBytes(UTF_8));
        return out.toByteArray();
    }

    /** Checks the hash of the chunk at offset and returns where the next one starts. */
    private static int checkedChunk(byte[] data, int offset) {
        int size = le(data).getInt(offset + 4);
        assertEquals(StringsFix.fnv1(data, offset + 12, size), le(data).getInt(offset + 8));
        return offset + 12 + size;
    }

    @Test
    public void fixAddsBothRecordsOnceWithValidHashes() throws Exception {
        // 0x050c5d7e is the 32-bit FNV-1 hash of a, which pins FNV-1 rather than FNV-1a.
        assertEquals(0x050c5d7e, StringsFix.fnv1("a".getBytes(UTF_8), 0, 1));
        byte[] orig = table();
        File bin = new File(folder.newFolder("en"), "masseffect.bin");
        Files.write(bin.toPath(), orig);

        assertEquals(1, StringsFix.fixAll(folder.getRoot()));
        byte[] fixed = Files.readAllBytes(bin.toPath());
        // DATA takes 12 + 24 bytes, so CHDR starts at 36. Each call checks one hash and steps to
        // the next chunk, and the last chunk must end at the end of the file.
        int chdr = checkedChunk(fixed, 0), cdat = checkedChunk(fixed, chdr);
        assertEquals(fixed.length, checkedChunk(fixed, cdat));
        ByteBuffer data = le(fixed);
        // 24 + 2 × 8 = 40: the CHDR payload gained two offset and length pairs.
        assertEquals(40, data.getInt(chdr + 4));
        // The entry now names records 3 and 4, which hold the new text after the old CDAT payload.
        assertEquals(3, data.getShort(12 + 8 + 2));
        assertEquals(4, data.getShort(12 + 16 + 2));
        String[] text = {"Нет", "Да"};
        for (int k = 0; k < 2; k++) {
            int offset = data.getInt(chdr + 12 + 24 + k * 8), length = data.getInt(chdr + 12 + 28 + k * 8);
            assertEquals(text[k], new String(fixed, cdat + 12 + offset, length, UTF_8));
        }

        // A second run finds nothing to change.
        assertEquals(0, StringsFix.fixAll(folder.getRoot()));
        assertArrayEquals(fixed, Files.readAllBytes(bin.toPath()));
    }

    @Test
    public void badChunkHashIsRefused() {
        byte[] orig = table();
        // The last 13 bytes are the CDAT payload, so length - 14 is the top byte of CDAT's
        // little-endian stored hash; flipping one bit there makes the check fail.
        orig[orig.length - 14] ^= 1;
        assertNull(StringsFix.fix(orig));
    }
}
