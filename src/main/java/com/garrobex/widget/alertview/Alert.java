package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that provides base functionality for alerts
 */
public abstract class Alert implements Parcelable {

    // Alert state
    AlertState state = AlertState.CREATED;

    // Cancelable property used by various alerts
    boolean cancelable = false;

    // List of actions that can be taken on the alert
    List<AlertAction> actions = new ArrayList<AlertAction>();

    /**
     * Subclasses start in CREATED, not cancelable, with an empty action list.
     */
    protected Alert() { }

    /**
     * Ensures that the alert can be modified based on its state
     */
    protected final void ensureModifiable() {
        // Only CREATED allows changes; once realized, every setter that calls this throws
        // IllegalStateException.
        if(state != AlertState.CREATED) {
            throw new IllegalStateException("Cannot modify Alert object after is has been scheduled for use");
        }
    }

    /**
     * Marks an alert as realized, after which it can no longer be modified
     */
    final void markRealized() {
        // This is a one-way change; nothing in this class sets the state back to CREATED.
        state = AlertState.REALIZED;
    }

    /**
     * Set the cancelable state of this Alert
     * @param cancelable Property to make the alert cancelable
     */
    public final void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Get the cancelable state of this alert
     * @return Flag indicating whether the alert is cancelable
     */
    final boolean isCancelable() {
        return cancelable;
    }

    /**
     * Add the given action to the list of actions associated with the alert
     * @param action Action to add to the list
     */
    public final void addAction(AlertAction action) {
        // Null and duplicate actions are added as given, and the list keeps insertion order.
        actions.add(action);
    }

    /**
     * Remove an action from the list of actions.
     *
     * @param action Action to remove from the list
     */
    public final void removeAction(AlertAction action) {
        // Only the first entry equal to the action is removed; an action not in the list is
        // ignored.
        actions.remove(action);
    }

    /**
     * Get the list of actions registered with this alert.
     * @return Return the list of actions.
     */
    final List<AlertAction> getActions() {
        // This is the live list, so changes made through it change this alert's actions.
        return actions;
    }

    /**
     * Marks the alert as realized and creates its view.
     *
     * @param context Context used to create the view
     * @param parent Parent of the alert's view
     * @param savedState Saved state (unused by the default implementation)
     * @param insets Insets for the alert
     * @return Return the view of the alert
     */
    View realizeView(Context context, ViewGroup parent, AlertView.SavedState savedState, int[] insets) {
        // The state is set before the view is built, so the alert stays locked even if createView
        // throws.
        state = AlertState.REALIZED;
        return createView(context, parent);
    }

    /**
     * Get the presenter that displays the alert.
     *
     * @return Presenter that will display the alert; null by default
     */
    protected Presenter getPresenter() {
        return null;
    }

    /**
     * Creates the view of the alert.
     *
     * Alerts must override this in order to create their view
     *
     * @param context Context used to create the view
     * @param parent Parent of the alert's view
     * @return Return the view of the alert
     */
    protected abstract View createView(Context context, ViewGroup parent);

    /**
     * Enum that has the various states an alert can be in. Used to prevent the alert from being
     * modified.
     */
    private enum AlertState {
        CREATED,    // Alert has been created
        REALIZED    // Alert has been realized and can no longer be modified
    }
}
