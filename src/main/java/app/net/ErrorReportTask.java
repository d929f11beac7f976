package app.net;

import android.content.Context;

/**
 * runnable to deliver a failure to the handler's thread.
 */
public final class ErrorReportTask implements Runnable {
    public final Context context;
    public final Throwable error;

    public ErrorReportTask(Context context, Throwable error) {
        this.context = context;
        this.error = error;
    }

    /**
     * Accepts any Throwable, unlike ErrorResultTask; ResponseHandler.onFailure posts this one.
     */
    @Override
    public final void run() {
        ResponseHandler.showThrowableResult(context, error);
    }
}
