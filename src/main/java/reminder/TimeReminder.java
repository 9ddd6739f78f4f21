package reminder;

/**
 * A reminder at a time (type 104).
 */
public class TimeReminder extends Reminder {

    public TimeReminder(long time) {
        super(time, 104);
    }

    public long getTime() {
        return time;
    }
}
