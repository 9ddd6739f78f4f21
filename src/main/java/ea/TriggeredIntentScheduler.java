/*
 * Adapts TriggerScheduler onto TriggeredIntentUtility. It checks arguments before building a time
 * trigger and passes the utility's integer status codes through unchanged.
 */
package ea;

import android.content.Context;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TimeTriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntentUtility;

import java.util.List;

import util.Checks;

public class TriggeredIntentScheduler implements TriggerScheduler {
    private Context context;

    public TriggeredIntentScheduler(Context context) {
        this.context = context;
    }

    @Override
    public int cancelTrigger(Context context, SimpleIntent filter) {
        return TriggeredIntentUtility.cancel(context, filter);
    }

    @Override
    public TimeTriggeredIntent buildTimeTrigger(SimpleIntent filter, long due, List<Uri> uris) {
        Checks.checkNotNull(filter);
        Checks.checkNotNull(uris);
        // A time trigger needs at least one entity uri and a due time above zero.
        Checks.checkArgument(uris.size() > 0);
        Checks.checkArgument(due > 0);

        // The filter intent and due time go to the builder, and the uri list is attached as entity
        // uris.
        return new TimeTriggeredIntent.Builder(filter, due)
                .addEntityUriList(uris)
                .build();
    }

    @Override
    public int setTriggers(Context context, List<TriggeredIntent> triggers) {
        // Uses the context given to the constructor, not the context argument, unlike the two
        // cancel methods.
        return TriggeredIntentUtility.set(this.context, triggers);
    }

    @Override
    public int cancelTriggers(Context context, SimpleIntent filter, List<Uri> uris) {
        return TriggeredIntentUtility.cancel(context, filter, uris);
    }
}
