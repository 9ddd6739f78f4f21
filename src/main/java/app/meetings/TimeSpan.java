/*
 * Mutable holder for a start time, end time and last-update time, all set together by the
 * constructor.
 */
package app.meetings;

public class TimeSpan {
    public long startTime;
    public long endTime;
    public long lastUpdated;

    public TimeSpan(long start, long end, long updated) {
        this.startTime = start;
        this.endTime = end;
        this.lastUpdated = updated;
    }
}
