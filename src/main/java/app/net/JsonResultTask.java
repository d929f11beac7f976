package app.net;

import android.content.Context;

import org.json.JSONObject;

/**
 * runnable to deliver json to the handler's thread.
 */
public final class JsonResultTask implements Runnable {
    public final Context context;
    public final JSONObject json;

    public JsonResultTask(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
    }

    /**
     * Posted to MessageCenter.handler, so showJsonResult runs on that handler's thread and not the
     * poster's.
     */
    @Override
    public final void run() {
        ResponseHandler.showJsonResult(context, json);
    }
}
