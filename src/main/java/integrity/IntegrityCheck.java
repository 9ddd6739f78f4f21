package integrity;

/**
 * Reference object of ConciergeManager's timing check; a failed check ends in onMismatch.
 */
public class IntegrityCheck {

    public void onMismatch() {
        throw new SecurityException("Concierge integrity check failed");
    }
}
