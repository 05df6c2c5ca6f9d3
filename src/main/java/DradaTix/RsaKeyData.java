package DradaTix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

class RsaKeyData extends KeyData {
	// Modulus, public and private exponents, and the first prime
	public BigInteger modulus, publicExponent, privateExponent, primeP;
	// Second prime and CRT values that may or may not be present
	public BigInteger primeQ, primeExponentP, primeExponentQ, crtCoefficient;

	//
	// Constructor
	//
	public RsaKeyData() {
		modulus = publicExponent = privateExponent = primeP = primeQ = primeExponentP = primeExponentQ = crtCoefficient = null;

		keyType = 1;
	}

	// Validates key data and generates any missing CRT values if necessary.
	public void validate(String provider)
			throws DriverException {
		// The modulus is required, as is at least one of the public and
		// private exponents.
		if (modulus == null)
			throw new DriverException(
					280,
					"RSA key data contained no modulus.");
		if (publicExponent == null && privateExponent == null)
			throw new DriverException(
					280,
					"RSA key data contained no public or private values.");

		try {
			// publicKey is assigned before the private key is built, so it stays set if the
			// private step then throws.
			KeyFactory fac = getKeyFactory("RSA", provider);

			// Generate public key
			if (publicExponent != null)
				publicKey = fac.generatePublic(
						new RSAPublicKeySpec(modulus, publicExponent));

			// Generate private key
			if (privateExponent != null) {
				// If the public exponent and both primes are present, use CRT
				// format. Else, use simple private key.
				if (publicExponent != null && primeP != null && primeQ != null) {
					// Derive any missing CRT parameters
					if (primeExponentP == null)
						primeExponentP = privateExponent.mod(primeP.subtract(BigInteger.ONE));

					// Derived values are written back to the fields. Example: d=2753, p=61, q=53
					// gives dP = 2753 mod 60 = 53 and dQ = 2753 mod 52 = 49.
					if (primeExponentQ == null)
						primeExponentQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));

					// For the same numbers qInv is 38, since 53 * 38 mod 61 = 1. modInverse throws
					// when no inverse exists, which lands in the catch below.
					if (crtCoefficient == null)
						crtCoefficient = primeQ.modInverse(primeP);

					privateKey = fac.generatePrivate(
							new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient));
				} else
					privateKey = fac.generatePrivate(
							new RSAPrivateKeySpec(modulus, privateExponent));
			}
		} catch (Exception e) {
			// Every failure, whether from the factory, the key specs or modInverse, is reported as
			// this one error.
			throw new DriverException(
					280,
					"Could not validate RSA key data.");
		}
	}

	//
	// Returns the bit length of the modulus.
	//
	@Override
	public int getBitLength() {
		// Returns 0 when no modulus is set.
		return modulus != null ? modulus.bitLength() : 0;
	}
}
