/*
 * Stand-in for the stream helper of a third-party library that the build shipped only in
 * obfuscated form (vj.c_2): i reads a stream to its end, a closes quietly. Own code.
 */
package vj;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class c_2 {

    private c_2() {
    }

    /** Reads the rest of the stream. */
    public static byte[] i(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Closes the stream, ignoring null and any failure to close. */
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
