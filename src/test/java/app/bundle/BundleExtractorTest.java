/*
 * Checks intersectCpuMask against this process's Cpus_allowed mask from /proc/self/status, so the
 * test needs Linux.
 */
package app.bundle;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class BundleExtractorTest {
    @Test
    public void cpuMaskKeepsOnlyAllowedBits() throws Exception {
        String allowed = Files.readAllLines(Paths.get("/proc/self/status")).stream()
                .filter(line -> line.startsWith("Cpus_allowed:")).findFirst().get()
                .substring("Cpus_allowed:".length()).trim().replace(",", "");
        // Commas split that field into 32-bit words. With an allowed mask of ff, for example, ff &
        // a5f0 gives a0, the lowercase hex the method must return; when no bit is shared it must
        // return an empty string.
        BigInteger kept = new BigInteger(allowed, 16).and(BigInteger.valueOf(0xA5F0));
        assertEquals(kept.signum() == 0 ? "" : kept.toString(16), BundleExtractor.intersectCpuMask("A5f0"));
        assertEquals("", BundleExtractor.intersectCpuMask("1ffff"));
        assertEquals("", BundleExtractor.intersectCpuMask("0x3"));
        assertEquals("", BundleExtractor.intersectCpuMask(null));
    }
}
