package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xml.XmlReader;

/**
 * A contact item: its names, e-mail and IM addresses, phones, postal addresses, organization and
 * dates (each under its field in ContactFields), and the S/MIME certificates the directory holds
 * for it (UserSMIMECertificate and MSExchangeCertificate).
 */
public class Contact extends EwsContact {
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them.
    private Map<String, Object> values;
    private List<byte[]> certificates;
    private List<byte[]> otherCertificates;

    public Contact() {
    }

    Contact(XmlReader reader) {
        super(reader);
    }

    /** A field's value, keyed by the field's XML; a MAPI field not set here is read from the item's extended properties. */
    Object get(BaseRequestElement field) {
        Object value = values().get(field.toString());
        if (value == null && ContactFields.EXTENDED.contains(field)) {
            for (ExtendedProperty property : extendedProperties) {
                if (field.toString().equals(String.valueOf(property.getPropertyPath()))) {
                    return property.getValue();
                }
            }
        }
        return value;
    }

    void put(BaseRequestElement field, Object value) {
        if (value == null) {
            values().remove(field.toString());
            if (ContactFields.EXTENDED.contains(field)) {
                removeExtended(field);
            }
        } else {
            values().put(field.toString(), value);
        }
    }

    private void removeExtended(BaseRequestElement field) {
        for (Iterator<ExtendedProperty> it = extendedProperties.iterator(); it.hasNext();) {
            if (field.toString().equals(String.valueOf(it.next().getPropertyPath()))) {
                it.remove();
            }
        }
    }

    private Map<String, Object> values() {
        if (values == null) {
            values = new HashMap<>();
        }
        return values;
    }

