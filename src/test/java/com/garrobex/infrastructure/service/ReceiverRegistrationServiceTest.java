package com.garrobex.infrastructure.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garrobex.account.service.AccountBroadcastReceiver;
import com.garrobex.infrastructure.receiver.StartupBootReceiver;
import com.garrobex.security.secureemail.receiver.SecureEmailStorageChangedReceiver;
import com.garrobex.triggeredintent.service.DateChangedReceiver;

import infrastructure.receivers.ChangeReceiver;
import pim.broadcast.PimIntentRebroadcaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ReceiverRegistrationServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private Set<Class<?>> registered() {
        return shadowOf(application).getRegisteredReceivers().stream()
                .map(wrapper -> (Class<?>) wrapper.broadcastReceiver.getClass()).collect(Collectors.toSet());
    }

    @Test
    public void theServiceRegistersItsReceiversInTheForegroundAndReleasesThem() {
        int before = shadowOf(application).getRegisteredReceivers().size();
        ServiceController<ReceiverRegistrationService> controller =
                Robolectric.buildService(ReceiverRegistrationService.class).create();
        assertTrue(shadowOf(controller.get()).isLastForegroundNotificationAttached());
        assertTrue(registered().containsAll(List.of(PimIntentRebroadcaster.class, ChangeReceiver.class,
                AccountBroadcastReceiver.class, SecureEmailStorageChangedReceiver.class, DateChangedReceiver.class)));

        // The rebroadcaster holds three filters; each of the other four holds one.
        assertEquals(before + 7, shadowOf(application).getRegisteredReceivers().size());

        controller.destroy();
        assertEquals(before, shadowOf(application).getRegisteredReceivers().size());
    }

    @Test
    public void bootStartsTheService() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(application.getPackageManager().queryBroadcastReceivers(new Intent(boot).setPackage(application.getPackageName()), 0)
                .stream().anyMatch(r -> StartupBootReceiver.class.getName().equals(r.activityInfo.name)));
        new StartupBootReceiver().onReceive(application, boot);
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null
                && !ReceiverRegistrationService.class.getName().equals(started.getComponent().getClassName())) {
        }
        assertNotNull(started);
    }
}
