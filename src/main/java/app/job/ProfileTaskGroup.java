/*
 * Task group whose entries are ContactsMoveFinder.ContactMove values; all of its behaviour comes
 * from TaskGroup.
 */
package app.job;

import contacts.ews2.ContactsMoveFinder;

import exchange.ews.ItemId;

public class ProfileTaskGroup extends TaskGroup<ContactsMoveFinder.ContactMove> {

    public ProfileTaskGroup(ContactsMoveFinder.ContactMove _cm, ItemId _dst) {
        super(_cm,_dst);
    }

}
