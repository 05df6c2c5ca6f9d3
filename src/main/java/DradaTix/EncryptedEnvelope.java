/*
 * Models a DER SEQUENCE (tag 48) of four optional context-tagged fields: [0] digest algorithm, [1]
 * mask generation function, [2] salt length and [3] trailer field. Their defaults are SHA-1 (OID
 * 1.3.14.3.2.26), a salt of 20 and a trailer of 1. Both constructors install those defaults first,
 * readFrom overwrites only the fields present in the input, and encode writes a field only when it
 * differs from its default, so a default-valued field round-trips as absent.
 */
package DradaTix;

class EncryptedEnvelope extends Asn1Element {
  AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier();
  MaskGenerationFunction maskGenAlgorithm = new MaskGenerationFunction();
  Asn1Integer saltLength = new Asn1Integer();
  Asn1Integer trailerField = new Asn1Integer();

  public EncryptedEnvelope() {
    digestAlgorithm.oid = "1.3.14.3.2.26";
    digestAlgorithm.parameters.setPresent(false);
    maskGenAlgorithm.hashAlgorithm.oid = "1.3.14.3.2.26";
    this.saltLength.value = 20;
    this.trailerField.value = 1;
    tag = 48;
  }

  /**
   * Starts from the same defaults as the no-argument constructor, then overrides the two hash OIDs
   * and the salt; the saltLength parameter shadows the field, hence the explicit this.
   */
  public EncryptedEnvelope(String hashOid, String mgfHashOid, int saltLength) {
    this.digestAlgorithm.oid = "1.3.14.3.2.26";
    this.digestAlgorithm.parameters.setPresent(false);
    this.saltLength.value = 20;
    this.trailerField.value = 1;
    tag = 48;
    this.digestAlgorithm.oid = hashOid;
    this.maskGenAlgorithm.hashAlgorithm.oid = mgfHashOid;

    // a negative salt length defaults to the digest size of the hash algorithm
    if (saltLength < 0)
      saltLength = DigestSizes.sizeOf(OidMapper.oidToHashName(hashOid));

    this.saltLength.value = saltLength;
  }

  @Override
  protected int readFrom(byte[] buffer, int index) {
    // Fields are read in ascending tag order from 160 to 163; each check only peeks, so an absent
    // field leaves the index unchanged and keeps its constructor default.
    if (peekTag(buffer, index) == 160) {
      Asn1Element header = new Asn1Element();
      header.setTag(160);
      index = header.parse(buffer, index);
      this.digestAlgorithm.decode(header.content);
    }
    if (peekTag(buffer, index) == 161) {
      Asn1Element header = new Asn1Element();
      header.setTag(161);
      index = header.parse(buffer, index);
      this.maskGenAlgorithm.decode(header.content);
    }
    if (peekTag(buffer, index) == 162) {
      Asn1Element header = new Asn1Element();
      header.setTag(162);
      index = header.parse(buffer, index);
      this.saltLength.decode(header.content);
    }
    if (peekTag(buffer, index) == 163) {
      Asn1Element header = new Asn1Element();
      header.setTag(163);
      index = header.parse(buffer, index);
      this.trailerField.decode(header.content);
    }
    this.complete = true;
    return index;
  }

  @Override
  public void encode(DerWriter chain) throws DriverException {
    DerWriter sequenceChain = new DerWriter();
    DerWriter tempChain = null;
    // The digest algorithm is omitted when it equals the SHA-1 default; for field [1] only the
    // hash OID inside the mask generation function is compared.
    if ((this.digestAlgorithm != null) && (!this.digestAlgorithm.oid.equals("1.3.14.3.2.26"))) {
      tempChain = new DerWriter();
      this.digestAlgorithm.encode(tempChain);
      tempChain.wrap(160);
      sequenceChain.write(tempChain.toByteArray());
    }
    if ((this.maskGenAlgorithm != null) && (this.maskGenAlgorithm.hashAlgorithm != null) && (!this.maskGenAlgorithm.hashAlgorithm.oid.equals("1.3.14.3.2.26"))) {
      tempChain = new DerWriter();
      this.maskGenAlgorithm.encode(tempChain);
      tempChain.wrap(161);
      sequenceChain.write(tempChain.toByteArray());
    }
    // A salt of 20 is the default and is left out; a salt of 32, for example, is written as an
    // INTEGER wrapped in [2].
    if (this.saltLength.value != 20) {
    tempChain = new DerWriter();
    this.saltLength.encode(tempChain);
    tempChain.wrap(162);
    sequenceChain.write(tempChain.toByteArray());
    }

    if (this.trailerField.value != 1) {
    tempChain = new DerWriter();
    this.trailerField.encode(tempChain);
    tempChain.wrap(163);
    sequenceChain.write(tempChain.toByteArray());
    }

    // The collected fields, possibly none, are wrapped in the SEQUENCE tag before being appended
    // to the caller's writer.
    sequenceChain.wrap(tag);
    chain.write(sequenceChain.toByteArray());
  }
}
