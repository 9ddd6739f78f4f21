/*
 * Bound service whose binder lets a client test whether a user name, password and domain reach a
 * contacts or calendar server. Each call picks a host check or a URL check from the user name and
 * returns ConnectionTester's Bundle. Any exception is logged and turned into a null result.
 */
package com.garrobex.dav.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import common.AppLogger;

import sync.util.ConnectionTester;

import org.apache.commons.lang3.StringUtils;

public class DavCheckSettingsRemoteService extends Service {

    /**
     * Created once per service instance and handed to every client that binds.
     */
    private IDavCheckSettingsService.Stub binder = new IDavCheckSettingsService.Stub() {

        @Override
        public Bundle hasContacts(String userName, String password, String domain) {
            Bundle retBundle;
            try {
                // A value holding "://" is checked as a full URL.
                if (!StringUtils.isNotEmpty(userName) || !userName.contains("://")) {
                    retBundle = ConnectionTester.checkContactsHost(getApplicationContext(),
                            userName, -1, 1, password, domain);
                } else {
                    retBundle = ConnectionTester.checkContactsUrl(getApplicationContext(),
                            userName, password, domain);
                }
                return retBundle;
            } catch (Exception e) {
                AppLogger.error("DavCheckSettingsRemoteService",
                        e, "hasContacts: Exception thrown checking for contacts.");
            }
            // Reached only after an exception, so callers must treat null as a failed check rather
            // than a negative answer.
            return null;
        }

        @Override
        public Bundle hasCalendar(String userName, String password, String domain) {
            Bundle retBundle;
            try {
                // Same selection as hasContacts: empty, null or scheme-less values go to the host
                // check, anything holding "://" to the URL check.
                if (!StringUtils.isNotEmpty(userName) || !userName.contains("://")) {
                    retBundle = ConnectionTester.checkCalendarHost(getApplicationContext(),
                            userName, -1, 1, password, domain);
                } else {
                    retBundle = ConnectionTester.checkCalendarUrl(getApplicationContext(),
                            userName, password, domain);
                }
                return retBundle;
            } catch (Exception e) {
                AppLogger.error("DavCheckSettingsRemoteService",
                        e, "hasCalendar: Exception thrown checking for calendar.");
            }
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

}
