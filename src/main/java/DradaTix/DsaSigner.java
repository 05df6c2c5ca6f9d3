/*
 * DSA signing and verifying backed by a public-key engine that is created in init with the chosen
 * provider. setProviderName must run before init to take effect. reset, sign and verify need init
 * to have run first.
 */
package DradaTix;

public class DsaSigner implements SignatureAlgorithm {

	PublicKeyEngine engine = null;
	KeyData keyParams = new KeyData ();
	private String providerName = "";
	
	public void setProviderName(String name){
		this.providerName = name;
	}
	
	@Override
	public void init(KeyData parameter) throws CryptoException {
		
		engine = new PublicKeyEngine( "DSA", providerName );
		engine.setKey( parameter );
		this.keyParams = parameter;
	}

	@Override
	public KeyData getParameters() {
		return this.keyParams;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	public byte[] sign(byte[] data, String hashAlgorithm, int field) throws CryptoException {
		return engine.sign( data, hashAlgorithm );
	}

	@Override
	public boolean verify(byte[] signature, byte[] digest, String algorithm)
			throws CryptoException {
		// The engine expects the digest first and the signature last, the reverse of this method's
		// order.
		return engine.verify( digest, algorithm, signature );
	}

}
