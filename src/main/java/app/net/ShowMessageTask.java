/*
 * Packs a message and a context into a Runnable that, when run, calls MessageCenter.showMessage
 * with both on the running thread.
 */
package app.net;

import android.content.Context;

/**
 * task to show a message.
 */
public final class ShowMessageTask implements Runnable {
    public final String message;
    public final Context context;
    public ShowMessageTask(String message, Context context) {
        this.message = message;
        this.context = context;
    }

    @Override
    public final void run() {
        MessageCenter.showMessage(message, context);
    }
}
