package app.theme;

import android.content.res.Resources.Theme;

public class ThemeProviderHolder {

    private static ThemeProvider provider;

    /**
     * Supplies a {@link Theme}.
     */
    public interface ThemeProvider {
        Theme provideTheme();
    }

    /**
     * Invokes the registered {@link ThemeProvider}, if any.
     *
     * @return always null; the provider's result is not passed on.
     */
    public static Theme getProvidedTheme() {
        // Read once into a local, so the null check and the call see the same provider.
        ThemeProvider current = provider;
        if (current != null) {
            current.provideTheme();
        }
        return null;
    }

}
