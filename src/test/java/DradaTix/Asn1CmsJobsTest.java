package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Random;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.math.ec.rfc8032.Ed448;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Asn1CmsJobsTest {
  static final HexFormat HEX = HexFormat.of();
  /** Extensions of an openssl-made certificate: basic constraints, key usage, subject alt names, key id. */
  static final byte[] EXTENSIONS = HEX.parseHex("3081f3300c0603551d130101ff04023000300e0603551d0f0101ff0404030207803081b30603551d110481ab"
      + "3081a8820b6578616d706c652e6f7267810d61406578616d706c652e6f7267861568747470733a2f2f6578616d706c652e6f72672f78"
      + "8704c0a801c887100000000000000000000000000000000188032a0304a020060a2b060104018237140203a0120c107573657240657861"
      + "6d706c652e6f7267a4343032310b30090603550406130244453110300e060355040a0c074578616d706c653111300f06035504030c0844"
      + "6972204e616d65301d0603551d0e0416041456524d5cd71634cccc6f70c70c0dffa2f6890528");

  /**
   * Static so that one key store serves every test.
   */
  @TempDir
  static Path dir;
  static Certificate signer;

  @BeforeAll
  static void keyStore() throws Exception {
    Path store = dir.resolve("signer.pfx");
    // The running JDK's keytool makes an RSA 2048 key in a PKCS12 store, valid for 2 days.
    Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Signer", "-validity", "2", "-storetype",
        "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
    // Drains the merged output so the process cannot block on a full pipe before waitFor.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    signer = new Certificate(2, store.toString(), "secret", "CN=Signer");
  }

  static byte[] sign(byte[] data, boolean detached, String contentType, boolean attributes, boolean pss) throws Exception {
    Vector<Certificate> certs = new Vector<>();
    certs.add(signer);
    // Reading the whole stream gives the encoded SignedData.
    try (CmsSigningInputStream in = new CmsSigningInputStream(new DataSource(new ByteArrayInputStream(data), "sha256"),
        detached, true, false, 4, certs, attributes, false, 0, contentType, pss, null)) {
      return in.readAllBytes();
    }
  }

  static void verify(CMSSignedData s) throws Exception {
    // Checks only the first signer, against the certificate whose identifier it carries.
    SignerInformation si = s.getSignerInfos().getSigners().iterator().next();
    X509CertificateHolder h = (X509CertificateHolder) s.getCertificates().getMatches(si.getSID()).iterator().next();
    assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(CipherEngine.PROVIDER).build(h)));
  }

  @Test
  void cmsStreamingSignature() throws Exception {
    // Large random content from a fixed seed, so every run signs the same bytes.
    byte[] data = new byte[150000];
    new Random(1).nextBytes(data);
    CMSSignedData s = new CMSSignedData(sign(data, false, "1.2.840.113549.1.7.1", true, false));
    verify(s);
    assertArrayEquals(data, (byte[]) s.getSignedContent().getContent());
    // Content of the data type gives SignedData version 1.
    assertEquals(1, s.getVersion());
  }

  @Test
  void cmsDetachedVersionAndPss() throws Exception {
    byte[] data = "detached content".getBytes();
    byte[] sig = sign(data, true, "1.2.840.113549.1.7.1", true, true);
    // A detached signature carries no content; it verifies only when the data is supplied.
    assertNull(new CMSSignedData(sig).getSignedContent());
    verify(new CMSSignedData(new CMSProcessableByteArray(data), sig));
    CMSSignedData other = new CMSSignedData(sign(data, false, "1.2.840.113549.1.9.16.1.4", false, false));
    verify(other);
    // Any content type other than data makes the version 3.
    assertEquals(3, other.getVersion());
    assertEquals("1.2.840.113549.1.9.16.1.4", other.getSignedContentTypeOID());
  }

  @Test
  void pssParameters() {
    // Parameters with every field written out; decoding and then encoding must give the same
    // bytes.
    byte[] der = HEX.parseHex("3034a00f300d06096086480165030402010500a11c301a06092a864886f70d010108300d06096086480165030402010500a203020120");
    EncryptedEnvelope p = new EncryptedEnvelope();
    p.decode(der);
    assertEquals("2.16.840.1.101.3.4.2.1", p.digestAlgorithm.oid);
    assertEquals("2.16.840.1.101.3.4.2.1", p.maskGenAlgorithm.hashAlgorithm.oid);
    assertEquals(32, p.saltLength.value);
    DerWriter w = new DerWriter();
    p.encode(w);
    assertArrayEquals(der, w.toByteArray());
    w = new DerWriter();
    new EncryptedEnvelope().encode(w);
    // With every field at its default, only an empty SEQUENCE is written.
    assertEquals("3000", HEX.formatHex(w.toByteArray()));
    w = new DerWriter();
    new EncryptedEnvelope("2.16.840.1.101.3.4.2.3", "2.16.840.1.101.3.4.2.3", -1).encode(w);
    assertTrue(HEX.formatHex(w.toByteArray()).endsWith("a203020140"));
  }

  @Test
  void oidNames() {
    assertEquals("sha256", OidMapper.oidToHashName("1.2.840.113549.1.1.11"));
    assertEquals("1.3.14.3.2.26", OidMapper.hashNameToOid("SHA-1"));
    assertEquals("RSASSA-PSS", OidMapper.oidToSignatureName("1.2.840.113549.1.1.10"));
    assertEquals("RSAES-OAEP", OidMapper.oidToEncryptionName("1.2.840.113549.1.1.7"));
    assertEquals(192, OidMapper.cipherKeySizeForOid("2.16.840.1.101.3.4.1.22"));
    // Unknown OIDs give -1 or an empty name, while an unknown hash name throws 508.
    assertEquals(-1, OidMapper.cipherKeySizeForOid("1.2.3"));
    assertEquals("", OidMapper.oidToHashNameSafe("1.2.3"));
    assertEquals(508, assertThrows(DriverException.class, () -> OidMapper.hashNameToOid("sha999")).getErrorCode());
  }

  @Test
  void x509Names() {
    ExtensionsSequence ext = new ExtensionsSequence();
    ext.decode(EXTENSIONS);
    // The first extension must be critical and the third must be the subject alt names.
    assertEquals(4, ext.items.size());
    ExtensionItem basic = (ExtensionItem) ext.items.get(0), san = (ExtensionItem) ext.items.get(2);
    assertTrue(basic.critical);
    assertEquals("2.5.29.17", san.oid);
    assertFalse(san.critical);
    DerWriter w = new DerWriter();
    ext.encode(w);
    // Re-encoding must reproduce the input byte for byte.
    assertArrayEquals(EXTENSIONS, w.toByteArray());

    Vector<GeneralName> names = new Vector<>();
    GeneralName.decodeGeneralNames(new DerReader(san.value), names);
    // All eight names must decode; the one at index 4 is not checked by value.
    assertEquals(8, names.size());
    assertEquals("example.org", names.get(0).dnsName);
    assertEquals("a@example.org", names.get(1).rfc822Name);
    assertEquals("https://example.org/x", names.get(2).uniformResourceIdentifier);
    assertEquals("c0a801c8", HEX.formatHex(names.get(3).iPAddress));
    assertEquals("1.2.3.4", names.get(5).registeredID);
    assertEquals("1.3.6.1.4.1.311.20.2.3", names.get(6).otherName.typeId);
    assertEquals("C=DE,O=Example,CN=Dir Name", names.get(7).directoryName.name.toString());
    w = new DerWriter();
    GeneralName.encodeGeneralNames(names, w);
    assertArrayEquals(san.value, w.toByteArray());
    // A GeneralName with no choice set cannot be encoded.
    assertEquals(445, assertThrows(DriverException.class, () -> new GeneralName().encode(new DerWriter())).getErrorCode());
  }

  @Test
  void attributeSetsTaggedValuesAndRecords() {
    byte[] set = HEX.parseHex("31070c016113024445");
    SetOfAttributeValues values = new SetOfAttributeValues();
    values.decode(set);
    assertEquals(2, values.items.size());
    DerWriter w = new DerWriter();
    values.encode(w);
    assertArrayEquals(set, w.toByteArray());

    TaggedValue raw = new TaggedValue(), cons = new TaggedValue();
    // One primitive and one constructed tagged value: the first keeps raw bytes, the second its
    // contents.
    raw.read(new DerReader(HEX.parseHex("80020102")));
    cons.read(new DerReader(HEX.parseHex("a003020105")));
    assertEquals("0102", HEX.formatHex(raw.rawBytes));
    assertEquals("020105", HEX.formatHex(cons.constructed.contents));

    // Two records; each must decode completely and re-encode unchanged.
    for (String hex : new String[] {"300e0201000c017831000404010203ff", "300f02010230060c01610c016231000400"}) {
      byte[] der = HEX.parseHex(hex);
      RecordCodec r = new RecordCodec();
      r.decode(der);
      assertTrue(r.complete);
      w = new DerWriter();
      r.encode(w);
      assertArrayEquals(der, w.toByteArray());
    }
  }

  @Test
  void valueListsSubpacketsAndPairs() throws Exception {
    EncodedValueList list = new EncodedValueList(true);
    list.header = new byte[] {9};
    list.values.add(new byte[] {1, 2, 3});
    // An empty value must survive the round trip.
    list.values.add(new byte[0]);
    Attribute a = new Attribute();
    a.data = new byte[] {5, 6};
    list.attributes.add(a);
    byte[] enc = list.encode();
    assertEquals("010900000f000003010203000205060000000000", HEX.formatHex(enc));
    EncodedValueList back = new EncodedValueList(true);
    int[] off = {0};
    back.decode(enc, off);
    assertEquals(2, back.values.size());
    assertEquals(2, back.attributes.size());
    // Decoding must consume exactly the encoded bytes.
    assertEquals(enc.length, off[0]);
    assertArrayEquals(enc, back.encode());
    byte[] twoEmpty = HEX.parseHex("0000000000000000");
    EncodedValueList empty = new EncodedValueList(false);
    // Starting mid-array, only the bytes read advance the offset, here from 1 to 4.
    off[0] = 1;
    empty.decode(twoEmpty, off);
    assertEquals(4, off[0]);

    LevelAmountField trust = new LevelAmountField();
    trust.parse(HEX.parseHex("03050178"));
    assertEquals(1, trust.getLevel());
    assertEquals(120, trust.getAmount());
    // toBytes must rebuild the parsed field exactly.
    assertEquals("03050178", HEX.formatHex(trust.toBytes()));
    assertTrue(trust.toString().endsWith("Level: 1\r\n\t\t\tAmount: 120"));

    StringPair p = new ExtensionHolder(), q = new StringPair();
    // The key is cut to its first 3 characters: "Key-x" becomes "Key".
    p.setKey("Key-x", 3);
    p.setValue("v");
    q.setKey("KEY");
    q.setValue("V");
    assertEquals("Key", p.getKey());
    // A case-sensitive compare puts Key after KEY, since 'e' sorts after 'E'; ignoring case, they
    // are equal.
    assertTrue(p.compare(q, false) > 0);
    assertEquals(0, p.compare(q, true));
    // The clone is independent: changing it leaves p as it was.
    StringPair copy = (StringPair) p.clone();
    copy.setKey("other");
    copy.appendValue("w");
    assertEquals("Key", p.getKey());
    assertEquals("v", p.getValue());
    assertEquals("vw", copy.getValue());
  }

  @Test
  void pbkdf2Parameters() {
    for (String hex : new String[] {"301c0408be2219591f1be46f02020800300c06082a864886f70d02090500", "300e04087135111846f62ec6020203e8"}) {
      byte[] der = HEX.parseHex(hex);
      Pbkdf2Params p = new Pbkdf2Params();
      p.decode(new DerReader(der));
      assertEquals(8, p.salt.length);
      // The 16-byte set expects the other PRF and 1000 iterations; both sets must re-encode byte
      // for byte.
      assertEquals(der.length == 16 ? "1.2.840.113549.2.7" : "1.2.840.113549.2.9", p.prf.oid);
      assertEquals(der.length == 16 ? 1000 : 2048, p.iterationCount);
      DerWriter w = new DerWriter();
      p.encode(w);
      assertArrayEquals(der, w.toByteArray());
    }
  }

  /**
   * D is the curve constant d = -39081 mod P of the Edwards curve used below.
   */
  static final BigInteger P = CurveMath.P, D = P.subtract(BigInteger.valueOf(39081));

  /**
   * Edwards addition in affine form, all mod P: x3 = (x1y2 + y1x2)/(1 + d x1x2y1y2) and y3 = (y1y2
   * - x1x2)/(1 - d x1x2y1y2).
   */
  static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
    BigInteger t = D.multiply(a[0]).multiply(b[0]).multiply(a[1]).multiply(b[1]);
    return new BigInteger[] {a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P),
        a[1].multiply(b[1]).subtract(a[0].multiply(b[0])).multiply(BigInteger.ONE.subtract(t).modInverse(P)).mod(P)};
  }

  /**
   * Double-and-add from the top bit, with (0, 1) as the neutral point. It is slow but does not
   * depend on the tables under test.
   */
  static BigInteger[] mul(BigInteger[] g, BigInteger s) {
    BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
    for (int i = s.bitLength() - 1; i >= 0; i--) {
      r = add(r, r);
      if (s.testBit(i))
        r = add(r, g);
    }
    return r;
  }

  /**
   * Projective to affine: x and y are each divided by z.
   */
  static BigInteger[] affine(int[] x, int[] y, int[] z) {
    BigInteger zi = CurveMath.get(z).modInverse(P);
    return new BigInteger[] {CurveMath.get(x).multiply(zi).mod(P), CurveMath.get(y).multiply(zi).mod(P)};
  }

  @Test
  void ed448Tables() throws Exception {
    GeneratorTables.initPoints();
    GeneratorTables.initTables();
    ProjectivePoint g0 = GeneratorTables.pointDoublings[0];
    BigInteger[] g = affine(g0.x, g0.y, g0.z);
    // g is Ed448's base point: [s]g encodes as the public key of a secret key
    byte[] sk = new byte[57], pk = new byte[57], h = new byte[114];
    // Any fixed secret works here; 57 bytes is the Ed448 key size.
    sk[0] = 7;
    Ed448.generatePublicKey(sk, 0, pk, 0);
    // The secret scalar comes from SHAKE256(sk) with 114 bytes out. The first 56 bytes are clamped
    // by clearing the two lowest bits and setting the top bit of byte 55.
    SHAKEDigest shake = new SHAKEDigest(256);
    shake.update(sk, 0, 57);
    shake.doFinal(h, 0, 114);
    h[0] &= (byte) 0xfc;
    h[55] |= (byte) 0x80;
    byte[] le = new byte[56];
    // The hash is little-endian, while BigInteger wants big-endian, so the bytes are reversed.
    for (int i = 0; i < 56; i++)
      le[55 - i] = h[i];
    BigInteger[] pub = mul(g, new BigInteger(1, le));
    byte[] enc = new byte[57];
    // The key is y in 56 little-endian bytes. The i < 56 bound drops any sign byte toByteArray
    // adds.
    byte[] y = pub[1].toByteArray();
    for (int i = 0; i < y.length && i < 56; i++)
      enc[i] = y[y.length - 1 - i];
    // The low bit of x goes into the top bit of the last byte.
    enc[56] = (byte) (pub[0].testBit(0) ? 0x80 : 0);
    assertArrayEquals(pk, enc);

    // Spot-checks every 37th doubling: entry i must equal 2^i times g.
    for (int i = 0; i < 448; i += 37) {
      ProjectivePoint d = GeneratorTables.pointDoublings[i];
      assertArrayEquals(mul(g, BigInteger.ONE.shiftLeft(i)), affine(d.x, d.y, d.z), "2^" + i);
    }
    assertEquals(64, GeneratorTables.combTable.length);
    // Entry l uses block u = l / 8, and the low three bits of l choose the signs. For l = 5
    // (binary 101), s = 2^42 + 1 - 2^14 + 2^28, shifted by 56u and reduced mod q.
    for (int l = 0; l < 64; l += 5) {
      int u = l / 8, bits = l % 8;
      BigInteger s = BigInteger.ONE.shiftLeft(42);
      for (int t = 0; t < 3; t++)
        s = (bits >> t & 1) == 1 ? s.add(BigInteger.ONE.shiftLeft(14 * t)) : s.subtract(BigInteger.ONE.shiftLeft(14 * t));
      PrecompPoint c = GeneratorTables.combTable[l];
      BigInteger[] want = mul(g, s.shiftLeft(56 * u).mod(CurveMath.modulus(GeneratorTables.modulus)));
      assertArrayEquals(want, new BigInteger[] {CurveMath.get(c.x), CurveMath.get(c.y)}, "entry " + l);
      // z of a precomputed point must hold x * y mod P.
      assertEquals(want[0].multiply(want[1]).mod(P), CurveMath.get(c.z));
    }
    BigInteger q = CurveMath.modulus(GeneratorTables.modulus);
    // The scalar offset, read as 14 words, must equal 2^448 - 1 mod q.
    assertEquals(BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE).mod(q),
        CurveMath.words(GeneratorTables.scalarOffset, 0, 14).mod(q));
    // [q]g must have x = 0, so q is a multiple of g's order.
    assertEquals(0, mul(g, q)[0].signum());
  }

  @Test
  void payloadRoundTrip() {
    // X500Principal supplies a DER name; its O value must come back as the context name.
    byte[] name = new X500Principal("CN=Holder, O=Org").getEncoded();
    ByteHolder holder = new ByteHolder(name);
    assertArrayEquals(name, holder.toBytes());
    assertEquals("Org", holder.context.name);
  }
}
