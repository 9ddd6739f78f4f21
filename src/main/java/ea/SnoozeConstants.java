/*
 * Fixed receiver component that the snooze trigger intents built in this package are addressed to.
 */
package ea;

import android.content.ComponentName;

public interface SnoozeConstants {
    /**
     * Snooze Trigger Component.
     */
    ComponentName snoozeTriggerComponent = new ComponentName("com.garrobex.infrastructure", "com.garrobex.pim.providers.SnoozeTriggerReceiver");
}
