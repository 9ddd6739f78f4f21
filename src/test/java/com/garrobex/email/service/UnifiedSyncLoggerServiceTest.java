package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class UnifiedSyncLoggerServiceTest {

    @Test
    public void dumpsWhatTheEmailServiceLogged() {
        UnifiedSyncLoggerService logger = Robolectric.buildService(UnifiedSyncLoggerService.class).create().get();
        assertEquals(Service.START_STICKY, logger.onStartCommand(new Intent(), 0, 1));

        ImapPopEmailService imap = (ImapPopEmailService) Robolectric.setupService(ImapService.class).onBind(new Intent());
        imap.emptyTrash(42L);

        StringWriter out = new StringWriter();
        // As dumpsys calls it.
        ReflectionHelpers.callInstanceMethod(Service.class, logger, "dump",
                ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(PrintWriter.class, new PrintWriter(out)),
                ClassParameter.from(String[].class, new String[0]));
        assertTrue(out.toString(), out.toString().contains("E/BBImapPop: Unable to send mail, account is null for id 42"));
    }
}
