package com.garrobex.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.availability.AvailableAppListFragment;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.infrastructure.R;
import com.garrobex.licensing.service.BbciLicensePurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfrastructureUiActivityTest {
    private InfrastructureUiActivity activity;

    @Before
    public void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        activity = Robolectric.buildActivity(InfrastructureUiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private String sectionName(int sectionId) {
        View section = activity.findViewById(sectionId);
        assertEquals(View.VISIBLE, section.getVisibility());
        return ((TextView) section.findViewById(R.id.section_name)).getText().toString();
    }

    @Test
    public void opensOnMainScreenWithTitleAndSections() {
        assertEquals("Hub Services", title());
        assertEquals("Accounts", sectionName(R.id.hub_accounts));
        assertEquals("Subscription", sectionName(R.id.manage_subscription));
        assertEquals("Available apps", sectionName(R.id.available_apps));
        assertEquals("What's new", sectionName(R.id.whats_new));
        TextView installCount = activity.findViewById(R.id.available_apps).findViewById(R.id.section_description_banner);
        assertEquals("0 of 6 apps installed", installCount.getText().toString());
    }

    @Test
    public void availableAppsListLoadsTheRawJson() {
        activity.findViewById(R.id.available_apps).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content_container) instanceof AvailableAppListFragment);
        assertEquals("Available apps", title());
        RecyclerView list = activity.findViewById(R.id.suite_apps_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(7, list.getAdapter().getItemCount());
        View hub = list.getChildAt(1);
        assertEquals("Hub", ((TextView) hub.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Included with Hub+", ((TextView) hub.findViewById(R.id.app_state)).getText().toString());
        View free = list.getChildAt(6);
        assertEquals("Privacy Filter", ((TextView) free.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Free", ((TextView) free.findViewById(R.id.app_state)).getText().toString());

        hub.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.garrobex.hub", store.getDataString());
    }

    @Test
    public void subscriptionOpensThePurchaseScreenWhichClosesUnpaid() {
        activity.findViewById(R.id.manage_subscription).performClick();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(BbciLicensePurchaseActivity.class.getName(),
                activity.getPackageManager().resolveActivity(purchase, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Billing answers unpaid: the screen closes at its check.
        assertTrue(Robolectric.buildActivity(BbciLicensePurchaseActivity.class, purchase).setup().get().isFinishing());
    }

    @Test
    public void privacyPolicyMenuItemOpensTheUrl() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_privacy_policy);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.settings_privacy_policy_url), intent.getDataString());
    }

    @Test
    public void homeReturnsToTheMainScreen() {
        activity.openAvailableApps();
        assertEquals("Available apps", title());

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Hub Services", title());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content_container) instanceof MainScreenFragment);
    }
}
