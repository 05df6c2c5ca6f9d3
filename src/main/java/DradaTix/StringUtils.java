/*
 * Gathers static, stateless helpers: null-tolerant string tests and number parsing, quoting and
 * escaping for JSON, XML, LIKE and SQL identifiers, hex, Base64 and percent encoding, random text
 * and time values, small text functions, and file and path operations. Many helpers accept null
 * and return null, empty or a default. Others, such as escapeLike, split, toAsciiBytes and
 * fromBytes, require a non-null argument.
 */
package DradaTix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

/**
 * String, path and encoding helpers shared by the whole library.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEqual(String a, String b) {
        return isEqual(a, b, false);
    }

    public static boolean isEqual(String a, String b, boolean ignoreCase) {
        // Two nulls count as equal and a null never equals a non-null, on both the case-sensitive
        // and the ignore-case path.
        return ignoreCase ? equalsIgnoreCase(a, b) : a == null ? b == null : a.equals(b);
    }

    public static int compareStrings(String a, String b, boolean ignoreCase) {
        // Only the sign is kept, so callers get -1, 0 or 1; both strings must be non-null.
        int c = ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
        return Integer.signum(c);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        // regionMatches compares the first prefix.length() characters. A prefix longer than s
        // gives false, not an exception.
        return s != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean toBoolean(String s, boolean def) {
        if (isBlank(s))
            return def;
        s = s.trim();
        // Only true, yes, y, on (any case) and 1 count as true. Other non-blank text, such as 2,
        // gives false, not the default, which applies only to null or blank input.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y") || s.equals("1") || s.equalsIgnoreCase("on");
    }

    public static int toInt(String s, int def) {
        try {
            // The text is trimmed before parsing, so " 42 " gives 42. Blank, non-numeric or
            // out-of-range text gives the default.
            return isBlank(s) ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long toLong(String s, long def) {
        try {
            return isBlank(s) ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static short parseShort(String s, short def) {
        // The int is narrowed by a cast, so values outside the short range wrap: 70000 becomes
        // 4464.
        return (short) toInt(s, def);
    }

    public static boolean isNumeric(String s) {
        // Every character must be a digit, so "-1" and "1.5" both give false.
        return !isNullOrEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    public static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    public static String valueOf(Object o) {
        return String.valueOf(o);
    }

    public static String fromDecimal(BigDecimal d) {
        return d == null ? null : d.toPlainString();
    }

    public static String defaultIfEmpty(String s, String def) {
        return isNullOrEmpty(s) ? def : s;
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase();
    }

    /** Trims the value (upper-cases it too when asked); null becomes empty. */
    public static String normalize(String s, boolean upper) {
        if (s == null)
            return "";
        s = s.trim();
        return upper ? s.toUpperCase() : s;
    }

    public static String normalizeCase(String s) {
        return s == null ? null : s.toUpperCase();
    }

    public static String replace(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }

    public static String stripChar(String s, char c) {
        if (s == null)
            return null;
        // The two indexes move inward from each end and stop at each other, so a string made only
        // of c becomes empty.
        int b = 0, e = s.length();
        while (b < e && s.charAt(b) == c) b++;
        while (e > b && s.charAt(e - 1) == c) e--;
        return s.substring(b, e);
    }

    /** Removes one pair of surrounding quotes (double, or single too when asked). */
    public static String stripQuotes(String s, boolean singleToo) {
        if (s == null || s.length() < 2)
            return s;
        char f = s.charAt(0);
        // Both ends must hold the same quote character, and the length check leaves a lone quote
        // character as it is.
        if (f == s.charAt(s.length() - 1) && (f == '"' || (singleToo && f == '\'')))
            return s.substring(1, s.length() - 1);
        return s;
    }

    public static String quote(String s, boolean singleQuote) {
        char q = singleQuote ? '\'' : '"';
        // Only the chosen quote character is escaped, with a backslash: a"b becomes "a\"b". A null
        // value gives just the two quotes.
        return q + (s == null ? "" : s.replace(String.valueOf(q), "\\" + q)) + q;
    }

    public static String escapeJson(String s, boolean quote) {
        StringBuilder sb = new StringBuilder();
        if (quote) sb.append('"');
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        if (quote) sb.append('"');
        return sb.toString();
    }

    /** Escapes the XML/HTML special characters. */
    public static String encode(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeLike(String s) {
        // The backslash is escaped first so that the backslashes added for _ and % aren't doubled
        // again: a_b% becomes a\_b\%.
        return s.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
    }

    public static String escapeIdentifier(String s, boolean singleQuote) {
        char q = singleQuote ? '\'' : '"';
        // The quote character is doubled, so O'Brien with single quotes becomes O''Brien. The
        // result isn't wrapped in quotes.
        return s.replace(String.valueOf(q), "" + q + q);
    }

    public static String toLikePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char c : like.toCharArray()) {
            // Every character other than % and _ is regex-quoted on its own, so dots or brackets
            // in the pattern match literally.
            if (c == '%') sb.append(".*");
            else if (c == '_') sb.append('.');
            else sb.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    public static boolean matchesPattern(String likePattern, String value) {
        // Both sides are lower-cased, so case is ignored. An empty or null pattern matches any
        // non-null value, and a null value never matches.
        return value != null && (isNullOrEmpty(likePattern)
            || value.toLowerCase().matches(toLikePattern(likePattern.toLowerCase())));
    }

    public static boolean isWildcard(String name, String escape) {
        if (name == null)
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An escape character makes the loop skip the next character, so with escape \ the
            // name a\_b has no wildcard while a_b does.
            if (escape != null && escape.indexOf(c) >= 0) i++;
            else if (c == '%' || c == '_' || c == '*') return true;
        }
        return false;
    }

    public static String autoIncrementValue(String autoincrement) {
        // A null or empty argument gives the bare keyword; otherwise the argument follows after
        // one space.
        return isNullOrEmpty(autoincrement) ? "AUTOINCREMENT" : "AUTOINCREMENT " + autoincrement;
    }

    public static String firstLine(String s) {
        if (s == null)
            return null;
        int i = s.indexOf('\n');
        // Only the text before the first line feed is kept and then trimmed, which also removes a
        // carriage return before it.
        return (i < 0 ? s : s.substring(0, i)).trim();
    }

    public static String[] split(String s, boolean trim, String delim) {
        List<String> parts = new ArrayList<>();
        int start = 0, i;
        while ((i = s.indexOf(delim, start)) >= 0) {
            parts.add(s.substring(start, i));
            // Stepping past the whole delimiter lets multi-character delimiters work, and empty
            // pieces are kept: a,,b split on a comma gives a, an empty string and b.
            start = i + delim.length();
        }
        // The text after the last delimiter is always added, so text without the delimiter comes
        // back as a one-element array.
        parts.add(s.substring(start));
        if (trim)
            parts.replaceAll(String::trim);
        return parts.toArray(new String[0]);
    }

    public static String join(String sep, String[] parts) {
        return parts == null ? "" : String.join(sep, parts);
    }

    public static int indexOf(String[] values, String value) {
        for (int i = 0; values != null && i < values.length; i++)
            if (equalsIgnoreCase(values[i], value))
                return i;
        return -1;
    }

    public static String[] sort(String[] values) {
        // The array is sorted in place, and the same array is returned.
        Arrays.sort(values);
        return values;
    }

    public static Enumeration keys(Map map) {
        return Collections.enumeration(map.keySet());
    }

    public static void applyDefaults(Properties props, String[] names, String[] defaults) {
        for (int i = 0; i < names.length; i++)
            if (isNullOrEmpty(props.getProperty(names[i])) && defaults[i] != null)
                props.setProperty(names[i], defaults[i]);
    }

    public static void applyDefaults(HttpClient2 props, String[] names, String[] defaults) {
        for (int i = 0; i < names.length; i++)
            if (isNullOrEmpty(props.get(names[i])) && defaults[i] != null)
                props.set(names[i], defaults[i]);
    }

    public static String nameOf(Object o) {
        // A Class argument gives its own simple name; any other object gives its class's simple
        // name.
        return o instanceof Class ? ((Class) o).getSimpleName() : o.getClass().getSimpleName();
    }

    public static String getErrorMessage(Throwable t) {
        if (t == null)
            return "";
        // When the message is null, toString is used instead, which names the exception class.
        return t.getMessage() != null ? t.getMessage() : t.toString();
    }

    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toAsciiBytes(String s) {
        // Characters outside ASCII come out as ? in the bytes.
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeAs(String s, String charset) {
        // The text is encoded into the named charset and decoded back, so characters the charset
        // can't hold come back replaced.
        return new String(s.getBytes(Charset.forName(charset)), Charset.forName(charset));
    }

    public static String fromBytes(byte[] b) {
        return fromBytes(b, 0, b.length);
    }

    public static String fromBytes(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    public static String toHex(byte[] b, boolean upper) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte is split into its high and low four bits, each written as one hex digit: 0xAB
        // gives ab, or AB when upper is set.
        for (byte x : b)
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return upper ? sb.toString().toUpperCase() : sb.toString();
    }

    public static String toHex(int value, int width, boolean upper) {
        // Pads with leading zeros up to width but never shortens, so a negative value keeps all
        // eight hex digits of its two's complement.
        String h = Integer.toHexString(value);
        while (h.length() < width) h = "0" + h;
        return upper ? h.toUpperCase() : h;
    }

    public static String base64Encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** Decodes Base64 text. */
    public static byte[] decodeBytes(String s) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text decodes.
        return Base64.getMimeDecoder().decode(s);
    }

    /** Percent-encodes all but the RFC 3986 unreserved characters. */
    public static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // Works on the UTF-8 bytes masked to 0-255, so é becomes %C3%A9 and a space becomes
            // %20, never +.
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
                sb.append(c);
            else
                sb.append('%').append(toHex(c, 2, true));
        }
        return sb.toString();
    }

    public static String urlDecode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    public static String createRandom(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // SecureRandom picks each character independently from the 62 letters and digits.
        Random r = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }

    public static String toTimestampString(long millis) {
        // Uses the default time zone and gives seventeen digits, year through milliseconds, with
        // no separators.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(millis));
    }

    public static Date now() {
        return new Date();
    }

    public static Date addSeconds(Date d, int seconds) {
        // The product is computed as a long, so large second counts don't overflow int.
        return new Date(d.getTime() + seconds * 1000L);
    }

    public static int compareDates(Date a, Date b) {
        return Integer.signum(a.compareTo(b));
    }

    /** Builds a one-argument text function: UPPER, LOWER, TRIM, LENGTH, IFNULL, or NOW in the date format. */
    public static Function<String, String> createFunction(String name, String dateFormat, String arg) {
        // The name is trimmed and upper-cased before matching. An unknown name throws when the
        // function is built, not when it runs.
        switch (name.trim().toUpperCase()) {
            case "UPPER": return v -> v == null ? null : v.toUpperCase();
            case "LOWER": return v -> v == null ? null : v.toLowerCase();
            case "TRIM": return v -> v == null ? null : v.trim();
            // LENGTH gives the length as text and 0 for null; IFNULL gives arg for null or empty
            // input.
            case "LENGTH": return v -> v == null ? "0" : String.valueOf(v.length());
            case "IFNULL": return v -> isNullOrEmpty(v) ? arg : v;
            // NOW ignores its input and formats the current time with dateFormat on each call.
            case "NOW": return v -> new SimpleDateFormat(dateFormat).format(new Date());
            default: throw new IllegalArgumentException("Unknown function: " + name);
        }
    }

    // ---- files and paths

    public static String combinePath(String dir, String name) {
        // With no folder the name comes back as given; otherwise File joins the two with the
        // platform separator.
        return isNullOrEmpty(dir) ? name : new File(dir, name).getPath();
    }

    /** A local path from a path or a file:// URL. */
    public static String resolvePath(String path) {
        return new File(startsWith(path, "file://", true) ? path.substring(7) : path).getAbsolutePath();
    }

    public static String getParentPath(String path) {
        String p = new File(path).getParent();
        // A path with no parent, such as a bare file name, gives an empty string rather than null.
        return p == null ? "" : p;
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getExtension(String path) {
        String n = getFileName(path);
        int i = n.lastIndexOf('.');
        // Only the file name is searched, so /a.b/c has no extension and x.tar.gz gives gz.
        return i < 0 ? "" : n.substring(i + 1);
    }

    /** The path without surrounding blanks or a trailing separator. */
    public static String trimPath(String path) {
        String p = path == null ? "" : path.trim();
        // The length check keeps a lone / intact, and only one trailing separator is removed.
        return p.length() > 1 && (p.endsWith("/") || p.endsWith(File.separator)) ? p.substring(0, p.length() - 1) : p;
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static void createDirectories(String path) throws IOException {
        Files.createDirectories(new File(path).toPath());
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a file that doesn't exist.
        return new File(path).length();
    }

    public static long lastModified(String path) {
        return new File(path).lastModified();
    }

    public static void delete(String path) {
        new File(path).delete();
    }

    /** The files in the folder parent (not in its sub-folders) that the name pattern names, a glob when wildcards is set. */
    public static String[] splitPaths(String parent, String pattern, boolean wildcards) {
        List<String> out = new ArrayList<>();
        // Without wildcards the pattern is quoted, so it must equal the whole file name.
        String regex = wildcards ? globRegex(pattern) : java.util.regex.Pattern.quote(pattern);
        File[] files = new File(parent).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only regular files count, and the regex must match the whole name. A folder that
            // can't be listed gives an empty array.
            if (files[i].isFile() && files[i].getName().matches(regex))
                out.add(files[i].getPath());
        }
        return out.toArray(new String[0]);
    }

    /** A glob (* any text, ? one character) as a regular expression. */
    private static String globRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        for (char c : glob.toCharArray())
            sb.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        return sb.toString();
    }

    /** Reads a whole file as text ("" when it is missing). */
    public static String readContent(String charset, String path) throws IOException {
        File f = new File(path);
        if (!f.exists())
            return "";
        // A null charset means UTF-8; an unknown charset name makes Charset.forName throw.
        return new String(Files.readAllBytes(f.toPath()), charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
    }

    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies until the end of the stream and leaves the stream open for the caller to close.
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void waitOn(Object monitor, long millis, boolean ignoreInterrupt) throws InterruptedException {
        synchronized (monitor) {
            try {
                // wait needs the monitor held, hence the synchronized block. It can also return
                // early on notify or a spurious wakeup.
                monitor.wait(millis);
            } catch (InterruptedException e) {
                // With ignoreInterrupt set, the interrupt is swallowed and the method returns, and
                // the thread's interrupt flag stays cleared.
                if (!ignoreInterrupt)
                    throw e;
            }
        }
    }
}
