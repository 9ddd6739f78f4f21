/*
 * Adapts a ContactsProvider to the PasswordCipher interface: every accepts call is answered by the
 * wrapped provider's matches method with the same keys and value.
 */
package app.filter;

import cipher.PasswordCipher;

import contacts.ContactsProvider;

import filterkeys.FilterKey;

import filtervalues.FilterValue;

import java.util.List;

/**
 * Delegates {@link PasswordCipher} checks to a {@link ContactsProvider}.
 */
public class FilterDelegate implements PasswordCipher {

    ContactsProvider delegate;

    public FilterDelegate(final ContactsProvider filter) {
        delegate = filter;
    }

    @Override
    public boolean accepts(List<FilterKey> keys, FilterValue value) {
        return delegate.matches(keys, value);
    }
}
