/*
 * A checkbox preference that can be shown locked. While its own enabled field is false, binding
 * forces it unchecked, shows a lock icon and disables the checkbox, and clicks go to the
 * LockedClickListener instead of toggling. setEnabled stores the value only in that private field
 * and does not call the superclass.
 */
package ui.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import resources.ResourceIds;

/*
 * Extension of {@link android.preference.CheckBoxPreference} which can lock the UI.
 */
public class LockedCheckBoxPreference extends CheckBoxPreference {

    public interface LockedClickListener {
        void onLockedClick();
    }

    private LockedClickListener clickListener;
    private Drawable lockDrawable;
    /**
     * Defaults to false, so a new instance is locked until setEnabled(true) is called.
     */
    private boolean enabled;

    public LockedCheckBoxPreference(Context context) {
        super(context);
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void setClickListener(LockedClickListener l) {
        clickListener = l;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        if (!enabled) {
            // The locked state always shows as unchecked, whatever value was set before.
            setChecked(false);
            if (lockDrawable == null) {
                // The lock icon is loaded on the first locked bind and reused on later binds.
                lockDrawable = getContext().getDrawable(ResourceIds.lockIcon);
            }
            setIcon(lockDrawable);
            CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
            checkbox.setEnabled(false);
        }
    }

    @Override
    public void onClick() {
        if (enabled) {
            super.onClick();
        } else {
            // With no listener set, a locked click does nothing.
            if (clickListener != null) {
                clickListener.onLockedClick();
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    public void setEnabled(boolean enabled) {
       if (this.enabled != enabled) {
           this.enabled = enabled;
       }

       // notifyChanged runs even when the value is unchanged, which triggers a rebind in which
       // onBindView applies the lock state.
       notifyChanged();
    }
}
