/*
 * Immutable holder for one attendee's name, email address and integer status and type codes, which
 * IcsParser builds from converted attendee values.
 */
package app.calendar3;

public class Attendee {

    public final String name;
    public final String email;
    public final int status;
    public final int type;

    public Attendee(String name, String email, int status, int type) {
        this.name = name;
        this.email = email;
        this.status = status;
        this.type = type;
    }
}
