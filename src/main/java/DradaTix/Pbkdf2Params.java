/*
 * Reads and writes PBKDF2 parameters as one DER SEQUENCE holding a salt or salt source, an
 * iteration count, an optional key length and an optional PRF; encode leaves out the fields that
 * decode would fill with defaults.
 */
package DradaTix;

/**
 * Decodes and encodes the PBKDF2 parameters
 */
class Pbkdf2Params
{
  public byte[] salt = null;
  public AlgorithmIdentifier saltSource = new AlgorithmIdentifier();
  public int iterationCount = 0;
  /**
   * -1 marks an absent key length, and encode writes it only when it is zero or greater.
   */
  public int keyLength = -1;
  public AlgorithmIdentifier prf = new AlgorithmIdentifier();

  public void decode(DerReader reader)
  {
    reader.enter(0x30);

    int tag = reader.peekTag();
    // Tag 4 reads an OCTET STRING salt and tag 48 a nested SEQUENCE salt source; any other tag
    // fails the parse.
    if (tag == 4)
      {
	salt = reader.readBytes();
      }
    else if (tag == 48)
      {
	saltSource.decode(reader);
      }
    else
      {
	throw new DriverException(446, "CAsnPBKDF2Params: parse failed");
      }

    iterationCount = reader.readInt();

    if (reader.peekTag() == 2)
      keyLength = reader.readInt();

    // Without a PRF SEQUENCE the default OID is filled in, and encode skips that OID, so a default
    // PRF is never written.
    if (reader.peekTag() == 48)
      prf.decode(reader);
    else
      {
	prf.oid = "1.2.840.113549.2.7";
	prf.parameters = null;
      }

    reader.leave();
  }

  public void encode(DerWriter writer)
  {
    writer.begin(0x30);

    if (salt != null)
      writer.writeBytes(salt);
    else if (saltSource.oid.length() > 0)
      saltSource.encode(writer);
    else
      throw new DriverException(446, "CAsnPBKDF2Params: build failed");

    writer.writeInt(iterationCount);

    if (keyLength >= 0)
      writer.writeInt(keyLength);

    if (prf.oid.length() != 0 && !prf.oid.equals("1.2.840.113549.2.7"))
      prf.encode(writer);

    writer.end();
  }
}
