package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * utility for streams.
 */
public abstract class StreamUtil {
    /**
     * reads an input stream to string.
     * @param response - the response.
     * @return a string from the stream.
     * @throws IOException - if problems arise from the streams.
     */
    public static String readStream(InputStream response) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        while((len = response.read(bytes)) != -1) {
            output.write(bytes, 0, len);
        }
        // Decodes with the platform default charset. The stream is read to its end but not closed
        // here.
        return output.toString();
    }
}
