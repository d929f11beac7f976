/*
 * Wraps a context and an exception as a Runnable; ResponseHandler.onStream posts it to
 * MessageCenter.handler, and running it hands both to ResponseHandler.showErrorResult.
 */
package app.net;

import android.content.Context;

/**
 * runnable to deliver error to the handler's thread.
 */
public final class ErrorResultTask implements Runnable {
    public final Context context;
    public final Exception error;

    public ErrorResultTask(Context context, Exception error) {
        this.context = context;
        this.error = error;
    }

    @Override
    public final void run() {
        ResponseHandler.showErrorResult(context, error);
    }
}
