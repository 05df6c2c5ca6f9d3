/*
 * Checks a client's answer either from a scramble (verify) or from a password sent in clear
 * (verifyClear), using SHA-1 over the stored password or its stored double hash. The answer, seed
 * and mode are fixed at construction. A null password counts as empty, and an empty password
 * accepts only an empty or null answer.
 */
package DradaTix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Checks a mysql_native_password answer, SHA1(pw) XOR SHA1(seed + SHA1(SHA1(pw))),
 * against an account password kept in clear (mode 0) or as the native hash
 * "*" + hex SHA1(SHA1(pw)) (mode 1).
 */
class PasswordVerifier {
    private final byte[] answer;
    private final byte[] seed;
    private final String password;
    private final int mode;

    public PasswordVerifier(byte[] answer, byte[] seed, String password, int mode) {
        this.answer = answer;
        this.seed = seed;
        this.password = password == null ? "" : password;
        this.mode = mode;
    }

    public boolean verify() throws Exception {
        if (password.isEmpty())
            return answer == null || answer.length == 0;
        // A SHA-1 scramble is 20 bytes, so any other length fails before any hashing.
        if (answer == null || answer.length != 20)
            return false;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Mode 1 drops the leading '*' and parses the hex digits as SHA1(SHA1(pw)); mode 0
        // computes the same value from the clear password.
        byte[] stage2 = mode == 1 ? HexFormat.of().parseHex(password.substring(1))
                : sha1.digest(sha1.digest(password.getBytes(StandardCharsets.UTF_8)));
        sha1.update(seed);
        byte[] mask = sha1.digest(stage2);
        byte[] stage1 = new byte[20];
        // XOR with SHA1(seed + stage2) strips the client's mask and recovers SHA1(pw); hashing
        // that once more must give stage2 again.
        for (int i = 0; i < 20; i++)
            stage1[i] = (byte) (answer[i] ^ mask[i]);
        return MessageDigest.isEqual(sha1.digest(stage1), stage2);
    }

    /** Checks a password sent in clear (mysql_clear_password). */
    public boolean verifyClear(String clear) throws Exception {
        if (mode == 0)
            return password.equals(clear);
        // A stored hash can't be compared with clear text, so the given password is double-hashed
        // and compared with the parsed hash.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        return MessageDigest.isEqual(sha1.digest(sha1.digest(clear.getBytes(StandardCharsets.UTF_8))),
                HexFormat.of().parseHex(password.substring(1)));
    }
}
