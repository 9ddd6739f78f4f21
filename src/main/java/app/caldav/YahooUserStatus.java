package app.caldav;

import fj.b0_2;
import fj.d0_2;
import fj.o0_2;
import fj.y_2;

/**
 * Custom calendar property. Instances from the public constructors are mutable through f(); the
 * three constants are not.
 */
public class YahooUserStatus extends b0_2 {
    public static final YahooUserStatus TENTATIVE = new ConstantUserStatus("TENTATIVE");
    public static final YahooUserStatus BUSY = new ConstantUserStatus("BUSY");
    public static final YahooUserStatus FREE = new ConstantUserStatus("FREE");
    private String value;

    /**
     * A null or empty value is accepted here and only rejected later by g().
     */
    public YahooUserStatus(String value) {
        super("X-YAHOO-USER-STATUS", d0_2.J0());
        this.value = value;
    }

    @Override
    public final String a() {
        return this.value;
    }

    @Override
    public void f(String value) {
        this.value = value;
    }

    @Override
    public final void g() {
        if (this.value == null || this.value.isEmpty()) {
            // g() declares no checked exceptions, so the validation failure is thrown unchecked
            throw throwUnchecked(new o0_2("YahooUserStatus validation failure: missing value"));
        }
    }

    public YahooUserStatus(y_2 parameters, String value) {
        super("X-YAHOO-USER-STATUS", parameters, d0_2.J0());
        this.value = value;
    }

    /**
     * T is inferred as RuntimeException at the call site, so the checked o0_2 compiles without a
     * throws clause. The method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Shared constants reject f() so their value stays fixed for every user.
     */
    private static final class ConstantUserStatus extends YahooUserStatus {
        private ConstantUserStatus(String value) {
            super(new y_2(true), value);
        }

        @Override
        public void f(String value) {
            throw new UnsupportedOperationException("Cannot modify constant instances");
        }
    }
}
