package DradaTix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base of the hash functions: the UTF-8 bytes of the value are hashed; a first parameter
 * "base64" gives the digest in Base64, else it is lower-case hex.
 */
public abstract class HashFunction extends AbstractFunction
{
  protected String hash(String value, String[] parms, String alg) throws FunctionException
  {
    try
    {
      byte[] digest = MessageDigest.getInstance(alg).digest(value.getBytes(StandardCharsets.UTF_8));
      boolean base64 = parms != null && parms.length > 0 && "base64".equalsIgnoreCase(parms[0]);
      return base64 ? StringUtils.base64Encode(digest) : StringUtils.toHex(digest, false);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new FunctionException(alg, e.getMessage(), e);
    }
  }
}
