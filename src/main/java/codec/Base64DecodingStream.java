package codec;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.InputStream;

/**
 * Reads the base64 text of a stream as the bytes it encodes.
 */
public class Base64DecodingStream extends Base64InputStream {
    public Base64DecodingStream(final InputStream in) {
        super(in, Base64.DEFAULT);
    }
}
