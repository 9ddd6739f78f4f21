package exchange;

import exchange.ews.XmlElement;

/**
 * An EWS recurrence: the pattern that repeats and the range it runs over.
 */
public class Recurrence {
    private final XmlElement pattern;
    private final RecurrenceRange range;

    public Recurrence(XmlElement pattern, RecurrenceRange range) {
        this.pattern = pattern;
        this.range = range;
    }

    public XmlElement getPattern() {
        return pattern;
    }

    public RecurrenceRange getRange() {
        return range;
    }
}
