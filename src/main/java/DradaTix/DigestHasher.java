/*
 * Hasher built on MessageHasher. initialize maps the algorithm name and starts hashing; update
 * feeds data, and on the finishing call it stores the digest; reset clears both. update, reset and
 * copy use the hasher field that initialize creates, so initialize must run first.
 */
package DradaTix;

import java.security.MessageDigest;

public class DigestHasher implements Hasher
{
    protected MessageHasher hasher;
    protected byte[] digest = new byte[0];
	private String algorithm = null;

	public DigestHasher() 
	{
	}
	
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	
	@Override
	public void initialize(String algorithm) throws CryptoException 
	{
		// The second argument is the name given to setAlgorithm, which stays null unless it was
		// set beforehand.
		hasher = new MessageHasher(toJavaAlgorithm(algorithm), this.algorithm);
		hasher.init();
	}

	@Override
	public void update(byte[] data, int offset, int len, boolean finish) throws CryptoException
	{
		if(finish)
		{
			hasher.doFinal(data, offset, len);
			// Until a finishing update, getDigest returns an empty array.
			digest = hasher.getDigest();
		} else
			hasher.update(data, offset, len, null, 0);
	}
	
	@Override
	public void reset() throws CryptoException
	{
		hasher.reset();
		digest = new byte[0];
	}
	
	@Override
	public byte[] getDigest() {
		return digest;
	}
    
    @Override
    public Hasher copy() throws DriverException
    {
    	DigestHasher hasher2 = new DigestHasher();
    	try {
			// The copy gets a clone of the running hasher and refers to the same digest array
			// object.
			hasher2.hasher = (MessageHasher)hasher.clone();
			hasher2.digest = digest;
		} catch(Exception ee) {
			throw new DriverException(ee);
		}
    	return hasher2;
    }
    
    public static boolean isSupported(String algorithm) {
    	// Support is tested by calling MessageDigest.getInstance with the mapped name; any
    	// exception means false.
    	String javaAlg = toJavaAlgorithm(algorithm);
    	try {
        	MessageDigest.getInstance(javaAlg);
        	return true;
    	} catch(Exception ex) {
    		return false;
    	}
    }
    
    /**
     * Maps lowercase names to standard digest names, e.g. "sha512/256" becomes "sha-512/256"; any
     * other name, such as "md5", passes through unchanged.
     */
    private static String toJavaAlgorithm(String algorithm) {
    	switch(algorithm) {
	    	case "sha224":
	    		return "sha-224";
			case "sha256":
				return "sha-256";
			case "sha384":
				return "sha-384";
			case "sha512":
				return "sha-512";
			case "sha512/224":
				return "sha-512/224";
			case "sha512/256":
				return "sha-512/256";
			case "sha3_224":
				return "sha3-224";
			case "sha3_256":
				return "sha3-256";
			case "sha3_384":
				return "sha3-384";
			case "sha3_512":
				return "sha3-512";
			default:
				return algorithm;
    	}
    }
    
	@Override
	public Object clone() throws CloneNotSupportedException
	{
    	return copy();
    }
}
