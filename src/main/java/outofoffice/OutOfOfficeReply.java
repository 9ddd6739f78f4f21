/*
 * Holds one automatic reply's message, enabled flag, audience and body-type name as strings, and
 * converts the flag and body type into the boolean and numeric forms used when settings are saved.
 */
package outofoffice;

import java.util.Locale;

public class OutOfOfficeReply {
    public String message;
    public String enabled;
    public String audience;
    public String bodyType;

    public OutOfOfficeReply(String message, String enabled, String audience, String bodyType) {
        this.message = message;
        this.enabled = enabled;
        this.audience = audience;
        this.bodyType = bodyType;
    }

    int bodyTypeCode() {
        // "TEXT" in any letter case gives 0, and anything else, such as "HTML", gives 1; a null
        // body type throws NullPointerException.
        return !bodyType.equalsIgnoreCase("TEXT")  ? 1 : 0;
    }

    public boolean isEnabled() {
        return enabled.equals("1");
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "msg %s, enabled %s, audience %s, bodyType %s", message, enabled, audience, bodyType );
    }

}
