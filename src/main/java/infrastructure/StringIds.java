package infrastructure;

import com.garrobex.infrastructure.R;

/**
 * Name of the text message account and the subjects of MMS messages without text.
 */
public final class StringIds {
    public static final int APP_NAME = R.string.pimproviders_text_messages_app_name;
    public static final int CONTACT_LABEL = R.string.pimproviders_mms_contact;
    public static final int IMAGE_LABEL = R.string.pimproviders_mms_image;
    public static final int VIDEO_LABEL = R.string.pimproviders_mms_video;
    public static final int AUDIO_LABEL = R.string.pimproviders_mms_audio;
    public static final int FILE_LABEL = R.string.pimproviders_mms_file;

    private StringIds() {
    }
}
