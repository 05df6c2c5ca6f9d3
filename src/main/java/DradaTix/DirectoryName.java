/*
 * Reads an X.500 name from the next DER element through Bouncy Castle and writes its DER encoding
 * back. The name must be set, by decode or directly, before encode is called.
 */
package DradaTix;

import java.io.IOException;

import org.bouncycastle.asn1.x500.X500Name;

/** An X.500 Name. */
class DirectoryName {
  X500Name name;

  void decode(DerReader input) {
    name = X500Name.getInstance(input.readElement());
  }

  void encode(DerWriter output) {
    try {
      output.write(name.getEncoded());
    } catch (IOException e) {
      // An IOException from getEncoded is rethrown as a DriverException.
      throw new DriverException(e);
    }
  }
}
