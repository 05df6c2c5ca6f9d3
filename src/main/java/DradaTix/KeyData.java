package DradaTix;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

/** The keys of an asymmetric engine as JCA keys; subclasses (RsaKeyData) hold an algorithm's components. */
class KeyData {
  protected int keyType;
  public PublicKey publicKey;
  public PrivateKey privateKey;

  /** Makes the JCA keys from the components; these are JCA keys already. */
  public void validate(String provider) {
  }

  protected KeyFactory getKeyFactory(String algorithm, String provider) throws GeneralSecurityException {
    return StringUtils.isNullOrEmpty(provider) ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
  }

  public int getBitLength() {
    if (publicKey instanceof RSAKey)
      return ((RSAKey) publicKey).getModulus().bitLength();
    return publicKey instanceof DSAKey ? ((DSAKey) publicKey).getParams().getP().bitLength() : 0;
  }
}
