package res;

import com.garrobex.infrastructure.R;

/**
 * The attributes of a <socialprovider> declaration (social.ProviderRegistry).
 */
public final class ProviderAttrs {
    public static final int[] SocialProvider = R.styleable.SocialProvider;
    public static final int SocialProvider_title = R.styleable.SocialProvider_providerTitle;
    public static final int SocialProvider_name = R.styleable.SocialProvider_providerName;
    public static final int SocialProvider_label = R.styleable.SocialProvider_providerLabel;
    public static final int SocialProvider_description = R.styleable.SocialProvider_providerDescription;
    public static final int SocialProvider_icon = R.styleable.SocialProvider_providerIcon;
    public static final int SocialProvider_unreadIcon = R.styleable.SocialProvider_providerUnreadIcon;
    public static final int SocialProvider_readIcon = R.styleable.SocialProvider_providerReadIcon;
    public static final int SocialProvider_iconVisible = R.styleable.SocialProvider_providerIconVisible;
    public static final int SocialProvider_soundEnabled = R.styleable.SocialProvider_providerSoundEnabled;
    public static final int SocialProvider_vibrateEnabled = R.styleable.SocialProvider_providerVibrateEnabled;
    public static final int SocialProvider_importance = R.styleable.SocialProvider_providerImportance;
    public static final int SocialProvider_showBadge = R.styleable.SocialProvider_providerShowBadge;
    public static final int SocialProvider_lightsEnabled = R.styleable.SocialProvider_providerLightsEnabled;
    public static final int SocialProvider_bypassDnd = R.styleable.SocialProvider_providerBypassDnd;
    public static final int SocialProvider_soundUri = R.styleable.SocialProvider_providerSoundUri;
    public static final int SocialProvider_enabled = R.styleable.SocialProvider_providerEnabled;

    private ProviderAttrs() {
    }
}
