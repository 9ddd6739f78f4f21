/*
 * Gathers four string resource ids under short constant names, so other code can refer to them
 * without naming the R entries.
 */
package app.resources3;

@SuppressWarnings("unused")
public final class ResourceIds {

    public static final int noteTitleRes = R.string.new_text_note_init_detail_title;
    public static final int noteHintRes = R.string.edit_note_text_hint;
    public static final int noteErrorRes = R.string.error_timeout;
    public static final int noteRetryRes = R.string.dialog_retry;
}
