package DradaTix;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** Display names of certificate subjects. */
final class CertificateNames {
  private CertificateNames() {
  }

  /** The common name of a distinguished name, else the name itself. */
  static String toDisplayName(String dn) {
    try {
      for (Rdn r : new LdapName(dn).getRdns())
        if (r.getType().equalsIgnoreCase("CN"))
          return r.getValue().toString();
    } catch (InvalidNameException e) {
      // not a distinguished name
    }
    return dn;
  }

  /** Sets the context's name from the contents of an AttributeTypeAndValue (type OID, string value). */
  static void initialize(Context context, byte[] attribute) {
    DerReader r = new DerReader(attribute);
    r.readOid();
    context.name = r.readString();
  }
}
