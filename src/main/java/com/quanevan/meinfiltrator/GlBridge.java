/*
 * Renders the game view by replaying the most recently submitted frame of recorded GLES3 commands
 * on every draw, so one frame is redrawn until submit replaces it. replay reads int opcodes with
 * their arguments. It generates and deletes textures, framebuffers and renderbuffers and creates
 * shaders and programs itself, and passes every other op to GlOps.exec with the same Ids tables.
 * This keeps recorded ids mapped to real GL names across frames. frame is volatile so that a
 * buffer submitted from another thread is seen by the GL thread.
 */
package com.quanevan.meinfiltrator;

import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.SparseIntArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the game view: replays the latest frame of the recorded GLES3 command stream that
 * the engine submitted, on every draw.
 */
final class GlBridge implements GLSurfaceView.Renderer {

    /** Recorded object id to real GL name; an unknown id gives 0. */
    static final class Ids {
        final SparseIntArray tex = new SparseIntArray(), fbo = new SparseIntArray(), rbo = new SparseIntArray();
        final SparseIntArray prog = new SparseIntArray(), shader = new SparseIntArray();
    }

    final Ids ids = new Ids();
    private volatile ByteBuffer frame;

    /** Takes a whole frame from the engine; it replaces any frame not drawn yet. */
    void submit(ByteBuffer frame) {
        this.frame = frame;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES30.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ByteBuffer latest = frame;
        // duplicate leaves the stored buffer's position alone, so the same frame can be replayed
        // on the next draw; it does not keep the byte order, so native order is set again to match
        // how frames are written.
        if (latest != null) replay(latest.duplicate().order(ByteOrder.nativeOrder()));
    }

    /**
     * Runs commands until OP_SWAP, the end of the buffer, or an op that neither this nor GlOps
     * handles: the stream carries no lengths, so nothing after such an op can be read.
     */
    void replay(ByteBuffer c) {
        // A tail shorter than one int is ignored.
        while (c.remaining() >= 4) {
            int op = c.getInt();
            switch (op) {
                case GlOps.OP_SWAP: return;
                // Java evaluates arguments left to right, so the stream holds the object kind
                // before the recorded id.
                case GlOps.OP_GEN: object(true, c.getInt(), c.getInt()); break;
                case GlOps.OP_DELETE: object(false, c.getInt(), c.getInt()); break;
                case GlOps.OP_CREATE_SHADER: {
                    int id = c.getInt();
                    ids.shader.put(id, GLES30.glCreateShader(c.getInt()));
                    break;
                }
                case GlOps.OP_CREATE_PROGRAM: ids.prog.put(c.getInt(), GLES30.glCreateProgram()); break;
                default: if (!GlOps.exec(op, c, ids)) return;
            }
        }
    }

    /** Creates or deletes a texture, framebuffer or renderbuffer and keeps its table. */
    private void object(boolean create, int kind, int id) {
        SparseIntArray table = kind == GLES30.GL_TEXTURE ? ids.tex
                : kind == GLES30.GL_FRAMEBUFFER ? ids.fbo : kind == GLES30.GL_RENDERBUFFER ? ids.rbo : null;
        // An unknown kind does nothing, and since its two ints were already read, the next op
        // still starts in the right place.
        if (table == null) return;
        int[] name = {table.get(id)};
        if (create) {
            if (table == ids.tex) GLES30.glGenTextures(1, name, 0);
            else if (table == ids.fbo) GLES30.glGenFramebuffers(1, name, 0);
            else GLES30.glGenRenderbuffers(1, name, 0);
            table.put(id, name[0]);
        } else {
            if (table == ids.tex) GLES30.glDeleteTextures(1, name, 0);
            else if (table == ids.fbo) GLES30.glDeleteFramebuffers(1, name, 0);
            else GLES30.glDeleteRenderbuffers(1, name, 0);
            table.delete(id);
        }
    }
}
