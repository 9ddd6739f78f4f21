package app.common;

import android.content.Intent;
import android.net.Uri;

/**
 * Intents the notifications open.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * Opens the store page of the given package.
     */
    public static Intent forPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
