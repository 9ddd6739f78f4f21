package exchange.ews;

import java.util.Date;

import xml.XmlReader;

/**
 * One changed occurrence of a recurring series, as the master lists it (an Occurrence element of
 * ModifiedOccurrences).
 */
public class ModifiedOccurrence extends OccurrenceInfo {
    ModifiedOccurrence(XmlReader reader) {
        super(reader, "Occurrence");
    }

    /** The start the occurrence had in the series before it was changed. */
    public Date getDate() {
        return getOriginalStart();
    }
}
