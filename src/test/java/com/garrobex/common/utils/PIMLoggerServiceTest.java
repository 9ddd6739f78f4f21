package com.garrobex.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import app.common.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class PIMLoggerServiceTest {

    private static String dump(PIMLoggerService service, String... args) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), args);
        return out.toString();
    }

    @Test
    public void dumpsTheLinesTheProgramLogged() {
        PIMLoggerService service = Robolectric.buildService(PIMLoggerService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));

        Logger2.warn("PIMLoggerServiceTest", "sync of %s failed", "calendar");

        assertTrue(dump(service).contains("W/PIMLoggerServiceTest: sync of calendar failed"));
    }

    @Test
    public void onlyOneArgumentDumpsMoreThanTheLastLines() {
        PIMLoggerService service = Robolectric.buildService(PIMLoggerService.class).create().get();
        Logger2.warn("PIMLoggerServiceTest", "first line");
        for (int i = 0; i < 250; i++) {
            Logger2.warn("PIMLoggerServiceTest", "line %d", i);
        }

        assertFalse(dump(service).contains("first line"));
        assertFalse(dump(service, "a", "b").contains("first line"));
        assertTrue(dump(service, "all").contains("first line"));
    }
}
