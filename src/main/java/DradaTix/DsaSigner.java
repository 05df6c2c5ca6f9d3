package DradaTix;

public class DsaSigner implements SignatureAlgorithm {

	SignatureEngine engine = null;
	KeyParameters keyParams = new KeyParameters ();
	private String providerName = "";
	
	public void setProviderName(String name){
		this.providerName = name;
	}
	
	@Override
	public void init(KeyParameters parameter) throws CryptoException {
		
		engine = new SignatureEngine( "DSA", providerName );
		engine.init( parameter );
		this.keyParams = parameter;
	}

	@Override
	public KeyParameters getParameters() {
		return this.keyParams;
	}

	@Override
	public void reset() {
		engine.reset();
	}

	@Override
	public byte[] sign(byte[] data, String HashAlgo, int field) throws CryptoException {
		return engine.sign( data, HashAlgo );
	}

	@Override
	public boolean verify(byte[] signature, byte[] digest, String algorithm)
			throws CryptoException {
		return engine.verify( digest, algorithm, signature );
	}

}
