package app.net;

import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * util class to encode urls.
 */
public abstract class UrlEncoder {
    /**
     * encodes url.
     * @param url - url.
     * @return encoded url.
     */
    public static String encode(String url, Charset charset) {
        // Produces form encoding, so a space becomes "+" and not "%20".
        return URLEncoder.encode(url, charset);
    }
}
