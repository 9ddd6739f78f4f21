/*
 * Plain holder pairing a contact's name with an email address.
 */
package app.meetings;

public class ContactEntry {
    public String name;
    public String email;
}
