package DradaTix;

/** Content given whole, as an OCTET STRING. */
class BytesContent extends ContentData {
  BytesContent(byte[] data) {
    tag = 4;
    content = data;
  }
}
