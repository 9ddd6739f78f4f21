/*
 * Four license states, each holding a numeric code from 0 to 3.
 */
package app.profile;

public enum LicenseState {

    INIT(0),
    TRIAL(1),
    PAID(2),
    NOT_PAID(3);

    private int code;

    LicenseState(int code) {
        this.code = code;
    }
}
