package exchange.ews;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.XmlReader;

/**
 * A user configuration object: its dictionary entries and its base64 XML data.
 */
public class UserConfiguration {
    private final Map<String, String> dictionary = new LinkedHashMap<String, String>();
    private String xmlData;

    UserConfiguration(XmlReader reader) {
        String key = null;
        boolean inKey = false;
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if ("DictionaryKey".equals(name)) {
                    inKey = true;
                } else if ("DictionaryValue".equals(name)) {
                    inKey = false;
                } else if ("Value".equals(name)) {
                    String value = reader.getElementText();
                    if (inKey) {
                        key = value;
                    } else if (key != null) {
                        dictionary.put(key, value);
                        key = null;
                    }
                } else if ("XmlData".equals(name)) {
                    xmlData = reader.getElementText();
                }
            } else if (reader.isEndElement() && "UserConfiguration".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public Map<String, String> getDictionary() {
        return dictionary;
    }

    public String getXmlData() {
        return xmlData;
    }
}
