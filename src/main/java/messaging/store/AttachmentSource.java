package messaging.store;

import android.net.Uri;

/**
 * An AttachmentSource builds the {@link Uri}s for files that are
 * attached to a message.
 */
public interface AttachmentSource
{
    /**
     * Takes a {@link Uri}, its name, its MIME type and its stream status, and
     * generates a {@link Uri} for the attachment.
     *
     * @param path
     * The {@link Uri} to attach
     * @param name
     * The name of the attached file
     * @param type
     * The MIME type of the attached file
     * @param isStream
     * Whether or not the {@link Uri} is a stream
     * @return
     * A {@link Uri} for the attachment
     */
    Uri buildUri(Uri path, String name, String type, boolean isStream);

    /**
     * Resets this {@link AttachmentSource}.
     */
    void reset();
}
