package crypto.spi;

/** An object that can be cloned. */
public interface Copyable extends Cloneable {
}
