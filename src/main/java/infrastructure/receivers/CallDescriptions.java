package infrastructure.receivers;

import com.garrobex.infrastructure.R;

/**
 * Descriptions of the call log list item states, which the registry takes as template ids.
 */
public final class CallDescriptions {
    public static final int pimproviders_cd_phone_incoming = R.string.pimproviders_cd_phone_incoming;
    public static final int pimproviders_cd_phone_incoming_video = R.string.pimproviders_cd_phone_incoming_video;
    public static final int pimproviders_cd_phone_missed = R.string.pimproviders_cd_phone_missed;
    public static final int pimproviders_cd_phone_missed_video = R.string.pimproviders_cd_phone_missed_video;
    public static final int pimproviders_cd_phone_outgoing = R.string.pimproviders_cd_phone_outgoing;
    public static final int pimproviders_cd_phone_outgoing_video = R.string.pimproviders_cd_phone_outgoing_video;

    private CallDescriptions() {
    }
}
