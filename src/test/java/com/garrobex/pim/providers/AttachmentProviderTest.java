package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AttachmentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void tempFileIsWrittenAndReadBack() throws Exception {
        Uri temp = Uri.parse("content://com.garrobex.attachment.provider/report.txt");
        try (OutputStream out = resolver.openOutputStream(temp)) {
            out.write("quarterly".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = resolver.openInputStream(temp)) {
            assertEquals("quarterly", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("text/plain", resolver.getType(temp));
    }

    @Test
    public void pathsOutsideTheTempDirectoryAreRefused() {
        try {
            resolver.openInputStream(Uri.parse("content://com.garrobex.attachment.provider/..%2Fsecret"));
        } catch (FileNotFoundException expected) {
            return;
        }
        throw new AssertionError("no exception");
    }
}
