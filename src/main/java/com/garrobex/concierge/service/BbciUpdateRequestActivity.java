/*
 * Builds one update prompt per app from two parallel string-list extras, app names and package
 * names, paired by index. Each pair gets a text line and a button that opens the store details
 * page for that package through a market: URI. The activity finishes at once when either list is
 * absent, the name list is empty, or the sizes differ.
 */
package com.garrobex.concierge.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.ids.LayoutResourceIds;
import app.resources.ids.MiscResourceIds;
import app.resources.ids.StringRes;
import app.resources.ids.ViewResourceIds;

import java.util.ArrayList;

public class BbciUpdateRequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResourceIds.thirdLayoutResId);

        Intent intent = getIntent();

        ArrayList<String> appNames = intent
                .getStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_NAME");

        ArrayList<String> appPackages = intent
                .getStringArrayListExtra("com.garrobex.concierge.EXTRA_APP_PKG");


        // Equal sizes are needed because both lists are read at the same index below; for example,
        // two names with one package finish here instead of failing on get(1).
        if ((appNames == null) || (appPackages == null) || (appNames.size() <= 0)
                || (appNames.size() != appPackages.size())) {
            finishAndRemoveTask();
            return;
        }

        // Views are appended to this container from the layout set above, in list order.
        LinearLayout update_panel = (LinearLayout) findViewById(ViewResourceIds.secondViewResId);
        for (int i = 0; i < appNames.size(); i++) {
            // Captured as finals so each button's click listener keeps its own package name.
            final String packageName = appPackages.get(i);
            final String appName = appNames.get(i);

            TextView descriptionTextView = new TextView(BbciUpdateRequestActivity.this);
            descriptionTextView.setText(
                    String.format(getResources().getString(StringRes.updateMessageResId), appName));
            descriptionTextView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Padding is primary on the left and right, secondary on top and zero at the bottom,
            // each dimension truncated to int.
            descriptionTextView.setPadding(
                    (int) getResources().getDimension(MiscResourceIds.primaryResId),
                    (int) getResources().getDimension(MiscResourceIds.secondaryResId),
                    (int) getResources().getDimension(MiscResourceIds.primaryResId),
                    0);
            update_panel.addView(descriptionTextView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            Button btn = new Button(BbciUpdateRequestActivity.this);
            btn.setText(
                    String.format(getResources().getString(StringRes.updateButtonResId), appName));
            // The store opens only on tap; if starting the activity throws, for example when
            // nothing handles market URIs, the whole task closes instead.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        BbciUpdateRequestActivity.this
                                .startActivity(
                                        new Intent(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                        "market://details?id=" + packageName))));
                    } catch (Exception e) {
                        BbciUpdateRequestActivity.this.finishAndRemoveTask();
                    }
                }
            });
            btn.setPadding(
                    (int) getResources().getDimension(MiscResourceIds.primaryResId),
                    (int) getResources().getDimension(MiscResourceIds.secondaryResId),
                    (int) getResources().getDimension(MiscResourceIds.primaryResId),
                    0);
            // Each button is added right after its description, so the panel alternates text and
            // button for each app.
            update_panel.addView(btn, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
