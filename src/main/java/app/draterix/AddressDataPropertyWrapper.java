/*
 * Reads a DAV response whose properties may include an address-data element in an extension
 * namespace. A static block registers the property class with the shared registry, and this must
 * happen before any response is parsed. Lookups then go through the inherited property map.
 */
package app.draterix;

import davparse.PropertyRegistry;

import davxml.PropertyName;

import com.garrobex.dav.model.response.AddressDataProperty;

import org.w3c.dom.Node;

/**
 * Response view that exposes the DrateRix address-data property and its text.
 */
public class AddressDataPropertyWrapper extends DavPropertyResponse {

    static {
        // Runs once when the class loads; a failure here makes class initialization fail, so no
        // instance exists without the registration.
        try {
            // Register the AddressDataProperty as the parser for this extension.
            PropertyRegistry.register("urn:ietf:params:xml:ns:draterix", "address-data", AddressDataProperty.class);
        } catch (final Exception e) {
            throw new RuntimeException("Could not register AddressDataProperty!", e);
        }
    }

    public AddressDataPropertyWrapper(final Node node) {
        super(node);
    }

    public AddressDataProperty getAddressDataProperty() {

        // Uses the same namespace and name that were registered; the cast works because the
        // registry built this entry from AddressDataProperty.
        return (AddressDataProperty) getProperty(new PropertyName("urn:ietf:params:xml:ns:draterix", "address-data"));
    }

    /**
     * Returns null when the response has no address-data property.
     */
    public String getAddressData() {

        String result = null;

        final AddressDataProperty addressDataProperty = getAddressDataProperty();

        if (addressDataProperty != null) {
            result = addressDataProperty.getData();
        }

        return result;
    }
}
