package app.draterix;

import android.accounts.Account;
import android.content.Context;
import android.util.Pair;

import app.common.Logger2;
import app.draterix.request.AddressReportRequest;
import app.draterix.sync.ContactEntry;
import app.errors.CodedException;
import app.ical.ExportItem;

import dav.error.DavException;
import dav.properties.DavProperties;
import dav.source.DavSource;

import davmodel.DavProperty;

import factory.DavPropertyFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * CardDAV source: finds the address books of the resource home, fetches vCards by multiget and
 * creates or updates them with conditional PUTs.
 */
public class DrateRixContactSource extends DavSource<AddressDataPropertyWrapper, ContactEntry> {

    public DrateRixContactSource(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected ExportItem createResourceFromResponse(DavPropertyResponse response) {
        if (response.getStatusCode() != 200 && response.getStatusCode() != -1) {
            return null;
        }
        String path = response.getHref();
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        boolean isAddressBook = false;
        boolean readOnly = false;
        String displayName = null;
        for (Enumeration<?> properties = response.getProperties(); properties.hasMoreElements(); ) {
            DavProperty property = (DavProperty) properties.nextElement();
            Element element = property.getElement();
            if (property.getName().endsWith("resourcetype")) {
                isAddressBook = element.getElementsByTagNameNS(DavPropertyFactory.CARDDAV, "addressbook").getLength() > 0;
            } else if (property.getName().endsWith("displayname")) {
                displayName = property.getValue();
            } else if (property.getName().endsWith("current-user-privilege-set") && property.getStatus() == 200) {
                readOnly = element.getElementsByTagNameNS("*", "write").getLength() == 0;
            }
        }
        if (!isAddressBook) {
            return null;
        }
        return createResource(StringUtils.isEmpty(displayName) ? username : displayName, path, readOnly);
    }

    /** Fetches the vCards of the given hrefs; null when the request fails. */
    @Override
    public List<AddressDataPropertyWrapper> parseResources(String[] hrefs) {
        AddressReportRequest.Multiget query = new AddressReportRequest.Multiget();
        query.addHref(DavProperties.DEFAULT_PROPERTIES);
        query.setInnerQuery(DavPropertyFactory.create("address-data"));
        query.setHrefs(hrefs);
        AddressReportRequest report = new AddressReportRequest();
        report.setRequestPath(currentUri.getPath());
        report.setQuery(query);
        try {
            client.executeWithDepth(report, 1);
        } catch (Exception e) {
            Logger2.error("DrateRixContactSource", e, "addressbook-multiget failed");
            return null;
        }
        List<AddressDataPropertyWrapper> contacts = new ArrayList<>();
        for (Enumeration<AddressDataPropertyWrapper> responses = report.getResponses(); responses.hasMoreElements(); ) {
            AddressDataPropertyWrapper response = responses.nextElement();
            if (response.getStatusCode() == 200 && response.getAddressData() != null) {
                contacts.add(response);
            }
        }
        return contacts;
    }

    /** Creates the contact's vCard at its href: the href and the new etag. */
    @Override
    public Pair<String, String> toPair(ContactEntry contact) throws CodedException {
        try {
            return new Pair<>(contact.getHref(), putVCard(contact.getHref(), null, contact.getVCard(), true));
        } catch (IOException e) {
            throw new DavException("Trouble executing PUT", e);
        }
    }

    /** Replaces the contact's vCard if the server still has its etag: the new etag, or null. */
    @Override
    public String getResourcePath(ContactEntry contact) throws CodedException {
        try {
            return putVCard(contact.getHref(), contact.getEtag(), contact.getVCard(), false);
        } catch (IOException e) {
            throw new DavException("Trouble executing PUT", e);
        }
    }

    @Override
    protected String getHomeSetProperty() {
        return "addressbook-home-set";
    }

    @Override
    protected String getExtraProperty() {
        return "supported-address-data";
    }

    @Override
    protected String getWellKnownPath() {
        return ".well-known/carddav";
    }
}
