/*
 * Shows the wizard's Previous and Next buttons, using a layout chosen by argument, and forwards
 * their clicks to the host activity. Enabled states are written into the arguments bundle as well
 * as onto the buttons, so restoreState can reapply them when the view is rebuilt. Button icons are
 * tinted to match each button's enabled state.
 */
package com.garrobex.lib.belnono.ui.setup;

import app.sync.MenuResIds;
import app.sync.ResourceIds;
import app.sync.ThemeColorIds;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.dialog.StatefulFragment;

import theming.ThemeManager;

public class SetupButtonsFragment extends StatefulFragment {
    private ThemeManager themeManager;
    private ButtonsListener listener;
    private Button previousButton;
    private Button nextButton;

    /**
     * The layout id decides which buttons exist. A layout may lack either button, so every use
     * checks for null.
     */
    public static SetupButtonsFragment newInstance(int layoutId) {
        SetupButtonsFragment buttonsFragment = new SetupButtonsFragment();
        Bundle bundle = new Bundle();

        bundle.putInt("layout-id", layoutId);

        buttonsFragment.setArguments(bundle);
        return buttonsFragment;
    }

    /**
     * These keys exist only after setPreviousEnabled or setNextEnabled has run; until then the
     * buttons keep their layout defaults.
     */
    @Override
    protected void initFromArguments(Bundle args) {
        if (args.containsKey("prev-enabled") && previousButton != null) {
            previousButton.setEnabled(args.getBoolean("prev-enabled"));
            tintButtonDrawables(previousButton);
        }

        if (args.containsKey("next-enabled") && nextButton != null) {
            nextButton.setEnabled(args.getBoolean("next-enabled"));
            tintButtonDrawables(nextButton);
        }
    }

    /**
     * Reapplies the saved enabled states from the arguments, not from savedState.
     */
    @Override
    protected void restoreState(Bundle savedState) {
        Bundle args = getArguments();
        initFromArguments(args);
    }

    /**
     * Tints every compound drawable with SRC_IN so the icon takes the enabled or disabled color.
     * It does nothing until onCreateView sets themeManager.
     */
    protected void tintButtonDrawables(TextView textView) {

        if (themeManager != null) {
            Context context = textView.getContext();
            int color;

            if (textView.isEnabled()) {
                color = themeManager.resolveColor(context, MenuResIds.menuId, ThemeColorIds.buttonIconEnabled);
            } else {
                color = themeManager.resolveColor(context, MenuResIds.iconId, ThemeColorIds.buttonIconDisabled);
            }

            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Works before the view exists: the value is stored in the arguments for initFromArguments to
     * apply.
     */
    public void setNextEnabled(boolean enabled) {
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
            tintButtonDrawables(nextButton);
        }

        getArguments().putBoolean("next-enabled", enabled);
    }

    public void setPreviousEnabled(boolean enabled) {
        if (previousButton != null) {
            previousButton.setEnabled(enabled);
            tintButtonDrawables(previousButton);
        }

        getArguments().putBoolean("prev-enabled", enabled);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement ButtonsListener, or this cast throws.
        listener = (ButtonsListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        themeManager = ThemeManager.getInstance(inflater.getContext());
        Bundle args = getArguments();
        View view = inflater.inflate(args.getInt("layout-id"), container, false);

        previousButton = (Button) view.findViewById(ResourceIds.previousButton);
        nextButton = (Button) view.findViewById(ResourceIds.nextButton);

        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPrevious();
                    }
                }
            });

            tintButtonDrawables(previousButton);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onNext();
                    }
                }
            });

            tintButtonDrawables(nextButton);
        }

        return view;
    }

    @Override
    public void onDetach() {
        // After detach the listener is null, so the click handlers ignore any late clicks.
        super.onDetach();

        listener = null;
    }

    public interface ButtonsListener {
        void onNext();

        void onPrevious();
    }
}
