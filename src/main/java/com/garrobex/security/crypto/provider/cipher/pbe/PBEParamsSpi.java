/*
 * Holds PBE parameters, a salt and an iteration count, for the AlgorithmParameters framework. They
 * can be given at construction, set from a PBEParameterSpec, or decoded from DER bytes through
 * PBEParamsAsn1. They are read back as a new PBEParameterSpec or re-encoded through the same ASN.1
 * class. destroy zeroes the salt array in place and clears the count, and finalize calls it unless
 * it has already run.
 */
package com.garrobex.security.crypto.provider.cipher.pbe;

import com.garrobex.security.crypto.provider.asn1.der.base.DerException;
import com.garrobex.security.crypto.provider.asn1.der.pkcs.pbe.PBEParamsAsn1;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;
import com.garrobex.security.crypto.provider.cipher.ArrayCopies;
import com.garrobex.security.crypto.provider.cipher.Destroyable;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Derived version of the AlgorithmParametersSpi for PBE parameters.
 */
public class PBEParamsSpi extends AlgorithmParametersSpi implements
		Destroyable {

	/**
	 * The salt stays null until a constructor or engineInit sets it; the encoding, spec and string
	 * methods pass it along as it is.
	 */
	protected byte[] salt;
	protected int count;

	/**
	 * Default constructor.
	 */
	public PBEParamsSpi() {
		;
	}

	/**
	 * Alternative Constructor (sets salt and iteration count).
	 * 
	 * @param salt
	 *            the salt; a copy is kept
	 * @param count
	 *            the iteration count
	 */
	public PBEParamsSpi(byte[] salt, int count) {
		this.salt = ArrayCopies.clone(salt);
		this.count = count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.
	 * AlgorithmParameterSpec)
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec spec)
			throws InvalidParameterSpecException {
		// Any other spec type is rejected, and so is null, since instanceof is false for null.
		if (!(spec instanceof PBEParameterSpec)) {
			throw new InvalidParameterSpecException("Invalid parameter spec");
		}
		PBEParameterSpec ps = (PBEParameterSpec) spec;
		// The array returned by getSalt is stored as it is.
		this.salt = ps.getSalt();
		this.count = ps.getIterationCount();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
	 */
	@Override
	protected void engineInit(byte[] data) throws IOException {
		// Only DER errors are translated, into an IOException with a fixed message that drops the
		// original detail.
		try {
			PBEParamsAsn1 params = new PBEParamsAsn1();
			params.decode(data);
			this.salt = params.getSalt();
			this.count = params.getIterationCount();
		} catch (DerException iape) {
			throw new IOException("ASN1ParsingException");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[],
	 * java.lang.String)
	 */
	@Override
	protected void engineInit(byte[] data, String format) throws IOException {
		// TODO: Verify the format
		this.engineInit(data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.
	 * lang.Class)
	 */
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class choice)
			throws InvalidParameterSpecException {
		// A null choice is accepted. Otherwise only PBEParameterSpec or a subclass passes, so
		// asking for AlgorithmParameterSpec.class is rejected.
		if (choice != null && !PBEParameterSpec.class.isAssignableFrom(choice)) {
			throw new InvalidParameterSpecException("Invalid parameter spec class");
		}
		return new PBEParameterSpec(this.salt, this.count);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
	 */
	@Override
	protected byte[] engineGetEncoded() throws IOException {
		// The encoding is rebuilt from the current fields on every call.
		return new PBEParamsAsn1(this.salt, this.count).encode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String
	 * )
	 */
	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		// TODO: Verify the format
		return this.engineGetEncoded();
	}

	@Override
	protected String engineToString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("salt: ");
		// The output is two lines, the salt rendered by BigIntegerBytes and then the count.
		buffer.append(BigIntegerBytes.toString(this.salt)).append("\n");
		buffer.append("iterationCount: ");
		buffer.append(this.count);
		return buffer.toString();
	}

	@Override
	public String toString() {
		return this.engineToString();
	}

	/**
	 * Only destroy sets this flag, and both isDestroyed and isErased report it.
	 */
	private boolean destroyed = false;

	@Override
	public boolean isDestroyed() {
		return this.destroyed;
	}

	@Override
	public boolean isErased() {
		return this.destroyed;
	}

	@Override
	public boolean isExtractable() {
		return false;
	}

	@Override
	public void destroy() {
		// The salt array is zeroed in place rather than dropped, and a salt that was never set is
		// skipped.
		if (this.salt != null) {
			Arrays.fill(this.salt, (byte) '\0');
		}
		this.count = 0;
		this.destroyed = true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// The check keeps finalize from wiping an object that destroy has already cleared.
		if (!isDestroyed()) {
			this.destroy();
		}
	}
}
