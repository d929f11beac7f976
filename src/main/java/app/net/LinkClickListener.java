/*
 * Holds a context and a URL and, on any click, forwards both with the clicked view to
 * MessageCenter.onLinkClick.
 */
package app.net;

import android.content.Context;
import android.view.View;

/**
 * handles clicks.
 */
public final class LinkClickListener implements View.OnClickListener {
    public final Context context;
    public final String url;
    public LinkClickListener(Context context, String url) { this.context = context; this.url = url; }

    @Override
    public final void onClick(View view) {
        MessageCenter.onLinkClick(context, url, view);
    }
}
