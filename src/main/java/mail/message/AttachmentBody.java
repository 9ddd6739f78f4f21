/*
 * Holds a message body in a temporary file. getOutputStream creates the file and returns a stream
 * to fill it. getInputStream reads it back through a wrapper that deletes the file once closed.
 * getOutputStream must run first because tempFile is only assigned there, and each call replaces
 * the file.
 */
package mail.message;

import com.garrobex.email.mail.Body;
import com.garrobex.email.mail.MessagingException;

import app.device2.ItemSchema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentBody implements Body {
    private File tempFile;

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return  new DeleteOnCloseInputStream(new FileInputStream(tempFile));
        } catch (IOException e) {
            throw new MessagingException("Unable to open body", e);
        }
    }

    public OutputStream getOutputStream() throws IOException {
        tempFile = File.createTempFile("body", null, ItemSchema.getTempDirectory());
        // Backstop in case the body is never read and closed.
        tempFile.deleteOnExit();
        return new FileOutputStream(tempFile);
    }

    class DeleteOnCloseInputStream extends FilterInputStream {
        public DeleteOnCloseInputStream(InputStream stream) {
            super(stream);
        }

        @Override
        public void close() throws IOException {
            super.close();
            // Deleting after super.close releases the file handle first; after this the body
            // cannot be read again.
            tempFile.delete();
        }
    }
}
