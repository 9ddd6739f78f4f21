package app.res;

public final class ResourceIds {
    public static final int primaryResId;
    public static final int secondaryResId;

    public ResourceIds() {
    }

    static {
        // Both ids are set once at class load; the constructor sets nothing.
        primaryResId = R.drawable.vip_f;
        secondaryResId = R.drawable.sla_wlan_ic;
    }
}
