package app.caldav;

import fj.b0_2;
import fj.d0_2;
import fj.o0_2;
import fj.y_2;

/**
 * Custom calendar property with three shared constant values.
 */
public class YahooEventStatus extends b0_2 {
    public static final YahooEventStatus TENTATIVE = new ConstantEventStatus("TENTATIVE");
    public static final YahooEventStatus BUSY = new ConstantEventStatus("BUSY");
    public static final YahooEventStatus FREE = new ConstantEventStatus("FREE");
    private String value;

    @Override
    public final String a() {
        return this.value;
    }

    @Override
    public final void g() {
        if (this.value == null || this.value.isEmpty()) {
            // g() declares no checked exceptions, so the validation failure is thrown unchecked
            throw throwUnchecked(new o0_2("YahooEventStatus validation failure: missing value"));
        }
    }

    /**
     * The constructor is private, so the three constants are the only instances.
     */
    private YahooEventStatus(y_2 parameters, String value) {
        super("X-YAHOO-EVENT-STATUS", parameters, d0_2.J0());
        this.value = value;
    }

    /**
     * T is inferred as RuntimeException at the call site, which lets a checked exception pass the
     * compiler. The method always throws, and the return type only allows callers to write
     * "throw".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared constants reject f() so one caller cannot change the value for all others.
     */
    private static final class ConstantEventStatus extends YahooEventStatus {
        private ConstantEventStatus(String value) {
            super(new y_2(true), value);
        }

        @Override
        public void f(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
