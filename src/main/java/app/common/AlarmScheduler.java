/*
 * Wraps the system AlarmManager to schedule and cancel alarms that may fire while the device is
 * idle, using exact timing only when the platform allows it.
 */
package app.common;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class AlarmScheduler {
    public final AlarmManager alarmManager;

    private AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static AlarmScheduler create(Context context) {
        return new AlarmScheduler(context);
    }

    public boolean canScheduleExact() {
        // Below Android S exact alarms need no runtime grant, so older versions always report
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? alarmManager.canScheduleExactAlarms() : true;
    }

    public void cancel(PendingIntent pendingIntent) {
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The lint check is suppressed because schedule checks canScheduleExact at runtime before
     * choosing the exact call.
     */
    @SuppressLint("MissingPermission")
    public void schedule(int type, long triggerAtMillis, PendingIntent pendingIntent) {
        if (canScheduleExact()) {
            alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        } else {
            // Without the exact-alarm grant the inexact idle variant is used, so the alarm is
            // still set and the system may delay it.
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, pendingIntent);
        }
    }
}
