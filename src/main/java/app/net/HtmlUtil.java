package app.net;

import android.text.Html;
import android.text.Spanned;

/**
 * abstraction for the html.
 */
public abstract class HtmlUtil {
    /**
     * gets html text.
     * @param html - the html.
     * @param flag - the flag.
     * @return the result.
     */
    public static Spanned fromHtml(String html, int flag) {
        // flag is passed straight through, e.g. Html.FROM_HTML_MODE_LEGACY.
        return Html.fromHtml(html, flag);
    }
}
