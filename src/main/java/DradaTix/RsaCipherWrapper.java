/*
 * Adapts PublicKeyEngine to the AsymmetricCipher interface for RSA, creating a fresh engine with
 * the configured provider whenever a key is set or generated and forwarding each crypt, sign and
 * verify call to it. setProvider must run before setKey or generateKey to take effect, and one of
 * those two must run before any forwarding method, since cipher starts null.
 */
package DradaTix;

import java.io.InputStream;

public class RsaCipherWrapper implements AsymmetricCipher
{
	PublicKeyEngine cipher = null;
	KeyData keyData = new KeyData();
	
	private String provider = "";
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	

	@Override
	public void setKey(KeyData keyData) throws CryptoException {
		cipher = new PublicKeyEngine("RSA", provider);
		cipher.setKey(keyData);

		this.keyData = keyData;
	}

	@Override
	public KeyData getKey() {
		return this.keyData;
	}

	/**
	 * Replaces the engine with one sized to keySize and returns the generated key; the result is
	 * not stored in keyData, so getKey still returns the earlier key.
	 */
	public KeyData generateKey(int keySize) throws CryptoException {
		cipher = new PublicKeyEngine("RSA", provider);
		cipher.setKeySize(keySize);
		return cipher.generateKey(true);
	}

	@Override
	public void reset() {
		cipher.reset();
	}

	@Override
	public byte[] crypt(byte[] inData, boolean encrypt, byte[] key, String transformation, String cipherType) throws CryptoException
	{
		return cipher.crypt(inData, encrypt, key, transformation, cipherType);
	}

	@Override
	public byte[] cryptRaw(byte[] inData, boolean encrypt, byte[] key, String transformation, String cipherType) throws CryptoException
	{
		return cipher.cryptRaw(inData, encrypt, key, transformation, cipherType);
	}

	public byte[] decryptStream(InputStream input, String transformation, boolean encrypt, int outputLen) throws CryptoException
	{
		return cipher.processStream(transformation, input, encrypt, outputLen);
	}

	@Override
	public byte[] sign(byte[] digest, String transformation, boolean encrypt, String oid, int version, boolean pkcs15Padding) throws CryptoException
	{
		return cipher.sign(digest, transformation, encrypt, oid, version, pkcs15Padding);
	}

	/**
	 * The argument order differs from the engine's: the signature moves after the stream and OID.
	 */
	public boolean verifyStream(byte[] signature, InputStream input, String oid, boolean usePSSEncoding, int version) throws CryptoException
	{
		return cipher.verifyStream(input, oid, signature, usePSSEncoding, version);
	}

	@Override
	public boolean verify(byte[] signature, byte[] digest, String oid, boolean usePSSEncoding, String salt, int version, boolean interpretSaltAsLength) throws CryptoException
	{
		return cipher.verify(digest, oid, signature, usePSSEncoding, salt, version, interpretSaltAsLength);
	}
}
