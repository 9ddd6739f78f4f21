package resources;

import com.garrobex.infrastructure.R;

/**
 * Icons of the attachment picker's options.
 */
public final class IconIds {
    public static final int iconImage = R.drawable.email_ic_attach_image;
    public static final int iconVideo = R.drawable.email_ic_attach_video;
    public static final int iconAudio = R.drawable.email_ic_attach_audio;
    public static final int iconFile = R.drawable.email_ic_attach_file;
    public static final int iconContact = R.drawable.email_ic_attach_contact;
    public static final int iconCamera = R.drawable.email_ic_attach_camera;
    public static final int iconOther = R.drawable.email_ic_attach_other;
    public static final int ic_add = R.drawable.dav_ic_add;

    private IconIds() {
    }
}
