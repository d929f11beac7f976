/*
 * Receives either the body stream or the failure of an HttpRequest.
 */
package app.net;

import java.io.InputStream;

/**
 * handles responses.
 */
public interface ResponseListener {
    void onStream(InputStream stream);
    void onFailure(Throwable fail);
}
