/*
 * Builds a FilterDelegate around a new ContactsProvider, passing the skipLookup flag straight
 * through.
 */
package app.factory;

import app.filter.FilterDelegate;
import provider.ContactsProvider;

public class ContactSourceFactory
{
    public static FilterDelegate create(boolean skipLookup) {
        return new FilterDelegate(new ContactsProvider(skipLookup));
    }
}
