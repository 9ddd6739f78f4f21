/*
 * Implements a password-based secret key factory. engineGenerateSecret turns a PBEKeySpec into a
 * PBESecretKey that holds the password, salt, iteration count and key length, after checking that
 * every password char lies in 32..127. engineGetKeySpec and engineTranslateKey read those values
 * back from a key of this factory's algorithm. They use the PBEKey getters when the key has them;
 * for other keys they map each encoded byte to one char. Reflection reads spec getters and picks
 * spec constructors, so spec classes that lack some of them still work. The nested subclasses only
 * fix the algorithm name, which every key check compares against.
 */
package com.garrobex.security.crypto.provider.cipher.pbe;

import com.garrobex.security.crypto.provider.cipher.ArrayCopies;
import com.garrobex.security.crypto.provider.cipher.Destroyable;
import com.garrobex.security.crypto.provider.util.BigIntegerBytes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBE Key factory implementation.
 */

public class PBESecretKeyFactorySpi extends SecretKeyFactorySpi{
	/**
	 * Compared case-insensitively with key.getAlgorithm() by engineGetKeySpec and
	 * engineTranslateKey, and stamped on every key generated, so a key is accepted back only by a
	 * factory of the same name.
	 */
	String algorithmName = "PBE";
	
	public PBESecretKeyFactorySpi() {
	}
	
	/**
	 * Used by the nested subclasses to fix the algorithm name; the public no-arg constructor keeps
	 * "PBE".
	 */
	PBESecretKeyFactorySpi(String algName) {
		algorithmName = algName;
	}
	
	public SecretKey engineGenerateSecret(KeySpec keySpec)	throws InvalidKeySpecException {
		
		// Any other spec type, null included, fails this test and is rejected before the cast.
		if(!(keySpec instanceof PBEKeySpec)){
			throw new InvalidKeySpecException("Invalid key spec");
		}		
		
		PBEKeySpec	pbeKeySpec = (PBEKeySpec)keySpec;
		KeyParams	params = extractParams(pbeKeySpec);		
		// Make sure password is ASCII
		char[]	pw = params.password;
		// Each char must lie in 32..127 inclusive, so a tab (9) or 'é' (233) throws; this keeps
		// getEncoded's one-byte-per-char narrowing lossless for keys made here, and an empty
		// password passes.
		for(int i=0; i<pw.length; i++){
			if(pw[i]<32 || pw[i]>127){
				throw new InvalidKeySpecException("Password is not ASCII");
			}
		}
		
		return new PBESecretKey(algorithmName, params);
	}	


	public KeySpec engineGetKeySpec(SecretKey key, Class spec)
			throws InvalidKeySpecException {
		// The spec argument must be a KeySpec type, and the key must report RAW format and this
		// factory's algorithm, or it is refused before any value is read.
		if(!KeySpec.class.isAssignableFrom(spec)){
			throw new InvalidKeySpecException("Invalid key spec");
		}	
		if(!key.getFormat().equalsIgnoreCase("RAW")  || !key.getAlgorithm().equalsIgnoreCase(algorithmName)){
			throw new InvalidKeySpecException("Invalid key");
		}
		if(PBEKeySpec.class.isAssignableFrom(spec)){
			char[] 	pw;
			byte[] 	salt=null;
			int 	iCount = 0;
			int 	keyLength = 0;
			// Any PBEKey supplies password, salt and count directly; only a PBESecretKey also
			// carries a key length, which stays 0 otherwise.
			if(key instanceof PBEKey){
				PBEKey pbekey = (PBEKey)key; 
				pw = pbekey.getPassword();
				salt = pbekey.getSalt();
				iCount = pbekey.getIterationCount();
				if(key instanceof PBESecretKey){
					keyLength = ((PBESecretKey)pbekey).getKeyLength();
				}
			} else {
				// For a plain RAW key, each encoded byte becomes one char through a signed cast,
				// and salt, count and length stay null or 0, which sends createSpecInstance to its
				// password-only constructor.
				byte[] enc = key.getEncoded();
				pw = new char[enc.length];
				for(int i=0; i<enc.length; i++){
					pw[i] = (char)enc[i];
				}
			}
			return createSpecInstance(spec, pw, salt, iCount, keyLength);
		}
		
		// Reached only when the requested class is not a PBEKeySpec; the spec then wraps the
		// encoded password bytes under this factory's algorithm name.
		if(SecretKeySpec.class.isAssignableFrom(spec)){
			byte[]	enc = key.getEncoded();
			return new SecretKeySpec(enc, algorithmName);
		}
		
		throw new InvalidKeySpecException("Invalid key spec");
	}
	
