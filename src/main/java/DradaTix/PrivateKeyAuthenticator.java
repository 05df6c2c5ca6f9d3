/*
 * Logs in by signing a short-lived JWT before the base class opens the session. openSession reads
 * the key pair, builds and signs the claims, stores the token, and then calls the base
 * openSession. getLoginData returns that stored token, so it gives a real token only after
 * openSession has signed one.
 */
package DradaTix;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Logs in with a key pair: a JWT signed RS256 with the user's RSA private key (privatekey: a PEM file or
 * PEM text, PKCS#8 or PKCS#1; privatekeypassword for an encrypted PKCS#8 key).
 */
public class PrivateKeyAuthenticator extends SnowflakeAuthenticator {
    private String token;

    public PrivateKeyAuthenticator(RequestConfig connProps) {
        super(connProps);
    }

    @Override
    public SessionState openSession() throws Exception {
        validateProperties();
        KeyPair keys = readKey();
        // Both account and user are upper-cased, giving a subject of ACCOUNT.USER; the issuer is
        // the subject plus the key fingerprint.
        String account = getAccount().toUpperCase(), subject = account + "." + connProps.getProperty("user").toUpperCase();
        // The fingerprint is SHA-256 over the public key's X.509 encoding from getEncoded, in
        // standard Base64 with a SHA256: prefix.
        String fingerprint = "SHA256:" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(keys.getPublic().getEncoded()));
        // Times are whole seconds since the epoch, and the token expires 60 seconds after it is
        // issued.
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Header and claims are each encoded in URL-safe Base64 without padding and joined by a
        // dot. The signature is computed over exactly this ASCII text and appended as the third
        // segment.
        String signed = b64.encodeToString(StringUtils.toBytes("{\"alg\":\"RS256\",\"typ\":\"JWT\"}")) + "." + b64.encodeToString(StringUtils.toBytes(
                "{\"iss\":\"" + StringUtils.escapeJson(subject + "." + fingerprint, false) + "\",\"sub\":\"" + StringUtils.escapeJson(subject, false)
                        + "\",\"iat\":" + now + ",\"exp\":" + (now + 60) + "}"));
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(keys.getPrivate());
        rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
        token = signed + "." + b64.encodeToString(rsa.sign());
        return super.openSession();
    }

    @Override
    protected List getLoginData() {
        return tokenLoginData("SNOWFLAKE_JWT", token);
    }

    /**
     * Takes the property as PEM text when it contains a BEGIN marker, otherwise as a file path. An
     * encrypted PKCS#8 key is decrypted with privatekeypassword, or an empty password if that is
     * unset. A PKCS#1 key pair converts directly, and a plain PKCS#8 key gets its public half
     * rebuilt.
     */
    private KeyPair readKey() throws Exception {
        String pem = connProps.getProperty("privatekey");
        // A missing or empty property fails with an error that names privatekey.
        if (StringUtils.isNullOrEmpty(pem))
            throw ErrorFactory.create(new MessageBuilder.SqlErrorInfoBuilder().message("The parameter '{0}' is missing from the connection properties.", "privatekey").build());
        Object key = new PEMParser(new StringReader(pem.contains("-----BEGIN") ? pem : Files.readString(Path.of(pem)))).readObject();
        if (key instanceof PKCS8EncryptedPrivateKeyInfo)
            key = ((PKCS8EncryptedPrivateKeyInfo) key).decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                    .build(StringUtils.defaultIfEmpty(connProps.getProperty("privatekeypassword"), "").toCharArray()));
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        if (key instanceof PEMKeyPair)
            return converter.getKeyPair((PEMKeyPair) key);
        // Any other parsed object is rejected.
        if (!(key instanceof PrivateKeyInfo))
            throw ErrorFactory.create(new MessageBuilder("The private key is not an RSA key in PEM form."));
        // The cast expects an RSA CRT key; a PKCS#8 key of another algorithm fails here with
        // ClassCastException.
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) converter.getPrivateKey((PrivateKeyInfo) key);
        // The public key needs only the modulus and the public exponent, and a CRT private key
        // carries both.
        return new KeyPair(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent())), rsa);
    }
}
