/*
 * Defines a custom iCalendar property whose only instances are three shared constants. Each
 * constant rejects setValue, and validate() throws when the value is null or empty.
 */
package app.caldav;

import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.ParameterList;

public class YahooEventStatus extends Property {
    /**
     * Each constant is built with an unmodifiable, empty ParameterList, so its parameters cannot
     * change either.
     */
    public static final YahooEventStatus TENTATIVE = new ConstantEventStatus("TENTATIVE");
    public static final YahooEventStatus BUSY = new ConstantEventStatus("BUSY");
    public static final YahooEventStatus FREE = new ConstantEventStatus("FREE");
    private String value;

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
            throw throwUnchecked(new ValidationException("YahooEventStatus validation failure: missing value"));
        }
    }

    /**
     * Private, so instances can come only from the nested constant class.
     */
    private YahooEventStatus(ParameterList parameters, String value) {
        super("X-YAHOO-EVENT-STATUS", parameters, PropertyFactoryImpl.getInstance());
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared constants reject setValue() so one caller cannot change the value for all others.
     */
    private static final class ConstantEventStatus extends YahooEventStatus {
        private ConstantEventStatus(String value) {
            super(new ParameterList(true), value);
        }

        @Override
        public void setValue(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
