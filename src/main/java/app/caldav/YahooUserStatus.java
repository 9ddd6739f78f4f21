package app.caldav;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.ParameterList;

/**
 * Custom calendar property. Instances from the public constructors are mutable through setValue(); the
 * three constants are not.
 */
public class YahooUserStatus extends Property {
    public static final YahooUserStatus TENTATIVE = new ConstantUserStatus("TENTATIVE");
    public static final YahooUserStatus BUSY = new ConstantUserStatus("BUSY");
    public static final YahooUserStatus FREE = new ConstantUserStatus("FREE");
    private String value;

    /**
     * A null or empty value is accepted here and only rejected later by validate().
     */
    public YahooUserStatus(String value) {
        super("X-YAHOO-USER-STATUS", PropertyFactoryImpl.getInstance());
        this.value = value;
    }

    @Override
    public final String getValue() {
        return this.value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public final void validate() {
        if (this.value == null || this.value.isEmpty()) {
            // validate() declares no checked exceptions, so the validation failure is thrown unchecked
            throw throwUnchecked(new ValidationException("YahooUserStatus validation failure: missing value"));
        }
    }

    public YahooUserStatus(ParameterList parameters, String value) {
        super("X-YAHOO-USER-STATUS", parameters, PropertyFactoryImpl.getInstance());
        this.value = value;
    }

    /**
     * T is inferred as RuntimeException at the call site, so the checked ValidationException compiles without a
     * throws clause. The method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared constants reject setValue() so their value stays fixed for every user.
     */
    private static final class ConstantUserStatus extends YahooUserStatus {
        private ConstantUserStatus(String value) {
            super(new ParameterList(true), value);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