	/**
	 * Call one of these constructors of spec class:
	 * - KeySpec(char[] password, byte[] salt, int iterationCount, int keySize)
	 * - KeySpec(char[] password, byte[] salt, int iterationCount)
	 * - KeySpec(char[] password)
	 */
	private static PBEKeySpec createSpecInstance(Class spec, char[] pw, byte[] salt, int iCount, int keyLength) {
		PBEKeySpec keySpec;
		// The longer constructors are tried only when the key has a salt, count or length. For
		// example, an 8-byte salt with count 1000 and length 0 skips the 4-arg attempt and uses
		// the 3-arg one, while length 128 tries the 4-arg one first.
		if((salt != null && salt.length != 0) || iCount > 0 || keyLength > 0){
			if(keyLength>0){
				try{
					// Class.forName("[C") and "[B" resolve the char[] and byte[] classes; any
					// failure (no such constructor, an exception inside it, a wrong type) is
					// swallowed so the next form is tried.
					keySpec = (PBEKeySpec)spec.getConstructor(new Class[]{Class.forName("[C"), Class.forName("[B"), Integer.TYPE, Integer.TYPE}).newInstance(new Object[]{pw, salt, new Integer(iCount), new Integer(keyLength)});
					return keySpec;
				}catch(Throwable t){					
				}
			}
			// Without a key length, the salt or iteration count alone must call for this constructor
			if((salt != null && salt.length != 0) || iCount > 0){
				try{
					keySpec = (PBEKeySpec)spec.getConstructor(new Class[]{Class.forName("[C"), Class.forName("[B"), Integer.TYPE}).newInstance(new Object[]{pw, salt, new Integer(iCount)});
					return keySpec;
				}catch(Throwable t){					
				}
			}
		}

		try{
			// Reached in every case where no longer form succeeded; if this also fails,
			// InvalidParameterException is thrown rather than InvalidKeySpecException.
			keySpec = (PBEKeySpec)spec.getConstructor(new Class[]{Class.forName("[C")}).newInstance(new Object[]{pw});
			return keySpec;
		}catch(Throwable t){					
		}

		throw new InvalidParameterException("Class does not have suitable constructors: " + spec);
		
	}
	
	/**
	 * Carries values from extractParams to the PBESecretKey constructor; a boxed field stays null
	 * when the matching spec getter could not be called, and that constructor maps null to 0.
	 */
	private static class KeyParams{
		public char[]	password = null;
		public byte[]	salt = null;	
		public Integer	iterationCount = null;
		public Integer	keyLengthValue = null;
	}
	
	// Get params from PBEKeySpec
	private static KeyParams extractParams(PBEKeySpec spec){
		
		KeyParams params = new KeyParams();
		
		params.password = spec.getPassword();
		// Each getter is called reflectively on the spec's runtime class and yields null instead
		// of throwing when the call fails.
		params.salt = (byte[])invokeNoArgMethod(spec, "getSalt");
		params.iterationCount = (Integer)invokeNoArgMethod(spec, "getIterationCount");
		params.keyLengthValue = (Integer)invokeNoArgMethod(spec, "getKeyLength");
		
		return params;
		
	}
	
