package com.garrobex.email.attachment.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The attachment picker shows its options; a tapped one asks for that kind of content and hands the result back. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentDisambiguationActivityTest {

    private static View findRow(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedKindIsRequestedAndItsResultGoesBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        AttachmentDisambiguationActivity activity =
                Robolectric.buildActivity(AttachmentDisambiguationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("attach")).getDialog();
        assertTrue(sheet.isShowing());

        assertTrue(findRow(sheet.getWindow().getDecorView(), "Picture").performClick());
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertTrue(!activity.isFinishing());

        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/1"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked.getData(), shadowOf(activity).getResultIntent().getData());
    }
}
