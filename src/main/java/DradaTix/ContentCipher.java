/*
 * Holds a master key decoded from a string, plus a content key and IV that do the actual data
 * encryption. The content key is freshly random, supplied raw, or recovered from a wrapped form by
 * decrypting it with the master key in ECB mode. getEncryptedKey performs the reverse wrap.
 * encrypt, encryptStream and decryptBuffer all run CBC with PKCS7 padding on the content key and
 * IV, so decrypting needs the same pair that was used to encrypt.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Content encryption material based on a query stage master key.
 *
 */
public class ContentCipher {
  private byte[] key = null;
  private byte[] iv = null;
  /**
   * Wrapped form of contentKey, computed on the first getEncryptedKey call and returned from cache
   * afterwards.
   */
  private byte[] encryptedKey = null;
  private byte[] contentKey = null;
  /**
   * Master key length in bits; for example, a 32-byte decoded key gives 256. buildEncryptionInfo
   * reports it as keySize.
   */
  private int keyBits;

  public ContentCipher(String queryStageMasterKey) throws FunctionException {
    key = StringUtils.decodeBytes(queryStageMasterKey);
    keyBits = key.length * 8;

    // A fresh 16-byte IV and a random content key as long as the master key; getIv and
    // getEncryptedKey must be kept to decrypt later.
    iv = ConfigReader.randomBytes(16);
    contentKey = ConfigReader.randomBytes(key.length);
  }

  public ContentCipher(String queryStageMasterKey, String encryptedMaterial, String ivData)
      throws FunctionException {
    this(queryStageMasterKey, encryptedMaterial, ivData, true);
  }

  public ContentCipher(String queryStageMasterKey, String material, String ivData, boolean isEncryptedMaterial) throws FunctionException {
    key = StringUtils.decodeBytes(queryStageMasterKey);
    keyBits = key.length * 8;
    iv = StringUtils.decodeBytes(ivData);
    // When false, the material string is taken as the raw content key with no unwrapping.
    if (isEncryptedMaterial) {
      contentKey = unwrapKey(StringUtils.decodeBytes(material));
    } else {
      contentKey = StringUtils.decodeBytes(material);
    }
  }

  public ContentCipher(String queryStageMasterKey, JsonPathReader jsonPathReader) throws Exception {
    key = StringUtils.decodeBytes(queryStageMasterKey);
    keyBits = key.length * 8;
    // check encryption method
    if (jsonPathReader.hasPath("/json/EncryptionAgent/EncryptionAlgorithm")) {
      // Each optional node is read by selecting its path and then calling getValue. A missing
      // algorithm node is accepted, and a missing key or IV node leaves contentKey or iv null.
      jsonPathReader.selectPath("/json/EncryptionAgent/EncryptionAlgorithm");
      String encryptionAlg = jsonPathReader.getValue();
      // only AES_CBC is supported
      if (!StringUtils.startsWith(encryptionAlg, "AES_CBC", true)) {
        // Any value beginning with AES_CBC passes the prefix check; anything else stops
        // construction here.
        throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder()
            .message("The encrypt method '{0}' hasn't been supported yet.", new Object[]{encryptionAlg})
            .build());
      }
    }

    // update content key
    if (jsonPathReader.hasPath("/json/WrappedContentKey/EncryptedKey")) {
      jsonPathReader.selectPath("/json/WrappedContentKey/EncryptedKey");
      contentKey = StringUtils.decodeBytes(jsonPathReader.getValue());
      // PKCS7 always adds at least one padding byte, so a wrapped key is longer than the master
      // key. A decoded value whose length equals the master key is therefore used as the raw key.
      if (contentKey != null && contentKey.length != key.length) {
        contentKey = unwrapKey(contentKey);
      }
    }

    // update iv
    if (jsonPathReader.hasPath("/json/ContentEncryptionIV")) {
      jsonPathReader.selectPath("/json/ContentEncryptionIV");
      iv = StringUtils.decodeBytes(jsonPathReader.getValue());
    }
  }

  public String getIv() throws FunctionException {
    return StringUtils.base64Encode(iv);
  }

  public String getEncryptedKey() throws FunctionException {
    if (encryptedKey == null) {
      CipherEngine cipher = new CipherEngine();
      cipher.setMode("ecb");
      cipher.setPadding("PKCS7");
      cipher.setKey(key);
      encryptedKey = cipher.encrypt(contentKey, true);
    }
    return StringUtils.base64Encode(encryptedKey);
  }

  public byte[] unwrapKey(byte[] content) throws FunctionException {
    CipherEngine cipher = new CipherEngine();
    cipher.setMode("ecb");
    cipher.setPadding("PKCS7");
    cipher.setKey(key);
    return cipher.decrypt(content, true);
  }

  public int getKeyBits() {
    return this.keyBits;
  }

  public byte[] encrypt(byte[] data) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    CipherEngine cipher = new CipherEngine();
    cipher.setMode("cbc");
    cipher.setPadding("PKCS7");
    cipher.setKey(contentKey);
    cipher.setIv(iv);

    cipher.setInput(data, 0, data.length);
    cipher.setOutputStream(bos);
    cipher.execute();
    return bos.toByteArray();
  }

  public ByteBuffer2 decryptBuffer(ByteBuffer2 data) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    CipherEngine cipher = new CipherEngine();
    cipher.setMode("cbc");
    cipher.setPadding("PKCS7");
    cipher.setKey(contentKey);
    cipher.setIv(iv);
    cipher.setDecrypt(true);

    cipher.setInput(data.getBytes(), 0, data.getLength());
    cipher.setOutputStream(bos);
    cipher.executeBuffered();
    return new ByteBuffer2(bos.toByteArray());
  }

  public byte[] encryptStream(InputStream inp) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    CipherEngine cipher = new CipherEngine();
    cipher.setMode("cbc");
    cipher.setPadding("PKCS7");
    cipher.setKey(contentKey);
    cipher.setIv(iv);

    cipher.setInputStream(inp);
    cipher.setOutputStream(bos);
    cipher.execute();
    return bos.toByteArray();
  }

  public static String buildEncryptionInfo(ContentCipher encMaterial, HttpClient2 httpClient) throws FunctionException {
    ArrayList<String> propList = new ArrayList<String>();

    // The list alternates names and values. queryId and smkId appear only when their client
    // property is non-empty, while keySize is always added last.
    if (!StringUtils.isNullOrEmpty(httpClient.getProperty("_querystagequeryid"))) {
      propList.add("queryId");
      propList.add(httpClient.getProperty("_querystagequeryid"));
    }

    if (!StringUtils.isNullOrEmpty(httpClient.getProperty("_querystagesmkid"))) {
      propList.add("smkId");
      propList.add(httpClient.getProperty("_querystagesmkid"));
    }

    propList.add("keySize");
    propList.add(encMaterial.getKeyBits() + "");

    return QueryExecutor.toJson(propList);
  }
}
