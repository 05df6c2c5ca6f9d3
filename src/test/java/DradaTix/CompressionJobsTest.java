package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMAInputStream;

class CompressionJobsTest {
  @TempDir
  Path dir;

  /**
   * The text is highly repetitive, so compressed sizes stay small.
   */
  static byte[] text(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) ("compress me " + i / 50).charAt(i % 12);
    return b;
  }

  @Test
  void decryptsAWinZipAesEntryAndChecksItsHmac() throws Exception {
    byte[] content = text(40000);
    ZipParameters p = new ZipParameters();
    p.setEncryptFiles(true);
    p.setEncryptionMethod(EncryptionMethod.AES);
    p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
    // STORE leaves the entry holding only encryption framing and content, which the stream reads
    // directly.
    p.setCompressionMethod(CompressionMethod.STORE);
    p.setFileNameInZip("data.txt");
    Path zip = dir.resolve("a.zip");
    try (ZipFile z = new ZipFile(zip.toFile(), "pw".toCharArray())) {
      z.addStream(new ByteArrayInputStream(content), p);
    }
    FileHeader h;
    try (ZipFile z = new ZipFile(zip.toFile())) {
      h = z.getFileHeader("data.txt");
    }
    byte[] raw = Files.readAllBytes(zip);
    int off = (int) h.getOffsetLocalHeader();
    // A ZIP local header is 30 fixed bytes, then the name and extra field. Their little-endian
    // lengths sit at offsets 26 and 28.
    int start = off + 30 + (raw[off + 26] & 0xff | (raw[off + 27] & 0xff) << 8) + (raw[off + 28] & 0xff | (raw[off + 29] & 0xff) << 8);
    int size = (int) h.getCompressedSize();
    byte[] entry = Arrays.copyOfRange(raw, start, start + size);

    DecryptingInputStream in = new DecryptingInputStream(new ByteArrayInputStream(entry), "pw".getBytes(), 3, size, new Pbkdf2KeyDeriver());
    assertArrayEquals(content, in.readAllBytes());
    assertEquals(-1, in.read());
    // a source that gives the salt in two reads
    DecryptingInputStream split = new DecryptingInputStream(new SequenceInputStream(new ByteArrayInputStream(entry, 0, 5),
        new ByteArrayInputStream(entry, 5, size - 5)), "pw".getBytes(), 3, size, new Pbkdf2KeyDeriver());
    assertArrayEquals(content, split.readAllBytes());

    // The flipped content byte must fail the HMAC check while reading.
    entry[100] ^= 1;
    DecryptingInputStream bad = new DecryptingInputStream(new ByteArrayInputStream(entry), "pw".getBytes(), 3, size, new Pbkdf2KeyDeriver());
    assertThrows(IOException.class, bad::readAllBytes);
    // A wrong password fails already in the constructor, before any content is read.
    DriverException e = assertThrows(DriverException.class,
        () -> new DecryptingInputStream(new ByteArrayInputStream(entry), "px".getBytes(), 3, size, new Pbkdf2KeyDeriver()));
    assertEquals(105, e.getErrorCode());
  }

  @Test
  void compressingStreamGivesGzipAndDeflateThenEnds() throws Exception {
    byte[] head = "head:".getBytes(), body = text(300000);
    byte[] all = new byte[head.length + body.length];
    System.arraycopy(head, 0, all, 0, head.length);
    System.arraycopy(body, 0, all, head.length, body.length);

    // head is placed before body in the compressed output.
    CompressingInputStream gz = new CompressingInputStream("gzip", head, new ByteArrayInputStream(body));
    byte[] packed = gz.readAllBytes();
    // Once at the end, every further read keeps returning -1.
    assertEquals(-1, gz.read());
    assertEquals(-1, gz.read(new byte[4], 0, 4));
    assertArrayEquals(all, new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes());

    byte[] deflated = new CompressingInputStream("deflate", null, new ByteArrayInputStream(body)).readAllBytes();
    assertArrayEquals(body, new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes());
  }

  static byte[] inflate(Inflater inf, byte[] in) throws Exception {
    inf.setInput(in);
    // 100000 bytes is enough for the largest message here, so one inflate call returns all of it.
    byte[] out = new byte[100000];
    return Arrays.copyOf(out, inf.inflate(out));
  }

  @Test
  void deflateHelperGivesEachMessageOnItsOwn() throws Exception {
    DeflateHelper h = new DeflateHelper();
    byte[] a = text(1000), b = "second message".getBytes();
    // The same raw Inflater decodes both outputs in turn, so each message must inflate fully on
    // its own.
    byte[] first = h.deflate(a, 0, a.length, false);
    byte[] second = h.deflate(b, 0, b.length, false);
    assertArrayEquals(first, DeflateHelper.pack(DeflateHelper.unpack(first)));
    // unpack removes 4 bytes, and pack restores them exactly.
    assertEquals(first.length - 4, DeflateHelper.unpack(first).length);
    Inflater inf = new Inflater(true);
    assertArrayEquals(a, inflate(inf, first));
    assertArrayEquals(b, inflate(inf, second));
    assertArrayEquals(new byte[] {1, 0}, DeflateHelper.unpack(new byte[] {1}));
  }

  @Test
  void deflateTaskWritesLzma() throws Exception {
    byte[] data = text(50000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DeflateTask task = new DeflateTask();
    // With 100 and 30000, the output holds input bytes 100 up to 30000, which is 29,900 bytes.
    task.setInput(0, new InputDescriptor(new ByteArrayInputStream(data), 100));
    task.setOutput(0, new OutputDescriptor(out, 30000));
    task.run();
    assertTrue(out.size() < 5000);
    // -1 means the uncompressed size is not stored.
    byte[] back = new LZMAInputStream(new ByteArrayInputStream(out.toByteArray()), -1, (byte) 93, 256 * 1024).readAllBytes();
    assertArrayEquals(Arrays.copyOfRange(data, 100, 30000), back);
  }
}
