/*
 * Small static helpers for view lookup, soft keyboard and visibility. The find methods fail fast
 * on a missing view, while the visibility helpers quietly ignore a missing view.
 */
package app.account.setup;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class ViewUtils {
    /**
     * Verifies that a view is not null and throws IllegalArgumentException if it is. Returns the
     * view if it isn't null.
     *
     * @param v the view to check
     * @return the same view if it isn't null
     */
    private static View requireView(View v) {
        // A missing id becomes an IllegalArgumentException here rather than a later
        // NullPointerException.
        if (v == null) {
            throw new IllegalArgumentException("View doesn't exist");
        }
        return v;
    }

    public static void hideKeyboard(Context context, View view) {
        final InputMethodManager inputManager =
                (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with ClassCastException
     * where the caller assigns the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewInActivity(Activity a, int id) {
        return (T)requireView(a.findViewById(id));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewInView(View v, int id) {
        return (T)requireView(v.findViewById(id));
    }

    /**
     * The current input type is read first so it can be restored after the IME options are changed
     * while the type is TYPE_NULL.
     */
    public static void setImeOptionsWithoutKeyboard(TextView view, int imeOptions) {
        int inputType = view.getInputType();
        view.setInputType(InputType.TYPE_NULL);
        view.setImeOptions(imeOptions);
        view.setInputType(inputType);
    }

    public static void setVisibilityIfPresent(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public static void setChildVisibility(View v, int id, int visibility) {
        // The child may be absent and is then skipped, but the parent v must not be null.
        setVisibilityIfPresent(v.findViewById(id), visibility);
    }
}
