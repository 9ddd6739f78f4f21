package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.infrastructure.R;

import java.util.ArrayList;

/**
 * Explains, for each permission still asked for, why the app needs it.
 */
public class LearnMoreActivity extends Activity {
    private static final String EXTRA_CONTENTS = "com.garrobex.runtimepermissions.extra.CONTENTS";
    private static final String EXTRA_LINKS = "com.garrobex.runtimepermissions.extra.LINKS";

    /**
     * The permission groups that have an explanation.
     */
    public enum LearnMoreInfo {
        CALENDAR(R.string.learn_more_calendar),
        CONTACTS(R.string.learn_more_contacts),
        PHONE(R.string.learn_more_phone),
        SMS(R.string.learn_more_sms),
        STORAGE(R.string.learn_more_storage),
        NOTIFICATIONS(R.string.learn_more_notifications);

        final int explanationRes;

        LearnMoreInfo(int explanationRes) {
            this.explanationRes = explanationRes;
        }
    }

    /**
     * contents holds the permission titles, links the group of each, index by index.
     */
    public static Intent createIntent(Context context, ArrayList<String> contents, ArrayList<LearnMoreInfo> links) {
        Intent intent = new Intent(context, LearnMoreActivity.class);
        intent.putStringArrayListExtra(EXTRA_CONTENTS, contents);
        intent.putExtra(EXTRA_LINKS, links);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.learn_more_title);

        ArrayList<String> contents = getIntent().getStringArrayListExtra(EXTRA_CONTENTS);
        ArrayList<LearnMoreInfo> links = (ArrayList<LearnMoreInfo>) getIntent().getSerializableExtra(EXTRA_LINKS);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        for (int i = 0; contents != null && i < contents.size(); i++) {
            TextView title = new TextView(this);
            title.setText(contents.get(i));
            title.setTextAppearance(android.R.style.TextAppearance_Medium);
            list.addView(title);
            LearnMoreInfo info = links != null && i < links.size() ? links.get(i) : null;
            if (info != null) {
                TextView explanation = new TextView(this);
                explanation.setText(info.explanationRes);
                explanation.setPadding(0, 0, 0, padding);
                list.addView(explanation);
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }
}
