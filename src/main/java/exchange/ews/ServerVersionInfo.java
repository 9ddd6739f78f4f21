package exchange.ews;

import xml.XmlReader;

/**
 * The ServerVersionInfo header of a response: build numbers and the schema version name.
 */
public class ServerVersionInfo {
    private int majorVersion;
    private int minorVersion;
    private int majorBuildNumber;
    private int minorBuildNumber;
    private String version;

    ServerVersionInfo(XmlReader reader) {
        majorVersion = parseInt(reader.getAttributeValue(null, "MajorVersion"));
        minorVersion = parseInt(reader.getAttributeValue(null, "MinorVersion"));
        majorBuildNumber = parseInt(reader.getAttributeValue(null, "MajorBuildNumber"));
        minorBuildNumber = parseInt(reader.getAttributeValue(null, "MinorBuildNumber"));
        version = reader.getAttributeValue(null, "Version");
    }

    private static int parseInt(String value) {
        return value != null && value.length() > 0 ? Integer.parseInt(value) : 0;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getMajorBuildNumber() {
        return majorBuildNumber;
    }

    public int getMinorBuildNumber() {
        return minorBuildNumber;
    }

    public String getVersionString() {
        return version;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion + "." + majorBuildNumber + "." + minorBuildNumber
                + (version != null ? " (" + version + ")" : "");
    }
}