	private static Object invokeNoArgMethod(Object receiver, String methodName){

		Object result = null;

		try{
			// getMethod finds only public methods, inherited ones included; an int result comes
			// back boxed as Integer, which matches the casts in extractParams.
			Method m = receiver.getClass().getMethod(methodName);
			result = m.invoke(receiver);		
		} catch(Throwable t){
			//If the method cannot be called, do nothing (no result)
		}
		
		return result;
		
	}

	public SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		
		// Same checks as engineGetKeySpec, but failures raise InvalidKeyException, as this SPI
		// method declares.
		if(!key.getFormat().equalsIgnoreCase("RAW")  || !key.getAlgorithm().equalsIgnoreCase(algorithmName)){
			throw new InvalidKeyException("Invalid key");
		}
		char[]	password;
		byte[]	salt;
		int		iterationCount;
		int		keyLength;
		// Same extraction as engineGetKeySpec: PBEKey getters when available, otherwise one char
		// per encoded byte, with salt null and count and length 0.
		if(key instanceof PBEKey){
			PBEKey pbekey = (PBEKey)key; 
			password = pbekey.getPassword();
			salt = pbekey.getSalt();
			iterationCount = pbekey.getIterationCount();
			if(key instanceof PBESecretKey){
				keyLength = ((PBESecretKey)key).getKeyLength();
			} else {
				keyLength = 0;
			}
		} else {
			byte[] enc = key.getEncoded();
			password = new char[enc.length];
			for(int i=0; i<enc.length; i++){
				password[i] = (char)enc[i];
			}
			salt = null;
			keyLength = iterationCount = 0;
		}
		return new PBESecretKey(algorithmName, password, salt, iterationCount, keyLength);
	}
    
	/**
	 * This class extends SecretKeySpec in order to implement the interfaces
	 * SecretKey, Destroyable, and PBEKey.<p>
	 * <b>Summary of interface methods:</b>
	 * <ul>
	 * <li>public char[] getPassword()</li>
	 * <li>public byte[] getSalt()</li>
	 * <li>public int getIterationCount()</li>
	 * </ul>
 	 */
	public static final class PBESecretKey extends SecretKeySpec implements Destroyable, SecretKey, PBEKey {
		
		private static final long serialVersionUID = 3013065229459227398L;
		/**
		 * The real key values live in these fields rather than in the SecretKeySpec base, whose
		 * key is a placeholder; the accessors below are overridden to read them.
		 */
		private char[] 			password;
		private byte[] 			salt;
		private int 			iterationCount;
		private int 			keyLength;
		private String 			algorithm;
		private boolean 		destroyed;

		public PBESecretKey(String algorithm, KeyParams params) {
			// A null boxed count or length, from a spec getter that could not be called, becomes
			// 0.
			this(algorithm, params.password, params.salt, ((params.iterationCount==null)?0:params.iterationCount.intValue()), ((params.keyLengthValue==null)?0:params.keyLengthValue.intValue()));
		}
		
		public PBESecretKey(String algorithm, char[] password, byte[] salt, int iterationCount, int keyLength) {
			// SecretKeySpec rejects a null or empty key array, so a one-byte dummy and a fixed
			// name satisfy it; the overridden getEncoded and getAlgorithm return the fields
			// instead.
			super(new byte[1], "hidden");
			this.algorithm = algorithm;
			this.password = (password==null)?null:ArrayCopies.clone(password);
			this.salt = (salt!=null)?ArrayCopies.clone(salt):null;
			this.iterationCount = iterationCount;
			this.keyLength = keyLength;
			this.destroyed = false;
		}
	
		// From Destroyable
		/* (non-Javadoc)
		 * @see com.garrobex.security.crypto.provider.cipher.Destroyable#isUsable()
		 */
		public boolean isUsable(){
			return !destroyed;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#finalize()
		 */
		protected void finalize() throws Throwable {
			// Clears the password and salt when the key is finalized, unless destroy() has already
			// run.
			destroy();
			super.finalize();
		}
	
		// From SecretKey ----------------------------------------
		
		/* (non-Javadoc)
		 * @see javax.crypto.interfaces.PBEKey#getAlgorithm()
		 */
		public String getAlgorithm() {
			return algorithm;
		}
	
		/**
		 * Returns the encoded bytes of the password. <p>
		 * Characters 0 to pw.length-1 map into one byte each.
		 */
		public byte[] getEncoded() {
			// Each char is narrowed to its low 8 bits, so 'A' (65) becomes 65. Chars above 255
			// would lose bits, which the 32..127 check at generation rules out for keys made
			// there. A null or destroyed password gives an empty array.
			if(password == null || password.length == 0){
				return new byte[0];
			} else {
				byte[]	enc = new byte[password.length];
				for(int i=0; i<password.length; i++){
					enc[i] = (byte)(password[i]);
				}
				return enc;
			}
		}
	
		/**
		 * Returns "RAW".
		 */
		public String getFormat() {
			return "RAW";
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if(this == obj){
				return true;
			}
			if(!(obj instanceof PBESecretKey)){
				return false;
			}
			PBESecretKey that = (PBESecretKey)obj;
			// Algorithm names compare case-insensitively and arrays compare by content, so two
			// null salts match, and two destroyed keys of the same algorithm are equal.
			return ((algorithm == null) ? that.algorithm == null : algorithm.equalsIgnoreCase(that.algorithm))
					&& Arrays.equals(password, that.password)
					&& Arrays.equals(salt, that.salt)
					&& iterationCount == that.iterationCount
					&& keyLength == that.keyLength;
		}

		// ===================================================
		/* (non-Javadoc)
		 * @see javax.crypto.interfaces.PBEKey#getIterationCount()
		 */
		public int getIterationCount() {
			return iterationCount;
		}

		/* (non-Javadoc)
		 * @see javax.crypto.interfaces.PBEKey#getPassword()
		 */
		public char[] getPassword() {
			return (password==null)?null:ArrayCopies.clone(password);
		}
	
		/* (non-Javadoc)
		 * @see javax.crypto.interfaces.PBEKey#getSalt()
		 */
		public byte[] getSalt() {
			return (salt==null)?null:ArrayCopies.copyOfRange(salt, 0, salt.length);
		}
	
		/* (non-Javadoc)
		 * @see com.garrobex.security.crypto.provider.cipher.Destroyable#isDestroyed()
		 */
		public boolean isDestroyed() {
			return destroyed;
		}
		
		/* (non-Javadoc)
		 * @see com.garrobex.security.crypto.provider.cipher.Destroyable#isEmpty()
		 */
		public boolean isEmpty() {
			// Compare key values to the default, empty key.
			return (
					password == null && 
					salt == null && 
					iterationCount == 0 &&
					keyLength == 0
					);
		}
	
		/* (non-Javadoc)
		 * @see com.garrobex.security.crypto.provider.cipher.Destroyable#destroy()
		 */
		public void destroy() {
	
			// A second call, for example from finalize after an explicit destroy, returns here and
			// changes nothing.
			if (isDestroyed()) {
				return; // Do nothing if the key is already destroyed.
			}
	
			// Clear password from memory
			for(int i=0; password != null && i<password.length; i++){
				// The arrays are zeroed in place before the references are dropped. Afterwards
				// isEmpty() is true and getEncoded returns an empty array.
				password[i] = 0;
			}
			password = null;
			// Clear salt from memory
			for(int i=0; salt != null && i<salt.length; i++){
				salt[i] = 0;
			}
			salt = null;

			iterationCount = 0;
			keyLength = 0;
	
			// Update 'destroyed' flag.
			this.destroyed = true;
		}

		
		// From PBEKey -------------------------------------
		/**
		 * Return the desired key length provided at construction.
		 * This method is <i>not</i> part of the Javax PBEKey interface.
		 *
		 * @return The desired resulting key length, provided by the user.
		 */
		public int getKeyLength(){
			return keyLength;
		}
		
		/**
		 * Writes each field as an object in a fixed order. readObject must read them back in the
		 * same order and types, so adding or reordering a field means changing both methods.
		 */
		private void writeObject(ObjectOutputStream oos) throws IOException {
			oos.writeObject(algorithm);
			oos.writeObject(password);
			oos.writeObject(salt);
			oos.writeObject(new Integer(iterationCount));
			oos.writeObject(new Integer(keyLength));
			oos.writeObject(new Boolean(destroyed));
		}
		
		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

			algorithm = (String)ois.readObject();
			// We know, this is a char[]; it is null for a destroyed key
			char[] storedPassword = (char[]) ois.readObject();
			password = (storedPassword == null) ? null : (char[]) storedPassword.clone();
			salt = (byte[]) ois.readObject();
			iterationCount = ((Integer) ois.readObject()).intValue();
			keyLength = ((Integer) ois.readObject()).intValue();
			destroyed = ((Boolean) ois.readObject()).booleanValue();

		}
		
		public String toString(){
			StringBuffer sb = new StringBuffer("[");
			// The password itself is never printed
			sb.append(" password: ").append((password == null) ? "null" : "********");
			sb.append(" salt: ");
			if(salt==null){
				sb.append("null");
			} else {
				// The salt bytes are rendered by BigIntegerBytes.toString and printed, unlike the
				// password.
				sb.append(BigIntegerBytes.toString(salt));
			}
			sb.append(" key length: ").append(keyLength);
			sb.append(" iteration count: ").append(iterationCount);
			sb.append(" ]");
			return sb.toString();
		}
	}
	
    //========================================================================
    //
    //    Inner classes for supporting all variants of PBE Key Factory
    //
    //========================================================================

	public static final class PBEWithSHA1AndRC2 extends PBESecretKeyFactorySpi{
		/**
		 * Each nested subclass only passes its algorithm name to the base constructor; keys it
		 * issues carry that name, and only factories of the same name accept them back.
		 */
		public PBEWithSHA1AndRC2(){
			super("PBEWithSHA1AndRC2");
		}
	}

	public static final class PBEWithSHA1AndDES extends PBESecretKeyFactorySpi{
		public PBEWithSHA1AndDES(){
			super("PBEWithSHA1AndDES");
		}
	}

	public static final class PBEWithMD5AndRC2 extends PBESecretKeyFactorySpi{
		public PBEWithMD5AndRC2(){
			super("PBEWithMD5AndRC2");
		}
	}

	public static final class PBEWithMD5AndDES extends PBESecretKeyFactorySpi{
		public PBEWithMD5AndDES(){
			super("PBEWithMD5AndDES");
		}
	}	
	
	public static final class PBEWithHmacSHA1 extends PBESecretKeyFactorySpi{
		public PBEWithHmacSHA1(){
			super("PBEWithHmacSHA1");
		}
	}	

	public static final class PBEWithHmacSHA224 extends PBESecretKeyFactorySpi{
		public PBEWithHmacSHA224(){
			super("PBEWithHmacSHA224");
		}
	}

	public static final class PBEWithHmacSHA256 extends PBESecretKeyFactorySpi{
		public PBEWithHmacSHA256(){
			super("PBEWithHmacSHA256");
		}
	}	

	public static final class PBEWithHmacSHA384 extends PBESecretKeyFactorySpi{
		public PBEWithHmacSHA384(){
			super("PBEWithHmacSHA384");
		}
	}	

	public static final class PBEWithHmacSHA512 extends PBESecretKeyFactorySpi{
		public PBEWithHmacSHA512(){
			super("PBEWithHmacSHA512");
		}
	}	
}
