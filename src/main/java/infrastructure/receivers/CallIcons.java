package infrastructure.receivers;

import com.garrobex.infrastructure.R;

/**
 * Icons of the call log list items and of the call log account.
 */
public final class CallIcons {
    public static final int pimproviders_ic_call_white = R.drawable.pimproviders_ic_call_white;
    public static final int pimproviders_ic_phone_incoming = R.drawable.pimproviders_ic_phone_incoming;
    public static final int pimproviders_ic_phone_missed = R.drawable.pimproviders_ic_phone_missed;
    public static final int pimproviders_ic_phone_outgoing = R.drawable.pimproviders_ic_phone_outgoing;
    public static final int pimproviders_ic_phone_video_incoming = R.drawable.pimproviders_ic_phone_video_incoming;
    public static final int pimproviders_ic_phone_video_missed = R.drawable.pimproviders_ic_phone_video_missed;
    public static final int pimproviders_ic_phone_video_outgoing = R.drawable.pimproviders_ic_phone_video_outgoing;

    private CallIcons() {
    }
}
