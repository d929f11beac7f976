package app.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * parses server responses.
 */
public class ResponseHandler implements ResponseListener {
    public final Context context;
    public ResponseHandler(Context context) {
        this.context = context;
    }

    /**
     * Exceptions and other throwables both end in MessageCenter.showFailure.
     */
    public static void showThrowableResult(Context context, Throwable fail) {
        MessageCenter.showFailure(context, fail);
    }

    public static void showJsonResult(Context context, JSONObject object) {
        MessageCenter.showResponse(context, object);
    }

    public static void showErrorResult(Context context, Exception e) {
        MessageCenter.showFailure(context, e);
    }

    /**
     * reports a failed request.
     * @param e - the error.
     */
    @Override
    public void onFailure(Throwable e) {
        // A failure is dropped without notice when MessageCenter.host is null.
        if (MessageCenter.host != null) {
            MessageCenter.handler.post(new ErrorReportTask(context, e));
        }
    }

    /**
     * parses the response as json and posts it to the handler.
     * @param response - the response body.
     */
    @Override
    public void onStream(InputStream response) {
        try {
            // The whole body is read into memory before parsing. A body that is not a JSON object
            // lands in the catch.
            String responseString = StreamUtil.readStream(response);
            JSONObject object = new JSONObject(responseString);
            // No host check on this path, unlike the failure paths, so MessageCenter.handler must
            // be set whenever a response arrives.
            MessageCenter.handler.post(new JsonResultTask(context, object));
        } catch(IOException | JSONException e) {
            if (MessageCenter.host != null) {
                MessageCenter.handler.post(new ErrorResultTask(context, e));
            }
        }
    }
}
