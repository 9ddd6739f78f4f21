package com.garrobex.security.crypto.provider.cipher.pbe;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#5 v1 (PBES1) Password Based Encryption
 */
public class PBES1CipherSpi extends PBECipherSpi {

	protected String digestAlgorithm;

	/**
	 * Default constructor (DES/CBC/PKCS5Padding with MD5)
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	public PBES1CipherSpi() throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		this("DES", "CBC", "PKCS5Padding", "MD5", "BlackBerryJCA");
	}

	@Override
	int keySizeOf(Key key) throws InvalidKeyException {
		if (algorithm == null) {
			return super.keySizeOf(key);
		}
		if (algorithm.equalsIgnoreCase("DES")) {
			return 56;
		} else if (algorithm.equalsIgnoreCase("RC2")) {
			return 64;
		} else {
			return super.keySizeOf(key);
		}
	}

	/**
	 * Instantiates a new PBES1CipherSpi with the given algorithm, mode and
	 * padding; and also the digest algorithm and provider
	 * 
	 * @param algorithm
	 *            Underlying Cipher algorithm (e.g. "DES")
	 * @param mode
	 *            The mode (e.g. "CBC")
	 * @param padding
	 *            The padding ("PKCS5Padding")
	 * @param digestAlgorithm
	 *            The digest algorithm ("MD5" or "SHA1")
	 * @param provider
	 *            The provider name (e.g. BlackBerryJCA)
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 */
	protected PBES1CipherSpi(String algorithm, String mode, String padding,
			String digestAlgorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException {
		this.digestAlgorithm = digestAlgorithm;
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.provider = provider;

		this.initUnderlyingCipher();
	}

	/**
	 * @see PBECipherSpi#initUnderlyingCipher()
	 */
	@Override
	protected void initUnderlyingCipher() throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException {
		this.cipher = Cipher.getInstance(this.algorithm + "/" + this.mode + "/"
				+ this.padding, this.provider);
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		try {
			AlgorithmParameters params = AlgorithmParameters.getInstance(
					"PBES1", provider);
			params.init(new PBEParameterSpec(salt, count));
			return params;
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.AlgorithmParameters,
	 *      java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		try {
			this.engineInit(opmode, key,
					params == null ? null : params
							.getParameterSpec(PBEParameterSpec.class), random);
		} catch (InvalidParameterSpecException ipse) {
			throw new InvalidAlgorithmParameterException(ipse.getMessage());
		}

	}

	/**
	 * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec,
	 *      java.security.SecureRandom)
	 */
	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (params == null) {
			if (opmode == Cipher.UNWRAP_MODE || opmode == Cipher.DECRYPT_MODE) {
				throw new InvalidKeyException("PBE parameters required");
			} else {
				// generate fresh parameters from secure random
				this.count = 1000;
				this.salt = new byte[8];
				random.nextBytes(this.salt);
			}
		} else if (params instanceof PBEParameterSpec) {
			this.count = ((PBEParameterSpec) params).getIterationCount();
			this.salt = ((PBEParameterSpec) params).getSalt();
		} else {
			throw new InvalidKeyException("Invalid parameter spec");
		}

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(this.digestAlgorithm,
					this.provider);
		} catch (Exception nsae) {
			throw new IllegalArgumentException(nsae.getMessage());
		}

		byte[] rawKey = key.getEncoded();

		byte[] dig = new byte[rawKey.length + this.salt.length];
		System.arraycopy(rawKey, 0, dig, 0, rawKey.length);
		System.arraycopy(this.salt, 0, dig, rawKey.length, this.salt.length);

		for (int i = 0; i < this.count; i++) {
			digest.update(dig);
			dig = digest.digest();
		}

		int indexSlash = this.algorithm.indexOf("/");
		String realAlgorithm = this.algorithm;

		if (indexSlash != 0) {
			try {
				realAlgorithm = this.algorithm
						.substring(0, indexSlash);
			} catch (StringIndexOutOfBoundsException e) {
				// No slash in the name; just use the algorithm as is.
			}
		}

		// Key and IV are both taken from the derived digest
		this.cipher.init(opmode, new SecretKeySpec(dig, 0,
				this.cipher.getBlockSize(), realAlgorithm), new IvParameterSpec(
				dig, 8, this.cipher.getBlockSize()));
	}

	public static final class PBEWithMD5AndDES extends PBES1CipherSpi {

		/**
		 * @throws NoSuchPaddingException
		 * @throws NoSuchProviderException
		 * @throws NoSuchAlgorithmException
		 */
		public PBEWithMD5AndDES() throws NoSuchAlgorithmException,
				NoSuchProviderException, NoSuchPaddingException {
			super("DES", "CBC", "PKCS5Padding", "MD5", "BlackBerryJCA");
		}

	}

	public static final class PBEWithMD5AndRC2 extends PBES1CipherSpi {

		/**
		 * @throws NoSuchPaddingException
		 * @throws NoSuchProviderException
		 * @throws NoSuchAlgorithmException
		 */
		public PBEWithMD5AndRC2() throws NoSuchAlgorithmException,
				NoSuchProviderException, NoSuchPaddingException {
			super("RC2", "CBC", "PKCS5Padding", "MD5", "BlackBerryJCA");
		}

	}

	public static final class PBEWithSHA1AndDES extends PBES1CipherSpi {

		/**
		 * @throws NoSuchPaddingException
		 * @throws NoSuchProviderException
		 * @throws NoSuchAlgorithmException
		 */
		public PBEWithSHA1AndDES() throws NoSuchAlgorithmException,
				NoSuchProviderException, NoSuchPaddingException {
			super("DES", "CBC", "PKCS5Padding", "SHA1", "BlackBerryJCA");
		}

	}

	public static final class PBEWithSHA1AndRC2 extends PBES1CipherSpi {

		/**
		 * @throws NoSuchPaddingException
		 * @throws NoSuchProviderException
		 * @throws NoSuchAlgorithmException
		 */
		public PBEWithSHA1AndRC2() throws NoSuchAlgorithmException,
				NoSuchProviderException, NoSuchPaddingException {
			super("RC2", "CBC", "PKCS5Padding", "SHA1", "BlackBerryJCA");
		}

	}

}