    @Override
    void readField(XmlReader reader, String name) {
        for (FieldUri field : ContactFields.ELEMENTS) {
            if (field.getUri().endsWith(":" + name)) {
                String text = reader.getElementText();
                put(field, ContactFields.DATES.contains(field) ? XmlUtils.parseDate(text) : text);
                return;
            }
        }
        if ("EmailAddresses".equals(name) || "ImAddresses".equals(name) || "PhoneNumbers".equals(name)
                || "PhysicalAddresses".equals(name)) {
            readEntries(reader, name);
        } else if ("CompleteName".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Title".equals(reader.getLocalName())) {
                    put(ContactFields.namePrefix, reader.getElementText());
                }
                reader.next();
            }
        } else if ("Children".equals(name) || "AbchEmailAddresses".equals(name)) {
            List<String> children = new ArrayList<>();
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "String".equals(reader.getLocalName())) {
                    children.add(reader.getElementText());
                }
                reader.next();
            }
            put("Children".equals(name) ? ContactFields.children : ContactFields.exchange2013Property8, children);
        } else if ("UserSMIMECertificate".equals(name) || "MSExchangeCertificate".equals(name)) {
            List<byte[]> target = "UserSMIMECertificate".equals(name) ? getCertificates() : getOtherCertificates();
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Base64Binary".equals(reader.getLocalName())) {
                    target.add(XmlUtils.toBytes(reader.getElementText()));
                }
                reader.next();
            }
        } else {
            super.readField(reader, name);
        }
    }

    /**
     * Reads a dictionary's entries into the matching indexed fields: an entry holds its value, or
     * for a postal address one element per part. An e-mail entry's Name is its display name.
     */
    private void readEntries(XmlReader reader, String name) {
        String key = null;
        reader.next();
        while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
            if (reader.isStartElement() && "Entry".equals(reader.getLocalName())) {
                key = reader.getAttributeValue(null, "Key");
                String label = reader.getAttributeValue(null, "Name");
                if (!"PhysicalAddresses".equals(name)) {
                    IndexedFieldUri field = findEntry(name, key, null);
                    String value = reader.getElementText();
                    if (field != null) {
                        put(field, value);
                        int slot = field == ContactFields.email1Address ? 1 : field == ContactFields.email2Address ? 2
                                : field == ContactFields.email3Address ? 3 : 0;
                        if (slot > 0 && label != null) {
                            put(slot == 1 ? ContactFields.email1Label : slot == 2 ? ContactFields.email2Label
                                    : ContactFields.email3Label, label);
                        }
                    }
                }
            } else if (reader.isStartElement() && key != null) {
                IndexedFieldUri field = findEntry(name, key, reader.getLocalName());
                String value = reader.getElementText();
                if (field != null) {
                    put(field, value);
                }
            }
            reader.next();
        }
    }

    private static IndexedFieldUri findEntry(String dictionary, String key, String member) {
        for (IndexedFieldUri field : ContactFields.ENTRIES) {
            if (field.getDictionaryName().equals(dictionary) && field.getIndex().equals(key)
                    && (member == null ? field.getMemberName() == null : member.equals(field.getMemberName()))) {
                return field;
            }
        }
        return null;
    }

    /**
     * Writes the contact's fields after the item's own, in the order of the Contact element: the
     * dictionaries go before AssistantName, the children before Department and the IM addresses
     * before JobTitle; the MAPI fields go out as extended properties.
     */
    @Override
    void writeFields(StringBuilder builder) {
        for (BaseRequestElement field : ContactFields.EXTENDED) {
            Object value = values().get(field.toString());
            if (value != null) {
                removeExtended(field);
                extendedProperties.add(new ExtendedProperty(field, (String) value));
            }
        }
        super.writeFields(builder);
        for (FieldUri field : ContactFields.ELEMENTS) {
            String name = field.getUri().substring(field.getUri().indexOf(':') + 1);
            if ("AssistantName".equals(name)) {
                writeEntries(builder, "EmailAddresses");
                writeEntries(builder, "PhysicalAddresses");
                writeEntries(builder, "PhoneNumbers");
            } else if ("Department".equals(name) && getChildren() != null) {
                builder.append("<t:Children>");
                for (String child : getChildren()) {
                    builder.append("<t:String>").append(XmlUtils.escapeXml(child)).append("</t:String>");
                }
                builder.append("</t:Children>");
            } else if ("JobTitle".equals(name)) {
                writeEntries(builder, "ImAddresses");
            }
            Object value = get(field);
            if (value != null) {
                String text = value instanceof Date ? XmlUtils.formatDate((Date) value) : XmlUtils.escapeXml((String) value);
                builder.append("<t:").append(name).append(">").append(text).append("</t:").append(name).append(">");
            }
        }
    }

    private void writeEntries(StringBuilder builder, String dictionary) {
        StringBuilder entries = new StringBuilder();
        String openKey = null;
        for (IndexedFieldUri field : ContactFields.ENTRIES) {
            Object value = get(field);
            if (!field.getDictionaryName().equals(dictionary) || value == null) {
                continue;
            }
            String member = field.getMemberName();
            if (member == null) {
                entries.append("<t:Entry Key=\"").append(field.getIndex()).append("\">")
                        .append(XmlUtils.escapeXml((String) value)).append("</t:Entry>");
                continue;
            }
            if (!field.getIndex().equals(openKey)) {
                if (openKey != null) {
                    entries.append("</t:Entry>");
                }
                openKey = field.getIndex();
                entries.append("<t:Entry Key=\"").append(openKey).append("\">");
            }
            entries.append("<t:").append(member).append(">").append(XmlUtils.escapeXml((String) value))
                    .append("</t:").append(member).append(">");
        }
        if (openKey != null) {
            entries.append("</t:Entry>");
        }
        if (entries.length() > 0) {
            builder.append("<t:").append(dictionary).append(">").append(entries).append("</t:").append(dictionary).append(">");
        }
    }

    public String getDisplayName() {
        return (String) get(ContactFields.displayName);
    }

    public void setDisplayName(String value) {
        put(ContactFields.displayName, value);
    }

    public String getGivenName() {
        return (String) get(ContactFields.givenName);
    }

    public void setGivenName(String value) {
        put(ContactFields.givenName, value);
    }

    public String getMiddleName() {
        return (String) get(ContactFields.middleName);
    }

    public void setMiddleName(String value) {
        put(ContactFields.middleName, value);
    }

    public String getNickname() {
        return (String) get(ContactFields.nickname);
    }

    public void setNickname(String value) {
        put(ContactFields.nickname, value);
    }

    public String getCompanyName() {
        return (String) get(ContactFields.companyName);
    }

    public void setCompanyName(String value) {
        put(ContactFields.companyName, value);
    }

    public String getAssistantName() {
        return (String) get(ContactFields.assistantName);
    }

    public void setAssistantName(String value) {
        put(ContactFields.assistantName, value);
    }

    public String getWebsite() {
        return (String) get(ContactFields.website);
    }

    public void setWebsite(String value) {
        put(ContactFields.website, value);
    }

    public String getDepartmentName() {
        return (String) get(ContactFields.departmentName);
    }

    public void setDepartmentName(String value) {
        put(ContactFields.departmentName, value);
    }

    public String getNameSuffix() {
        return (String) get(ContactFields.nameSuffix);
    }

    public void setNameSuffix(String value) {
        put(ContactFields.nameSuffix, value);
    }

    public String getJobTitle() {
        return (String) get(ContactFields.jobTitle);
    }

    public void setJobTitle(String value) {
        put(ContactFields.jobTitle, value);
    }

    public String getManagerName() {
        return (String) get(ContactFields.managerName);
    }

    public void setManagerName(String value) {
        put(ContactFields.managerName, value);
    }

    public String getOfficeLocation() {
        return (String) get(ContactFields.officeLocation);
    }

    public void setOfficeLocation(String value) {
        put(ContactFields.officeLocation, value);
    }

    public String getSpouseName() {
        return (String) get(ContactFields.spouseName);
    }

    public void setSpouseName(String value) {
        put(ContactFields.spouseName, value);
    }

    public String getFamilyName() {
        return (String) get(ContactFields.familyName);
    }

    public void setFamilyName(String value) {
        put(ContactFields.familyName, value);
    }

    public String getPhoneticGivenName() {
        return (String) get(ContactFields.phoneticGivenName);
    }

    public void setPhoneticGivenName(String value) {
        put(ContactFields.phoneticGivenName, value);
    }

    public String getPhoneticFamilyName() {
        return (String) get(ContactFields.phoneticFamilyName);
    }

    public void setPhoneticFamilyName(String value) {
        put(ContactFields.phoneticFamilyName, value);
    }

    public String getEmail1Address() {
        return (String) get(ContactFields.email1Address);
    }

    public void setEmail1Address(String value) {
        put(ContactFields.email1Address, value);
    }

    public String getEmail2Address() {
        return (String) get(ContactFields.email2Address);
    }

    public void setEmail2Address(String value) {
        put(ContactFields.email2Address, value);
    }

    public String getEmail3Address() {
        return (String) get(ContactFields.email3Address);
    }

    public void setEmail3Address(String value) {
        put(ContactFields.email3Address, value);
    }

    public String getIm1() {
        return (String) get(ContactFields.im1);
    }

    public void setIm1(String value) {
        put(ContactFields.im1, value);
    }

    public String getIm2() {
        return (String) get(ContactFields.im2);
    }

    public void setIm2(String value) {
        put(ContactFields.im2, value);
    }

    public String getIm3() {
        return (String) get(ContactFields.im3);
    }

    public void setIm3(String value) {
        put(ContactFields.im3, value);
    }

    public String getAssistantPhone() {
        return (String) get(ContactFields.assistantPhone);
    }

    public void setAssistantPhone(String value) {
        put(ContactFields.assistantPhone, value);
    }

    public String getWorkFaxPhone() {
        return (String) get(ContactFields.workFaxPhone);
    }

    public void setWorkFaxPhone(String value) {
        put(ContactFields.workFaxPhone, value);
    }

    public String getWorkPhone() {
        return (String) get(ContactFields.workPhone);
    }

    public void setWorkPhone(String value) {
        put(ContactFields.workPhone, value);
    }

    public String getBusinessPhone2() {
        return (String) get(ContactFields.businessPhone2);
    }

    public String getCallbackPhone() {
        return (String) get(ContactFields.callbackPhone);
    }

    public void setCallbackPhone(String value) {
        put(ContactFields.callbackPhone, value);
    }

    public String getCarPhone() {
        return (String) get(ContactFields.carPhone);
    }

    public void setCarPhone(String value) {
        put(ContactFields.carPhone, value);
    }

    public String getCompanyPhone() {
        return (String) get(ContactFields.companyPhone);
    }

    public void setCompanyPhone(String value) {
        put(ContactFields.companyPhone, value);
    }

    public String getHomeFax() {
        return (String) get(ContactFields.homeFax);
    }

    public void setHomeFax(String value) {
        put(ContactFields.homeFax, value);
    }

    public String getHomePhone() {
        return (String) get(ContactFields.homePhone);
    }

    public void setHomePhone(String value) {
        put(ContactFields.homePhone, value);
    }

    public String getHomePhone2() {
        return (String) get(ContactFields.homePhone2);
    }

    public String getIsdnPhone() {
        return (String) get(ContactFields.isdnPhone);
    }

    public void setIsdnPhone(String value) {
        put(ContactFields.isdnPhone, value);
    }

    public String getMobilePhone() {
        return (String) get(ContactFields.mobilePhone);
    }

    public void setMobilePhone(String value) {
        put(ContactFields.mobilePhone, value);
    }

    public String getOtherFaxPhone() {
        return (String) get(ContactFields.otherFaxPhone);
    }

    public void setOtherFaxPhone(String value) {
        put(ContactFields.otherFaxPhone, value);
    }

    public String getOtherPhone() {
        return (String) get(ContactFields.otherPhone);
    }

    public void setOtherPhone(String value) {
        put(ContactFields.otherPhone, value);
    }

    public String getPagerPhone() {
        return (String) get(ContactFields.pagerPhone);
    }

    public void setPagerPhone(String value) {
        put(ContactFields.pagerPhone, value);
    }

    public String getMainPhone() {
        return (String) get(ContactFields.mainPhone);
    }

    public void setMainPhone(String value) {
        put(ContactFields.mainPhone, value);
    }

    public String getRadioPhone() {
        return (String) get(ContactFields.radioPhone);
    }

    public void setRadioPhone(String value) {
        put(ContactFields.radioPhone, value);
    }

    public String getTelexPhone() {
        return (String) get(ContactFields.telexPhone);
    }

    public void setTelexPhone(String value) {
        put(ContactFields.telexPhone, value);
    }

    public String getTtyPhone() {
        return (String) get(ContactFields.ttyPhone);
    }

    public void setTtyPhone(String value) {
        put(ContactFields.ttyPhone, value);
    }

    public String getHomeStreet() {
        return (String) get(ContactFields.homeStreet);
    }

    public void setHomeStreet(String value) {
        put(ContactFields.homeStreet, value);
    }

    public String getHomeCity() {
        return (String) get(ContactFields.homeCity);
    }

    public void setHomeCity(String value) {
        put(ContactFields.homeCity, value);
    }

    public String getHomeState() {
        return (String) get(ContactFields.homeState);
    }

    public void setHomeState(String value) {
        put(ContactFields.homeState, value);
    }

    public String getHomeCountry() {
        return (String) get(ContactFields.homeCountry);
    }

    public void setHomeCountry(String value) {
        put(ContactFields.homeCountry, value);
    }

    public String getHomePostalCode() {
        return (String) get(ContactFields.homePostalCode);
    }

    public void setHomePostalCode(String value) {
        put(ContactFields.homePostalCode, value);
    }

    public String getWorkStreet() {
        return (String) get(ContactFields.workStreet);
    }

    public void setWorkStreet(String value) {
        put(ContactFields.workStreet, value);
    }

    public String getWorkCity() {
        return (String) get(ContactFields.workCity);
    }

    public void setWorkCity(String value) {
        put(ContactFields.workCity, value);
    }

    public String getWorkState() {
        return (String) get(ContactFields.workState);
    }

    public void setWorkState(String value) {
        put(ContactFields.workState, value);
    }

    public String getWorkCountry() {
        return (String) get(ContactFields.workCountry);
    }

    public void setWorkCountry(String value) {
        put(ContactFields.workCountry, value);
    }

    public String getWorkPostalCode() {
        return (String) get(ContactFields.workPostalCode);
    }

    public void setWorkPostalCode(String value) {
        put(ContactFields.workPostalCode, value);
    }

    public String getOtherStreet() {
        return (String) get(ContactFields.otherStreet);
    }

    public void setOtherStreet(String value) {
        put(ContactFields.otherStreet, value);
    }

    public String getOtherCity() {
        return (String) get(ContactFields.otherCity);
    }

    public void setOtherCity(String value) {
        put(ContactFields.otherCity, value);
    }

    public String getOtherState() {
        return (String) get(ContactFields.otherState);
    }

    public void setOtherState(String value) {
        put(ContactFields.otherState, value);
    }

    public String getOtherCountry() {
        return (String) get(ContactFields.otherCountry);
    }

    public void setOtherCountry(String value) {
        put(ContactFields.otherCountry, value);
    }

    public String getOtherPostalCode() {
        return (String) get(ContactFields.otherPostalCode);
    }

    public void setOtherPostalCode(String value) {
        put(ContactFields.otherPostalCode, value);
    }

    public String getNamePrefix() {
        return (String) get(ContactFields.namePrefix);
    }

    public void setNamePrefix(String value) {
        put(ContactFields.namePrefix, value);
    }

    public String getEmail1Label() {
        return (String) get(ContactFields.email1Label);
    }

    public void setEmail1Label(String value) {
        put(ContactFields.email1Label, value);
    }

    public String getEmail2Label() {
        return (String) get(ContactFields.email2Label);
    }

    public void setEmail2Label(String value) {
        put(ContactFields.email2Label, value);
    }

    public String getEmail3Label() {
        return (String) get(ContactFields.email3Label);
    }

    public void setEmail3Label(String value) {
        put(ContactFields.email3Label, value);
    }

    public String getPersonalValue() {
        return (String) get(ContactFields.personalValue);
    }

    public void setPersonalValue(String value) {
        put(ContactFields.personalValue, value);
    }

    public Date getBirthdayEvent() {
        return (Date) get(ContactFields.birthdayEvent);
    }

    public void setBirthdayEvent(Date value) {
        put(ContactFields.birthdayEvent, value);
    }

    public Date getBirthday() {
        return (Date) get(ContactFields.birthday);
    }

    public void setBirthday(Date value) {
        put(ContactFields.birthday, value);
    }

    @SuppressWarnings("unchecked")
    public List<String> getChildren() {
        return (List<String>) get(ContactFields.children);
    }

    /** The Exchange 2013 address book copy of the n-th e-mail address, used when that slot is empty. */
    public String getEmail1AlternateAddress() {
        return alternateAddress(0);
    }

    public String getEmail2AlternateAddress() {
        return alternateAddress(1);
    }

    public String getEmail3AlternateAddress() {
        return alternateAddress(2);
    }

    private String alternateAddress(int slot) {
        @SuppressWarnings("unchecked")
        List<String> addresses = (List<String>) get(ContactFields.exchange2013Property8);
        return addresses != null && addresses.size() > slot ? addresses.get(slot) : null;
    }

    public List<byte[]> getCertificates() {
        if (certificates == null) {
            certificates = new ArrayList<>();
        }
        return certificates;
    }

    public List<byte[]> getOtherCertificates() {
        if (otherCertificates == null) {
            otherCertificates = new ArrayList<>();
        }
        return otherCertificates;
    }

    @Override
    String getElementName() {
        return "Contact";
    }
}
