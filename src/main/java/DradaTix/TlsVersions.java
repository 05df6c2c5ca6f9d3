package DradaTix;

/** Protocol bit flags (the values of .NET's SslProtocols) and their JSSE names. */
final class TlsVersions {
  static final int[] flags = {12, 48, 192, 768, 3072, 12288};
  static final String[] names = {"SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

  private TlsVersions() {}
}
