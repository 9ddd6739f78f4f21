package reminder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A reminder chosen in the reminder picker: its type (102 location, 103 condition, 104 and the
 * picker's time options 501 to 505 time), its time and its title. It travels as a uri of the form
 * reminder://com.garrobex.reminder/TYPE?time=TIME&amp;title=TITLE.
 */
public class Reminder {

    private static final String SCHEME = "reminder";
    private static final String AUTHORITY = "com.garrobex.reminder";

    protected final long time;
    protected final int type;
    private String title;

    public Reminder(long time, int type) {
        this.time = time;
        this.type = type;
    }

    /**
     * @return the reminder the uri describes, a TimeReminder for the time types, or null when the
     * uri is no reminder uri
     */
    public static Reminder fromUri(Context context, Uri uri) {
        if (uri == null || !SCHEME.equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) {
            return null;
        }
        final int type;
        final long time;
        try {
            type = Integer.parseInt(uri.getLastPathSegment());
            final String timeParameter = uri.getQueryParameter("time");
            time = timeParameter != null ? Long.parseLong(timeParameter) : -1L;
        } catch (NumberFormatException e) {
            return null;
        }
        final Reminder reminder = isTimeType(type) ? new TimeReminder(time) : new Reminder(time, type);
        reminder.setTitle(uri.getQueryParameter("title"));
        return reminder;
    }

    private static boolean isTimeType(int type) {
        return type == 104 || (type >= 501 && type <= 505);
    }

    public int getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the title, which describes the reminder to the user
     */
    public String getDescription() {
        return title;
    }

    public Uri toUri() {
        final Uri.Builder builder = new Uri.Builder().scheme(SCHEME).authority(AUTHORITY)
                .appendPath(String.valueOf(type))
                .appendQueryParameter("time", String.valueOf(time));
        if (!TextUtils.isEmpty(title)) {
            builder.appendQueryParameter("title", title);
        }
        return builder.build();
    }

    public Uri getUri() {
        return toUri();
    }
}
