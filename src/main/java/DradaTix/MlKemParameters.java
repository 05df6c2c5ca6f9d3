/*
 * Derives ML-KEM byte sizes from the module rank k and the compression widths for the 512, 768 and
 * 1024 sets. For 768 (k=3, du=10, dv=4) the sizes are: encapsulation key 1152+32=1184,
 * decapsulation key 1152+1184+32+32=2400, ciphertext 960+128=1088.
 */
package DradaTix;

class MlKemParameters {

    public final int variant;

    public final int k;

    public final int du;

    public final int dv;

    public final int eta1;

    public final int eta2;

    public final int encapsulationKeySize;

    public final int decapsulationKeySize;

    public final int ciphertextSize;

    private MlKemParameters(int variant, int k, int du, int dv, int eta1, int eta2) {
        this.variant = variant;
        this.k = k;
        this.du = du;
        this.dv = dv;
        this.eta1 = eta1;
        this.eta2 = eta2;
        // Encoded vector followed by a 32-byte seed.
        this.encapsulationKeySize = vectorSize(k) + 32;
        // Secret vector, the whole encapsulation key, then two further 32-byte values.
        this.decapsulationKeySize = vectorSize(k) + encapsulationKeySize + 32 + 32;
        this.ciphertextSize = compressedSize(k, du) + byteLength(dv);
    }

    /**
     * Any value other than 512, 768 or 1024 is rejected with a CryptoException.
     */
    public static MlKemParameters forVariant(int variant) throws CryptoException {
        if (variant == 512){
            return new MlKemParameters(variant, 2, 10, 4, 3, 2);
        }
        if (variant == 768){
            return new MlKemParameters(variant, 3, 10, 4, 2, 2);
        }
        if (variant == 1024){
            return new MlKemParameters(variant, 4, 11, 5, 2, 2);
        }
        throw new CryptoException("Unsupported ML-KEM variant: " + variant);
    }

    /**
     * 384 bytes per polynomial.
     */
    public static int vectorSize(int k) {
        return 384 * k;
    }

    public static int compressedSize(int k, int du) {
        return 32 * du * k;
    }

    public static int byteLength(int length) {
        return 32 * length;
    }

}
