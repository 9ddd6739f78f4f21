package crypto.spi;

/**
 * A generic key.
 */
public interface KeyMaterial {

	/**
	 * Return a serialised form of the key.
	 */
	public byte[] getBytes();

}
