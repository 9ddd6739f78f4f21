package app.device2;

import java.io.File;

/**
 * Where downloaded item content is kept until it is stored.
 */
public final class ItemSchema {
    private ItemSchema() {
    }

    /** The process's temporary directory. */
    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
