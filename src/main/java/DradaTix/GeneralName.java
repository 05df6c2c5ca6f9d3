/*
 * Decodes and encodes an ASN.1 GeneralName choice with DER and keeps the decoded alternative in
 * one of nine public fields. decode peeks the context tag and fills the field that matches it.
 * encode writes the first non-null field in a fixed order, so only one field is meant to be set.
 * The static helpers wrap a list of names in a constructed tag, 0x30 by default: decoding reads
 * until the reader has no more elements, and encoding writes each vector entry in order.
 */
package DradaTix;

import java.util.Vector;

/**
 * <p>The General Name</p>
 * 
 */
class GeneralName
{
  public OtherName otherName = null;
  public String rfc822Name = null;
  public String dnsName = null;
  public X400Address x400Address = null;
  public DirectoryName directoryName = null;
  public EdiPartyName ediPartyName = null;
  public String uniformResourceIdentifier = null;
  public byte[] iPAddress = null;
  public String registeredID = null;

  /**
   * Decode the general name from the input
   */
  public void decode(DerReader input)
  {
    int tag = input.peekTag();
    // The 0x8n tags carry primitive values and the 0xAn tags carry constructed ones; any tag not
    // listed raises error 446. Example: tag 0x82 reads a string into dnsName.
    switch (tag)
    {
      case 0xa0:
        otherName = new OtherName();
        otherName.decode(input, tag);
        break;
      case 0x81:
        rfc822Name = input.readString();
        break;
      case 0x82:
        dnsName = input.readString();
        break;
      case 0xA3:
        x400Address = new X400Address();
        x400Address.decode(input, tag);
        break;
      case 0xA4:
        // directoryName is the only alternative whose wrapper is entered and left here; the other
        // constructed alternatives receive the tag and handle it themselves.
        input.enter(tag);
        directoryName = new DirectoryName();
        directoryName.decode(input);
        input.leave();
        break;
      case 0xA5:
        ediPartyName = new EdiPartyName();
        ediPartyName.decode(input, tag);
        break;
      case 0x86:
        uniformResourceIdentifier = input.readString();
        break;
      case 0x87:
        iPAddress = input.readBytes();
        break;
      case 0x88:
        registeredID = input.readOid();
        break;
      default:
        throw new DriverException(446,
          "Unsupported GeneralName tag " + tag);
    }
  }

  /**
   * Encode this name into the output
   */
  public void encode(DerWriter output)
  {
    // Checks follow the field declaration order, and error 445 is thrown if no field is set.
    if (otherName != null)
      otherName.encode(output, 0xa0);
    else if (rfc822Name != null)
      output.writeTagged(0x81, StringUtils.toBytes(rfc822Name));
    else if (dnsName != null)
      output.writeTagged(0x82, StringUtils.toBytes(dnsName));
    else if (x400Address != null)
      x400Address.encode(output, 0xa3);
    else if (directoryName != null)
    {
      output.begin(0xa4);
      directoryName.encode(output);
      output.end();
    }
    else if (ediPartyName != null)
      ediPartyName.encode(output, 0xa5);
    else if (uniformResourceIdentifier != null)
      output.writeTagged(0x86, StringUtils.toBytes(uniformResourceIdentifier));
    else if (iPAddress != null)
      output.writeTagged(0x87, iPAddress);
    else if (registeredID != null)
      output.writeOid(0x88, registeredID);
    else
      throw new DriverException(445, "GeneralName must be specified.");
  }

  public static void decodeGeneralNames(DerReader input, Vector<GeneralName> results)
  {
    decodeTaggedGeneralNames(input, 0x30, results);
  }

  public static void decodeTaggedGeneralNames(DerReader input, int tag, Vector<GeneralName> results)
  {
    // Appends to results rather than replacing them, so existing entries are kept.
    input.enter(tag);
    while (input.hasNext())
    {
      GeneralName result = new GeneralName();
      result.decode(input);
      results.add(result);
    }
    input.leave();
  }

  public static void encodeGeneralNames(Vector<GeneralName> names, DerWriter output)
  {
    encodeTaggedGeneralNames(names, 0x30, output);
  }

  public static void encodeTaggedGeneralNames(Vector<GeneralName> names, int tag,
    DerWriter output)
  {
    output.begin(tag);
    for (int i = 0; i < names.size(); i++)
      names.get(i).encode(output);
    output.end();
  }
}
