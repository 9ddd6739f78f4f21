package exchange;

/**
 * Names one occurrence of a recurring series by the master's id and the occurrence's 1-based index.
 */
public class OccurrenceReference {
    private final String recurringMasterId;
    private final String changeKey;
    private final int instanceIndex;

    public OccurrenceReference(String recurringMasterId, String changeKey, int instanceIndex) {
        this.recurringMasterId = recurringMasterId;
        this.changeKey = changeKey;
        this.instanceIndex = instanceIndex;
    }
}
