package DradaTix;

/** Encoded signed data and the length of its header (the part before the streamed content). */
class SignResult {
  final byte[] data;
  final int headerLength;

  SignResult(byte[] data, int headerLength) {
    this.data = data;
    this.headerLength = headerLength;
  }
}
