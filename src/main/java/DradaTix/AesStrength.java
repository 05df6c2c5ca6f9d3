package DradaTix;

/** WinZip AES strength code: 1, 2 or 3 for AES-128, -192 or -256; the salt is half the key. */
final class AesStrength {
  private final int keyLength;

  AesStrength(int strength) throws CryptoException {
    if (strength < 1 || strength > 3)
      throw new CryptoException("Unknown AES strength: " + strength);
    keyLength = 8 + 8 * strength;
  }

  int getKeyLength() {
    return keyLength;
  }

  int getSaltLength() {
    return keyLength / 2;
  }
}
