package theming;

/**
 * A theme flavour: its name, its theme style and the style used instead in night mode (0 for
 * none).
 */
public final class ThemeConfig {

    private final String flavour;
    private final int themeResId;
    private final int alternateResId;

    private ThemeConfig(ThemeConfigBuilder builder) {
        flavour = builder.flavour;
        themeResId = builder.themeResId;
        alternateResId = builder.alternateResId;
    }

    public String getFlavour() {
        return flavour;
    }

    public int getThemeResId() {
        return themeResId;
    }

    public int getAlternateResId() {
        return alternateResId;
    }

    public static class ThemeConfigBuilder {
        private final String flavour;
        private final int themeResId;
        private int alternateResId;

        public ThemeConfigBuilder(String flavour, int themeResId) {
            this.flavour = flavour;
            this.themeResId = themeResId;
        }

        public ThemeConfigBuilder setAlternateResId(int alternateResId) {
            this.alternateResId = alternateResId;
            return this;
        }

        public ThemeConfig build() {
            return new ThemeConfig(this);
        }
    }
}
