package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** Jobs S18 (client-side encryption) and S19 (S3 SigV4 signing). */
class SnowflakeStageCryptoTest {
    static final String MASTER_KEY = Base64.getEncoder().encodeToString(HexFormat.of().parseHex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"));

    @Test
    void contentCipherRoundTripIsSnowflakeFormat() throws Exception {
        byte[] data = "id,name\n1,alpha\n2,beta\n".getBytes(StandardCharsets.UTF_8);
        ContentCipher enc = new ContentCipher(MASTER_KEY);
        byte[] sealed = enc.encrypt(data);
        assertEquals(256, enc.getKeyBits());
        // the file key is wrapped with AES/ECB under the master key, the content is AES/CBC/PKCS5 under the file key
        Cipher unwrap = Cipher.getInstance("AES/ECB/PKCS5Padding");
        unwrap.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(MASTER_KEY), "AES"));
        byte[] fileKey = unwrap.doFinal(Base64.getDecoder().decode(enc.getEncryptedKey()));
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(Base64.getDecoder().decode(enc.getIv())));
        assertArrayEquals(data, cbc.doFinal(sealed));
        // and the reader side: key and IV from the object's metadata
        ContentCipher dec = new ContentCipher(MASTER_KEY, enc.getEncryptedKey(), enc.getIv());
        assertArrayEquals(data, dec.decryptBuffer(new ByteBuffer2(sealed)).toByteArray());
        // Azure/GCS keep key and IV in a JSON envelope
        JsonPathReader envelope = new JsonPathReader();
        envelope.setInput("{\"EncryptionAgent\":{\"EncryptionAlgorithm\":\"AES_CBC_256\"},\"WrappedContentKey\":{\"EncryptedKey\":\""
                + enc.getEncryptedKey() + "\"},\"ContentEncryptionIV\":\"" + enc.getIv() + "\"}");
        envelope.parse();
        assertArrayEquals(data, new ContentCipher(MASTER_KEY, envelope).decryptBuffer(new ByteBuffer2(sealed)).toByteArray());
        // a fresh file key and IV each time
        ContentCipher other = new ContentCipher(MASTER_KEY);
        assertNotEquals(enc.getIv(), other.getIv());
        assertNotEquals(enc.getEncryptedKey(), other.getEncryptedKey());
    }

    @Test
    void cipherHolderIsNotFinishedAfterReset() {
        CipherHolder holder = new CipherHolder();
        holder.nextValue();
        holder.reset();
        assertFalse(holder.isFinished());
        assertEquals(0L, holder.nextValue());
    }

    @Test
    void sigV4SignsTheAwsExampleRequest() throws Exception {
        String secret = "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", empty = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";
        String[] time = {"20130524T000000Z", "Fri, 24 May 2013 00:00:00 GMT"};
        String auth = CloudStorageHelper.buildSigV4Authorization("GET", "examplebucket.s3.amazonaws.com", "test.txt", "us-east-1",
                secret, "AKIAIOSFODNN7EXAMPLE", null, empty, time, null, null, null);
        String canonical = "GET\n/test.txt\n\ndate:" + time[1] + "\nhost:examplebucket.s3.amazonaws.com\nx-amz-content-sha256:" + empty
                + "\nx-amz-date:" + time[0] + "\nx-amz-s3-version:2009-02-01\n\ndate;host;x-amz-content-sha256;x-amz-date;x-amz-s3-version\n" + empty;
        String toSign = "AWS4-HMAC-SHA256\n" + time[0] + "\n20130524/us-east-1/s3/aws4_request\n" + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {"20130524", "us-east-1", "s3", "aws4_request", toSign})
            key = hmac(key, part);
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request,"
                + "SignedHeaders=date;host;x-amz-content-sha256;x-amz-date;x-amz-s3-version,Signature=" + hex(key), auth);
        // path style: the host is the domain alone and the bucket leads the signed path
        String pathStyle = CloudStorageHelper.buildSigV4Authorization("GET", CloudStorageHelper.buildS3Host(false, "examplebucket", "us-east-1", "s3.amazonaws.com"),
                "test.txt", "us-east-1", secret, "AKIAIOSFODNN7EXAMPLE", null, empty, time, null, null, null);
        canonical = canonical.replace("/test.txt", "/examplebucket/test.txt").replace("host:examplebucket.", "host:");
        toSign = toSign.substring(0, toSign.lastIndexOf('\n') + 1) + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {"20130524", "us-east-1", "s3", "aws4_request", toSign})
            key = hmac(key, part);
        assertTrue(pathStyle.endsWith("Signature=" + hex(key)), pathStyle);
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
