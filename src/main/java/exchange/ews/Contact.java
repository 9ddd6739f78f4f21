package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * A contact item: its three e-mail addresses and the S/MIME certificates the directory holds for
 * it (UserSMIMECertificate and MSExchangeCertificate).
 */
public class Contact extends EwsContact {
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them.
    private String[] emails;
    private List<byte[]> certificates;
    private List<byte[]> otherCertificates;

    public Contact() {
    }

    Contact(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("EmailAddresses".equals(name)) {
            reader.next();
            while (reader.hasNext() && !(reader.isEndElement() && name.equals(reader.getLocalName()))) {
                if (reader.isStartElement() && "Entry".equals(reader.getLocalName())) {
                    String key = reader.getAttributeValue(null, "Key");
                    String value = reader.getElementText();
                    if (key != null && key.startsWith("EmailAddress") && key.length() == 13) {
                        int index = key.charAt(12) - '1';
                        if (index >= 0 && index < 3) {
                            if (emails == null) {
                                emails = new String[3];
                            }
                            emails[index] = value;
                        }
                    }
                }
                reader.next();
            }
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

    public String getEmail1() {
        return emails != null ? emails[0] : null;
    }

    public String getEmail2() {
        return emails != null ? emails[1] : null;
    }

    public String getEmail3() {
        return emails != null ? emails[2] : null;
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
