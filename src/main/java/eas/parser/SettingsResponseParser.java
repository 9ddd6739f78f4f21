package eas.parser;

import app.common.Logger2;
import com.garrobex.wbxml.WbxmlParser;

import java.io.IOException;
import java.io.InputStream;

public abstract class SettingsResponseParser extends WbxmlParser {

    protected int status;

    public SettingsResponseParser(InputStream in) {
        super(in);
        // Stays -1 when the response carries no 1158 element.
        status = -1;
    }

    /**
     * Get the status value returned from the attempt to set settings
     *
     * @return status value of settings attempt
     */
    public int getStatus() {
        return status;
    }

    /**
     * Called by a Settings operation to look at a Settings response.
     *
     * @throws IOException
     */
    public void parseSettings() {
        if (findTag(0) != 1157) {
            throw sneakyThrow(new IOException());
        }

        // The base class checks the root and reads 1158. Every other top-level tag goes to the
        // subclass with currentTag already set.
        while (findTag(0) != 3) {
            // Subclasses handle all other items
            if (currentTag == 1158) {
                status = getInt();
                Logger2.d("EAS", "Settings status = %d", status);
            } else {
                parseSettingsItem();
            }
        }
    }

    /**
     * Subclasses handle each top-level item other than the status.
     */
    abstract void parseSettingsItem();

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
