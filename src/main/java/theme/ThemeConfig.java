package theme;

/**
 * The styles of one theme flavour: its main style and the variants without action bar and for
 * dark mode.
 */
public final class ThemeConfig {
    public final String flavour;
    public final int style;
    public final int noActionBarStyle;
    public final int darkStyle;
    public final int darkNoActionBarStyle;

    private ThemeConfig(ThemeConfigBuilder builder) {
        flavour = builder.flavour;
        style = builder.style;
        noActionBarStyle = builder.noActionBarStyle;
        darkStyle = builder.darkStyle;
        darkNoActionBarStyle = builder.darkNoActionBarStyle;
    }

    public static class ThemeConfigBuilder {
        private final String flavour;
        private final int style;
        private int noActionBarStyle;
        private int darkStyle;
        private int darkNoActionBarStyle;

        public ThemeConfigBuilder(String flavour, int style) {
            this.flavour = flavour;
            this.style = style;
        }

        public ThemeConfigBuilder setNoActionBarStyle(int noActionBarStyle) {
            this.noActionBarStyle = noActionBarStyle;
            return this;
        }

        public ThemeConfigBuilder setDarkStyle(int darkStyle) {
            this.darkStyle = darkStyle;
            return this;
        }

        public ThemeConfigBuilder setDarkNoActionBarStyle(int darkNoActionBarStyle) {
            this.darkNoActionBarStyle = darkNoActionBarStyle;
            return this;
        }

        public ThemeConfig build() {
            return new ThemeConfig(this);
        }
    }
}
