package com.garrobex.dav.model.response;

import davmodel.DavProperty;
import davmodel.DavResponse;

import org.w3c.dom.Element;

/**
 * The CardDAV address-data property of a response: the vCard text of one address object.
 */
public class AddressDataProperty extends DavProperty {
    public AddressDataProperty(DavResponse response, Element element) {
        super(response, element);
    }

    public String getData() {
        return element.getTextContent();
    }
}
