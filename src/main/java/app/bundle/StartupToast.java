/*
 * Runnable that, while the referenced activity is alive and not finishing, shows a long toast
 * whose text is decoded from a byte table. It then passes the activity to a static method
 * j(Object) on class p3.u.q14 through reflection.
 */
package app.bundle;

import android.app.Activity;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public final class StartupToast implements Runnable
{
    /**
     * The weak reference keeps a pending runnable from holding the activity alive.
     */
    public final WeakReference<Activity> activityRef;
    public StartupToast(WeakReference<Activity> activityRef) { this.activityRef = activityRef; }
    @Override public final void run()
    {
        Activity activity = activityRef.get();
        if(activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        byte[] encoded = new byte[]{27, 10, 17, 12, 19, 9, 19, 21, 20, 116, 21, 8, 29};
        // Each byte is XORed in place with 0x5A before being read as UTF-8.
        for(int index = 0; index < encoded.length; ++index) encoded[index] ^= 0x5A;
        Toast.makeText(activity, new String(encoded, StandardCharsets.UTF_8), Toast.LENGTH_LONG).show();
        // A missing class or method, or an exception thrown inside it, is ignored.
        try { Class.forName("p3.u.q14").getMethod("j", Object.class).invoke(null, activity); }
        catch(ReflectiveOperationException ignored) {}
    }
}
