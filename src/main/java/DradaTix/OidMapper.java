package DradaTix;

/**
 * Maps algorithm OIDs to algorithm names and back.
 */

class OidMapper
{
    /* Hash */
    private static final String oidMd5 = "1.2.840.113549.2.5";
    private static final String oidSha1_1 = "1.3.14.3.2.26";
    private static final String oidSha1_2 = "1.2.840.113549.1.1.5";
    private static final String oidSha256_1 = "2.16.840.1.101.3.4.2.1";
    private static final String oidSha256_2 = "1.2.840.113549.1.1.11";
    private static final String oidSha256_3 = "2.16.840.1.101.3.4.3.2";
    private static final String oidSha384_1 = "2.16.840.1.101.3.4.2.2";
    private static final String oidSha384_2 = "1.2.840.113549.1.1.12";
    private static final String oidSha512_1 = "2.16.840.1.101.3.4.2.3";
    private static final String oidSha512_2 = "1.2.840.113549.1.1.13";
    private static final String oidSha224_1 = "2.16.840.1.101.3.4.2.4";
    private static final String oidSha224_2 = "1.2.840.113549.1.1.14";

    /* Encryption */
    private static final String oidRsaOaep = "1.2.840.113549.1.1.7";

    /* Signature */
    private static final String oidRsassaPss = "1.2.840.113549.1.1.10";

    /**
     * Convert OID of hash algorithm to the hash name, not throw exception
     *
     * @param oid
     *            The OID of the hash algorithm
     * @return The hash name (empty string if not found)
     */
    public static String oidToHashNameSafe(String oid)
    {
        // Any failure, an unknown OID or a null one, yields an empty string instead of an
        // exception.
        try
        {
            return oidToHashName(oid);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Convert OID of hash algorithm to the hash name
     *
     * @param oid
     *            The OID of the hash algorithm
     * @return The hash name
     */
    public static String oidToHashName(final String oid)
    {
        String hashName;

        // Matching is exact and case-sensitive. Several OIDs map to one name; for example, three
        // different OIDs all give sha256.
        if (oid.equals(oidMd5))
        {
            hashName = "md5";
        }
        else if (oid.equals(oidSha1_1) || oid.equals(oidSha1_2))
        {
            hashName = "sha1";
        }
        else if (oid.equals(oidSha256_1) || oid.equals(oidSha256_2) ||
                 oid.equals(oidSha256_3))
        {
            hashName = "sha256";
        }
        else if (oid.equals(oidSha384_1) || oid.equals(oidSha384_2))
        {
            hashName = "sha384";
        }
        else if (oid.equals(oidSha512_1) || oid.equals(oidSha512_2))
        {
            hashName = "sha512";
        }
        else if (oid.equals(oidSha224_1) || oid.equals(oidSha224_2))
        {
            hashName = "sha224";
        }
        else
        {
            // Any OID not listed throws. Use oidToHashNameSafe when an empty string is preferred.
            throw new DriverException(
                508, "Unknown hash oid:" + oid);
        }

        return hashName;
    }

    /**
     * Convert the hash name to OID
     *
     * @param hashName
     *            The hashName
     * @return The OID
     */
    public static String hashNameToOid(final String hashName)
    {
        // Names are matched in any case, with or without a hyphen. Only the first OID of each
        // family is returned, so sha-256 and SHA256 both give oidSha256_1.
        if (hashName.equalsIgnoreCase("md5"))
        {
            return oidMd5;
        }
        if (hashName.equalsIgnoreCase("sha1") ||
            hashName.equalsIgnoreCase("sha-1"))
        {
            return oidSha1_1;
        }
        if (hashName.equalsIgnoreCase("sha256") ||
            hashName.equalsIgnoreCase("sha-256"))
        {
            return oidSha256_1;
        }
        if (hashName.equalsIgnoreCase("sha384") ||
            hashName.equalsIgnoreCase("sha-384"))
        {
            return oidSha384_1;
        }
        if (hashName.equalsIgnoreCase("sha512") ||
            hashName.equalsIgnoreCase("sha-512"))
        {
            return oidSha512_1;
        }
        if (hashName.equalsIgnoreCase("sha224") ||
            hashName.equalsIgnoreCase("sha-224"))
        {
            return oidSha224_1;
        }

        throw new DriverException(
            508, "Unknown hash oid:" + hashName);
    }

    /**
     * Translate the OID of encryption to encryption name
     *
     * @param oid
     *            The oid of encryption
     * @return The encryption name
     */
    public static String oidToEncryptionName(final String oid)
    {
        // Every OID other than the OAEP one maps to RSAES-PKCS1-v1_5, so nothing is reported as
        // unknown. A null oid throws.
        if (oid.equals(oidRsaOaep))
        {
            return "RSAES-OAEP";
        }
        return "RSAES-PKCS1-v1_5";
    }

    /**
     * Translate the OID of signature to signature name
     *
     * @param oid
     *            The oid of signature
     * @return The signature name
     */
    public static String oidToSignatureName(final String oid)
    {
        // Every OID other than the PSS one maps to RSASSA-PKCS1-v1_5. A null oid throws.
        if (oid.equals(oidRsassaPss))
        {
            return "RSASSA-PSS";
        }
        return "RSASSA-PKCS1-v1_5";
    }

    /**
     * Get cipher key size in bit of a given OID
     *
     * @param oid
     *            The OID of block cipher
     * @return The key size in bit of the given cipher, -1 if unknown
     */
    public static int cipherKeySizeForOid(final String oid)
    {

        // Sizes are in bits. An OID not listed gives -1, which callers must check for. A null oid
        // throws.
        return
            oid.equals("1.2.840.113549.3.2")        ? 128 : // RC2-CBC 128
                oid.equals("1.2.840.113549.3.7")    ? 192 : // DES-EDE3-CBC 192
                            oid.equals("1.3.14.3.2.7")  ? 64 :  // DES-CBC 64
                                        oid.equals("1.2.840.113549.3.4") ? 128 :
                                        // RC4 128
                                        oid.equals("2.16.840.1.101.3.4.1.2") ? 128 :
                                        // AES-128-CBC 128
                                        oid.equals("2.16.840.1.101.3.4.1.22") ? 192 :
                                        // AES-192-CBC 192
                                        oid.equals("2.16.840.1.101.3.4.1.42") ? 256 : -1;
                                        // AES-256-CBC 256
    }
}
