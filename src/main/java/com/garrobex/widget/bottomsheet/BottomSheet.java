package com.garrobex.widget.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog at the bottom of the screen: a title over a list of items, each an icon and a label.
 * Tapping an item reports its id to the listener and closes the sheet.
 */
public class BottomSheet extends Dialog {

    BottomSheet(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private final LinearLayout list;
        private DialogInterface.OnClickListener listener;
        private BottomSheet sheet;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
            this.list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }

        public Builder setTitle(int titleResId) {
            TextView title = new TextView(context);
            title.setText(titleResId);
            title.setPadding(dp(16), dp(16), dp(16), dp(8));
            list.addView(title, 0);
            return this;
        }

        public Builder addItem(final int id, int iconResId, int labelResId) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(12), dp(16), dp(12));
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconResId);
            row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
            TextView label = new TextView(context);
            label.setText(labelResId);
            label.setPadding(dp(16), 0, 0, 0);
            row.addView(label);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(sheet, id);
                    }
                    sheet.dismiss();
                }
            });
            list.addView(row);
            return this;
        }

        public Builder setOnItemClickListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet create() {
            sheet = new BottomSheet(context, themeResId);
            sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sheet.setContentView(list);
            Window window = sheet.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return sheet;
        }
    }
}
