/*
 * Replays hand-built frames through GlBridge and compares the GL calls that reach GLES with an
 * expected list. RecordingGl shadows GLES20, and the bridge's GLES30 calls land here because
 * GLES30 inherits those methods from GLES20. Generated names come from a static counter that the
 * test resets to 100. The recorded list is static and cleared on each draw, so it must be read
 * before the next draw.
 */
package com.quanevan.meinfiltrator;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlBridgeTest.RecordingGl.class)
public class GlBridgeTest {
    /** Records the GL calls that reach GLES; generated names count up from 100. */
    @Implements(GLES20.class)
    public static class RecordingGl {
        static final List<String> calls = new ArrayList<>();
        static int next = 100;

        private static void gen(String call, int[] names, int offset) {
            names[offset] = next++;
            calls.add(call + " " + names[offset]);
        }

        @Implementation
        protected static void glGenTextures(int n, int[] names, int offset) {
            gen("genTexture", names, offset);
        }

        @Implementation
        protected static void glGenFramebuffers(int n, int[] names, int offset) {
            gen("genFramebuffer", names, offset);
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] names, int offset) {
            calls.add("deleteTexture " + names[offset]);
        }

        @Implementation
        protected static void glBindTexture(int target, int name) {
            calls.add("bindTexture " + target + " " + name);
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int name) {
            calls.add("bindFramebuffer " + target + " " + name);
        }

        @Implementation
        protected static void glClearColor(float r, float g, float b, float a) {
            calls.add("clearColor " + r + " " + g + " " + b + " " + a);
        }

        @Implementation
        protected static void glViewport(int x, int y, int w, int h) {
            calls.add("viewport " + x + " " + y + " " + w + " " + h);
        }

        @Implementation
        protected static void glClear(int mask) {
            calls.add("clear " + mask);
        }
    }

    private static ByteBuffer frame() {
        // 256 bytes is enough for the longest frame here, and native order matches how onDrawFrame
        // reads.
        return ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
    }

    private static List<String> draw(GlBridge bridge, ByteBuffer frame) {
        RecordingGl.calls.clear();
        // flip sets the limit to what was written and the position to 0, so replay sees exactly
        // the commands put in.
        bridge.submit((ByteBuffer) frame.flip());
        // onDrawFrame does not use its GL10 argument, so null is enough.
        bridge.onDrawFrame(null);
        return RecordingGl.calls;
    }

    @Test
    public void frameReachesGlWithRealNamesUntilSwap() {
        GlBridge bridge = new GlBridge();
        RecordingGl.next = 100;
        ByteBuffer f = frame();
        // Textures and framebuffers have separate tables, so recorded id 7 gets 100 as a texture
        // and 101 as a framebuffer, and the binds below are translated to those names.
        f.putInt(GlOps.OP_GEN).putInt(GLES30.GL_TEXTURE).putInt(7);
        f.putInt(GlOps.OP_GEN).putInt(GLES30.GL_FRAMEBUFFER).putInt(7);
        f.putInt(GlOps.OP_glBindTexture).putInt(GLES30.GL_TEXTURE_2D).putInt(7);
        f.putInt(GlOps.OP_glBindFramebuffer).putInt(GLES30.GL_FRAMEBUFFER).putInt(7);
        f.putInt(GlOps.OP_glClearColor).putFloat(0.25f).putFloat(0.5f).putFloat(0.75f).putFloat(1f);
        f.putInt(GlOps.OP_glViewport).putInt(1).putInt(2).putInt(640).putInt(480);
        f.putInt(GlOps.OP_glClear).putInt(GLES30.GL_COLOR_BUFFER_BIT);
        // Nothing after OP_SWAP runs, so the depth clear is never recorded; 3553, 36160 and 16384
        // are GL_TEXTURE_2D, GL_FRAMEBUFFER and GL_COLOR_BUFFER_BIT.
        f.putInt(GlOps.OP_SWAP).putInt(GlOps.OP_glClear).putInt(GLES30.GL_DEPTH_BUFFER_BIT);
        assertEquals(List.of("genTexture 100", "genFramebuffer 101", "bindTexture 3553 100", "bindFramebuffer 36160 101",
                "clearColor 0.25 0.5 0.75 1.0", "viewport 1 2 640 480", "clear 16384"), draw(bridge, f));

        // Deleting the texture drops its name; an op that neither part handles ends the frame.
        f = frame();
        f.putInt(GlOps.OP_DELETE).putInt(GLES30.GL_TEXTURE).putInt(7);
        f.putInt(GlOps.OP_glBindTexture).putInt(GLES30.GL_TEXTURE_2D).putInt(7);
        f.putInt(GlOps.OP_DRAW_ARRAYS).putInt(GlOps.OP_glClear).putInt(GLES30.GL_COLOR_BUFFER_BIT);
        // The same bridge keeps its tables between frames, so deleting id 7 deletes name 100, and
        // id 7 then binds as 0.
        assertEquals(List.of("deleteTexture 100", "bindTexture 3553 0"), draw(bridge, f));
    }
}
