/*
 * Runs the real app under Robolectric against a local HTTP server that answers the manifest's
 * message_url. It checks that a JSON answer opens the dialog, an error status toasts its body, and
 * a body that is not JSON toasts the parse failure.
 */
package app.net;

import static com.quanevan.meinfiltrator.MainActivityTest.await;
import static com.quanevan.meinfiltrator.MainActivityTest.launch;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanevan.meinfiltrator.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {
    private HttpServer server;

    /** Answers the app's message_url with this status and body, then launches the app. */
    private MainActivity launchAgainst(int status, String body) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        URL url = new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("message_url"));
        // Binds the exact host and port of message_url so the app's own request reaches it; a
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The server must be up before launch, because onCreate starts the request thread at once.
        return launch();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void messageShowsDialogWithLinkAndCloseButtons() throws Exception {
        MainActivity activity = launchAgainst(200, "{\"message\": \"<b>News</b> today\", \"url\": \"https://news.test/a\"}");
        // The dialog is posted from another thread through the main looper, so await keeps running
        // the looper until it appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        // Counting from the end skips the optional image: with a url present, the last three
        // children are the message, Open and Close.
        int last = content.getChildCount() - 1;
        // The bold tags are rendered, not shown, so only the text remains.
        assertEquals("News today", ((TextView) content.getChildAt(last - 2)).getText().toString());

        content.getChildAt(last - 1).performClick();
        // Robolectric records the started intent instead of opening a browser.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.test/a", opened.getDataString());

        content.getChildAt(last).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void errorAnswerShowsItsBodyAsToast() throws Exception {
        launchAgainst(503, "Service down for maintenance");
        await(() -> ShadowToast.showedToast("Service down for maintenance"));
    }

    @Test
    public void bodyThatIsNotJsonShowsFailureToast() throws Exception {
        launchAgainst(200, "not json");
        // The toast carries the org.json parse error's message, which names JSONObject.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("JSONObject"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }
}
