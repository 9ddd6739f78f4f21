package ea;

import android.content.Context;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TimeTriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntent;

import java.util.List;

/**
 * Seam between snooze code and the trigger scheduling service. Every int result uses 0 for
 * success, and callers treat any other value as failure. buildTimeTrigger only builds a trigger;
 * nothing is scheduled until that trigger is passed to setTriggers.
 */
public interface TriggerScheduler {

    /**
     * Cancel a trigger based on the Intent.
     * @param context The context
     * @param intent The filter to of the trigger to cancel.
     * @return result of operation, 0 indicates success.
     */
    int cancelTrigger(Context context, SimpleIntent intent);

    /**
     * Builds a {@link TimeTriggeredIntent} for the {@paramref intent} to fire at {@paramref when}.
     * @param intent The intent to fire at the time specified in {@paramref when}.
     * @param when The time at which to trigger the intent.
     * @param uris The URIs of the items to snooze and trigger with
     * @return A time triggered intent for the system to schedule.
     */
    TimeTriggeredIntent buildTimeTrigger(SimpleIntent intent, long when, List<Uri> uris);

    /**
     * Sets alarm(s) for a list of triggered intents.
     * @param context The context
     * @param triggeredIntents List of triggered intents to be scheduled.
     * @return result of operation, 0 indicates success.
     */
    int setTriggers(Context context, List<TriggeredIntent> triggeredIntents);

    /**
     * Cancels any matching alarms for the {@paramref uris}.
     * @param context The context
     * @param filter The intent of the alarm to cancel.
     * @param uris The URIs to match against
     * @return result of operation, 0 indicates success.
     */
    int cancelTriggers(Context context, SimpleIntent filter, List<Uri> uris);
}
