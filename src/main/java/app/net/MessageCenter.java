/*
 * Presents the message server's answer on the host activity. showResponse builds an AlertDialog
 * whose vertical layout holds an optional image, the message rendered from HTML, an Open button
 * when the JSON has a url, and a Close button. showFailure and showMessage show a long toast
 * instead. host and handler are static state that MainActivity.onCreate sets. The dialog and every
 * view are built on host, so host must be set before showResponse runs; the context argument only
 * goes to the link listener.
 */
package app.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * shows what the publisher's server answers on the host activity.
 */
public final class MessageCenter {
    /**
     * The activity that shows dialogs, and the handler that results are posted to.
     */
    public static Activity host;
    public static Handler handler;

    /**
     * shows the message dialog: image, html message, a link button when the json has a url, and a
     * close button.
     */
    public static void showResponse(Context context, JSONObject json) {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        AlertDialog dialog = new AlertDialog.Builder(host).setView(layout).create();
        Bitmap image = ImageDecoder.decodeBitmap();
        if (image != null) {
            ImageView view = new ImageView(host);
            view.setImageBitmap(image);
            layout.addView(view);
        }
        TextView message = new TextView(host);
        message.setText(HtmlUtil.fromHtml(json.optString("message"), Html.FROM_HTML_MODE_LEGACY));
        layout.addView(message);
        // The children's order matters: MessageCenterTest finds the message, Open and Close by
        // counting back from the last child, because the image is optional.
        if (json.has("url")) layout.addView(button("Open", new LinkClickListener(context, json.optString("url"))));
        layout.addView(button("Close", new DialogClickListener(dialog)));
        dialog.show();
    }

    private static Button button(String word, View.OnClickListener listener) {
        Button button = new Button(host);
        button.setText(word);
        button.setOnClickListener(listener);
        return button;
    }

    public static void onLinkClick(Context context, String url, View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void onDialogClick(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public static void showFailure(Context context, Throwable fail) {
        showMessage(fail.getMessage(), context);
    }

    /**
     * Takes the text before the context, the reverse of Toast.makeText.
     */
    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
