/*
 * Form encoding turns the space into +, escapes & and =, and writes д as its two UTF-8 bytes.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UrlEncoderTest {
    @Test
    public void encodesAsAForm() {
        assertEquals("a+b%26c%3D%D0%B4", UrlEncoder.encode("a b&c=д", StandardCharsets.UTF_8));
    }
}
