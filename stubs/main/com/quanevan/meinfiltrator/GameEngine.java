// Stand-in for the game's native engine, a host that this project does not rebuild. It only lets
// the launcher's code run: it submits plain frames (a cycling clear colour) to the bridge in the
// recorded command-stream format, about 30 a second.
package com.quanevan.meinfiltrator;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class GameEngine extends Thread {
    private final GlBridge bridge;

    GameEngine(GlBridge bridge) {
        super("engine");
        setDaemon(true);
        this.bridge = bridge;
    }

    @Override
    public void run() {
        for (int tick = 0; ; tick++) {
            ByteBuffer frame = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
            frame.putInt(GlOps.OP_glClearColor).putFloat(tick % 90 / 90f).putFloat(0.2f).putFloat(0.4f).putFloat(1f);
            frame.putInt(GlOps.OP_glClear).putInt(GLES30.GL_COLOR_BUFFER_BIT).putInt(GlOps.OP_SWAP);
            bridge.submit((ByteBuffer) frame.flip());
            try {
                sleep(33);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
