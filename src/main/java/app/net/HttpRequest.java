/*
 * Builds one HTTP request in the constructor and sends it in execute, reporting each outcome to a
 * ResponseListener. The constructor opens the connection, sets 8-second connect and read timeouts
 * and a request method decoded from encodedChars. Any failure there goes to onFailure, and if it
 * happens before the connection opens, conn stays null and execute does nothing.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http request controller.
 */
public class HttpRequest {
    /**
     * Shared by both decodeChars calls: the first reads 3 values from index 0, the second 20 from
     * index 3, each with its own xor value.
     */
    private static final short[] encodedChars = new short[]{
    3194, 3192, 3177, 2809, 2757, 2759, 2767, 2782, 2754, 2755, 2756, 2765, 2698,
    2781, 2767, 2756, 2782, 2698, 2781, 2776, 2757, 2756, 2765
    };

    public final ResponseListener listener;
    public HttpURLConnection conn;
    public final boolean isConnected() { return conn != null; }

    /**
     * opens a connection to the url and sets the listener.
     * @param urlStr - the url to connect to.
     * @param listener - where to respond to.
     */
    public HttpRequest(String urlStr, ResponseListener listener) {
        this.conn = null;
        this.listener = listener;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod(StringDecoderC.decodeChars(encodedChars, 0b0, 0b11, 0b110000111101));
        } catch (Throwable e) {
            listener.onFailure(e);
        }
    }

    /**
     * executes the request.
     */
    public void execute() {
        if (isConnected()) {
            try {
                conn.connect();
                int responseCode = conn.getResponseCode();
                // Only 200 to 299 count as success.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    // try-with-resources closes the body stream once onStream returns, so the
                    // listener must read it before returning.
                    try(InputStream input = conn.getInputStream()) {
                        listener.onStream(input);
                    }
                } else {
                    try (InputStream response = conn.getErrorStream()) {
                        if (response != null) {
                            String errorMessage = StreamUtil.readStream(response);
                            listener.onFailure(new IOException(errorMessage));
                        } else {
                            // The server sent no error body, so the message comes from the rest of
                            // encodedChars instead.
                            listener.onFailure(new IOException(StringDecoderD.decodeChars(encodedChars, 0b11, 0b10100, 0b101010101010)));
                        }
                    }
                }
            } catch (Throwable e) {
                listener.onFailure(e);
            } finally {
                // Runs after success and after any failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }
}
