package com.garrobex.dav.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import dav.stub.CalDavStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sync.util.ConnectionTester;

@RunWith(RobolectricTestRunner.class)
public class DavCheckSettingsRemoteServiceTest {

    private static IDavCheckSettingsService bind() {
        DavCheckSettingsRemoteService service = Robolectric.buildService(DavCheckSettingsRemoteService.class).create().get();
        return IDavCheckSettingsService.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void checksFindTheCalendarAndContactsHomesOfAServer() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            IDavCheckSettingsService check = bind();
            Bundle calendar = check.hasCalendar(server.getBaseUrl(), "secret", "ann");
            assertTrue(calendar.getBoolean(ConnectionTester.KEY_RESULT));
            assertEquals(server.getBaseUrl() + "/calendars/ann/", calendar.getString(ConnectionTester.KEY_URL));
            Bundle contacts = check.hasContacts(server.getBaseUrl(), "secret", "ann");
            assertTrue(contacts.getBoolean(ConnectionTester.KEY_RESULT));
            assertEquals(server.getBaseUrl() + "/addressbooks/ann/", contacts.getString(ConnectionTester.KEY_URL));
        }
    }

    @Test
    public void aRefusedPasswordAnswersTheAuthenticationErrorCode() throws Exception {
        try (CalDavStubServer server = new CalDavStubServer("ann", "secret")) {
            Bundle result = bind().hasContacts(server.getBaseUrl(), "wrong", "ann");
            assertFalse(result.getBoolean(ConnectionTester.KEY_RESULT));
            assertEquals(4, result.getInt(ConnectionTester.KEY_ERROR_CODE));
        }
    }
}
