package DradaTix;

/** A modulus 2^(32(wordCount-1)+topBits) - words, words being length little-endian 32-bit words. */
class ModulusInfo {
  final int wordCount, topBits, length;
  final int[] words;

  ModulusInfo(int wordCount, int topBits, int length, int[] words) {
    this.wordCount = wordCount;
    this.topBits = topBits;
    this.length = length;
    this.words = words;
  }
}
