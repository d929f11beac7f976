package app.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * util class to unescape a base64'd image and turn into a bitmap.
 */
public abstract class ImageDecoder {
    /**
     * converts the escaped string
     * @return - the requested bitmap.
     */
    public static Bitmap decodeBitmap() {
        String base64 = "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAKklEQVR42mOQizpBU8QwasGoBaMWjFowasGoBaMWjFowasGoBaMWDBULACrBAEyTdwi8AAAAAElFTkSuQmCC";
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        InputStream stream = new ByteArrayInputStream(bytes);
        // decodeStream returns null rather than throwing when the bytes are not a decodable image,
        // so callers must handle null.
        return BitmapFactory.decodeStream(stream);
    }
}
