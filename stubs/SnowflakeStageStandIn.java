/*
 * Stand-in for the stage side of the Snowflake service, since the real service can't be had here. Installed on a
 * SnowflakeStandIn (through addCommand), it keeps the stages' files in an ObjectStoreStandIn: PUT and GET answer with
 * the stage information (S3, Azure or GCS, as CURRENT_REGION() says; credentials; per-query encryption material) that
 * points the client at the object store; COPY INTO reads the stored files (decrypting and gunzipping them, parsing CSV
 * by the stage's file format) into the session's tables; REMOVE deletes them. Also CREATE [TEMPORARY] STAGE,
 * CREATE / DESC FILE FORMAT and SELECT CURRENT_REGION().
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SnowflakeStageStandIn {
    public static final String AWS_ID = "AKIDSTAGESTANDIN", AWS_SECRET = "stage/stand-in/secret";
    static final String NAME = "\"(?:[^\"]|\"\")*\"|[^\\s.'\"(]+", QNAME = "(?:" + NAME + ")(?:\\.(?:" + NAME + "))*";
    static final Pattern OPTION = Pattern.compile("(\\w+)\\s*=\\s*('(?:[^'\\\\]|\\\\.|'')*'|\\([^)]*\\)|[^\\s)]+)");
    final ObjectStoreStandIn store;
    final byte[] masterKey = new byte[32];
    /** Stage options (URL, FILE_FORMAT options) and file formats, by qualified upper-case name. */
    final Map<String, Map<String, String>> stages = new ConcurrentHashMap<>(), formats = new ConcurrentHashMap<>();
    volatile String region = "AWS_US_WEST_2";

    public SnowflakeStageStandIn(SnowflakeStandIn sf, ObjectStoreStandIn store) {
        this.store = store;
        new SecureRandom().nextBytes(masterKey);
        store.addKey(AWS_ID, AWS_SECRET);
        sf.addCommand("SELECT\\s+CURRENT_REGION\\(\\)(?:\\s+AS\\s+(\\w+))?", (s, m) -> SnowflakeResult.text(SnowflakeResult.SELECT,
                new String[] {m.group(1) == null ? "CURRENT_REGION()" : m.group(1).toUpperCase()}, List.<Object[]>of(new Object[] {region})));
        // IF NOT EXISTS, OR REPLACE and TEMPORARY are matched but ignored: an existing stage or
        // format is always overwritten and a temporary one outlives the session, whereas Snowflake
        // keeps an existing object under IF NOT EXISTS, fails on one without OR REPLACE, and drops
        // temporary stages when the session ends.
        sf.addCommand("CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:TEMP(?:ORARY)?\\s+)?(STAGE|FILE\\s+FORMAT)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(" + QNAME + ")(.*)", (s, m) -> {
            (m.group(1).equalsIgnoreCase("STAGE") ? stages : formats).put(qualify(s, m.group(2)), options(m.group(3)));
            return SnowflakeResult.status(SnowflakeResult.DDL, m.group(1).toUpperCase().replaceAll("\\s+", " ") + " successfully created.");
        });
        sf.addCommand("DESC(?:RIBE)?\\s+FILE\\s+FORMAT\\s+(" + QNAME + ")", (s, m) -> describeFormat(s, m.group(1)));
        // PUT's trailing options, such as AUTO_COMPRESS, OVERWRITE or PARALLEL, are matched into a
        // group that is never read, unlike Snowflake, which applies them.
        sf.addCommand("PUT\\s+('[^']*'|\\S+)\\s+('(?:[^']|'')*'|\\S+)(.*)", (s, m) -> transfer(s, m.group(2), true));
        sf.addCommand("GET\\s+('(?:[^']|'')*'|\\S+)\\s+('[^']*'|\\S+)(.*)", (s, m) -> transfer(s, m.group(1), false));
        sf.addCommand("COPY\\s+INTO\\s+(" + QNAME + ")\\s*\\(([^)]*)\\)\\s*FROM\\s*\\(\\s*SELECT\\s+(.+?)\\s+FROM\\s+'((?:[^']|'')*)'\\s*\\)(.*)", this::copy);
        sf.addCommand("(?:REMOVE|RM)\\s+('(?:[^']|'')*'|\\S+)", (s, m) -> {
            Loc loc = locate(s, m.group(1));
            List<Object[]> rows = new ArrayList<>();
            for (String key : new ArrayList<>(store.list(loc.bucket, loc.prefix).keySet()))
                if (store.remove(loc.bucket, key))
                    rows.add(new Object[] {key, "removed"});
            return SnowflakeResult.text(SnowflakeResult.SELECT, new String[] {"name", "result"}, rows);
        });
    }

    /** The region internal stages live in: AWS_..., AZURE_... or GCP_... picks S3, Azure or GCS. */
    public void setRegion(String region) { this.region = region; }

    /** Where a stage reference (@~/p, @%table/p, @name/p) keeps its files. */
    static class Loc {
        String kind, bucket, root, prefix, stage, dir;
        Map<String, String> options = Map.of();
    }

    Loc locate(SnowflakeStandIn.Session s, String ref) {
        ref = ref.startsWith("'") ? ref.substring(1, ref.length() - 1).replace("''", "'") : ref;
        Matcher m = Pattern.compile("@(~|%(?:" + NAME + ")|" + QNAME + ")/?(.*)").matcher(ref);
        if (!m.matches())
            throw new IllegalArgumentException("Not a stage: " + ref);
        Loc l = new Loc();
        String name = m.group(1), root;
        if (name.equals("~"))
            root = "users/" + s.user;
        else if (name.startsWith("%"))
            root = "tables/" + SnowflakeStandIn.ident(name.substring(1));
        else {
            String q = qualify(s, name);
            // A named stage that was never created yields empty options here, where Snowflake
            // fails with a does-not-exist error.
            l.options = stages.getOrDefault(q, Map.of());
            root = "stages/" + q;
            l.stage = q.substring(q.lastIndexOf('.') + 1);
        }
        l.kind = region.startsWith("AZURE") ? "AZURE" : region.startsWith("GCP") ? "GCS" : "S3";
        l.bucket = l.kind.equals("GCS") ? "sfc-stage-gcs" : "sfc-stage";
        l.root = root + "/";
        l.prefix = l.root + m.group(2);
        l.dir = l.prefix.substring(0, l.prefix.lastIndexOf('/') + 1);
        return l;
    }

    /** The answer to PUT (upload) or GET (download): stage information and one set of encryption material per file. */
    SnowflakeResult transfer(SnowflakeStandIn.Session s, String ref, boolean put) {
        Loc l = locate(s, ref);
        String dir = put ? (l.prefix.endsWith("/") ? l.prefix : l.prefix + "/") : l.dir;
        SnowflakeResult r = SnowflakeResult.text(SnowflakeResult.SELECT, put
                ? new String[] {"source", "target", "source_size", "target_size", "source_compression", "target_compression", "status", "message"}
                : new String[] {"file", "size", "status", "message"}, List.of());
        ObjectNode x = r.extra = SnowflakeStandIn.M.createObjectNode().put("command", put ? "UPLOAD" : "DOWNLOAD");
        // The region reported is fixed at us-west-2 whatever the current region is, whereas
        // Snowflake reports the stage's real region.
        ObjectNode info = x.putObject("stageInfo").put("locationType", l.kind).put("location", l.bucket + "/" + dir)
                .put("path", dir).put("region", "us-west-2").put("isClientSideEncrypted", !l.kind.equals("GCS"));
        ObjectNode creds = info.putObject("creds");
        if (l.kind.equals("S3"))
            creds.put("AWS_ID", AWS_ID).put("AWS_SECRET_KEY", AWS_SECRET).put("AWS_TOKEN", "stand-in-session-token");
        else if (l.kind.equals("AZURE")) {
            info.put("storageAccount", "sfcstage").put("endPoint", "blob.core.windows.net");
            creds.put("AZURE_SAS_TOKEN", "?sv=2019-12-12&ss=b&srt=co&sp=rwdl&se=" + Instant.now().plusSeconds(3600) + "&sig=stand-in");
        } else
            creds.put("GCS_ACCESS_TOKEN", "ya29.stand-in");
        ArrayNode src = x.putArray("src_locations");
        if (!put)
            for (String key : store.list(l.bucket, l.prefix).keySet())
                src.add(key.substring(dir.length()));
        ObjectNode material = SnowflakeStandIn.M.createObjectNode().put("queryStageMasterKey", Base64.getEncoder().encodeToString(masterKey))
                .put("queryId", UUID.randomUUID().toString()).put("smkId", "1");
        if (l.kind.equals("GCS"))
            x.putNull("encryptionMaterial");
        else if (put)
            x.set("encryptionMaterial", material);
        else
            for (int i = 0; i < src.size(); i++)
                x.withArray("encryptionMaterial").add(material);
        return r;
    }

    /** COPY INTO table (columns) FROM (SELECT $i, ... FROM '@stage/path'): loads each stored file, one result row per file. */
    SnowflakeResult copy(SnowflakeStandIn.Session s, Matcher m) throws Exception {
        Loc l = locate(s, m.group(4));
        Map<String, String> fmt = new HashMap<>(l.options);
        fmt.putAll(options(unwrap(fmt.getOrDefault("FILE_FORMAT", ""))));
        // Only FIELD_DELIMITER and NULL_IF are applied; other format options Snowflake honours,
        // such as SKIP_HEADER or FIELD_OPTIONALLY_ENCLOSED_BY, are ignored.
        String delim = unquote(fmt.getOrDefault("FIELD_DELIMITER", "','")), nullIf = unquote(fmt.getOrDefault("NULL_IF", "'\\\\N'"));
        String[] select = m.group(3).split("\\s*,\\s*"), cols = m.group(2).split("\\s*,\\s*");
        SnowflakeResult r = new SnowflakeResult();
        r.statementType = SnowflakeResult.INSERT;
        // The result has only four of Snowflake's COPY columns, and rows_loaded always equals
        // rows_parsed.
        for (String c : new String[] {"file", "status", "rows_parsed", "rows_loaded"})
            r.cols.add(new SnowflakeResult.Col(c, c.startsWith("rows") ? "fixed" : "text"));
        String sql = "INSERT INTO " + m.group(1) + " (" + m.group(2) + ") VALUES (" + "?, ".repeat(cols.length - 1) + "?)";
        // Every matching file is loaded on each COPY, unlike Snowflake, which keeps load history
        // and by default skips files it has already loaded.
        for (Map.Entry<String, ObjectStoreStandIn.Blob> e : store.list(l.bucket, l.prefix).entrySet()) {
            List<List<String>> rows = csv(new String(plain(e.getValue()), StandardCharsets.UTF_8), delim.charAt(0), nullIf);
            try (PreparedStatement ps = s.conn.prepareStatement(sql)) {
                for (List<String> row : rows) {
                    for (int i = 0; i < select.length; i++)
                        ps.setString(i + 1, row.get(Integer.parseInt(select[i].trim().substring(1)) - 1));
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            String file = (l.stage == null ? "" : l.stage + "/") + e.getKey().substring(l.root.length());
            r.rows.add(new Object[] {file, "LOADED", BigDecimal.valueOf(rows.size()), BigDecimal.valueOf(rows.size())});
        }
        return r;
    }

    /** A stored file's bytes as written by the client: decrypted with the key its metadata carries, gunzipped. */
    byte[] plain(ObjectStoreStandIn.Blob b) throws Exception {
        String key = b.meta.get("x-amz-key"), iv = b.meta.get("x-amz-iv");
        if (b.meta.containsKey("encryptiondata")) {
            JsonNode env = SnowflakeStandIn.M.readTree(b.meta.get("encryptiondata"));
            key = env.path("WrappedContentKey").path("EncryptedKey").asText();
            iv = env.path("ContentEncryptionIV").asText();
        }
        byte[] data = b.data;
        if (key != null) {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey, "AES"));
            byte[] fileKey = c.doFinal(Base64.getDecoder().decode(key));
            c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(Base64.getDecoder().decode(iv)));
            data = c.doFinal(data);
        }
        return data.length > 1 && data[0] == 0x1f && (data[1] & 0xff) == 0x8b ? new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes() : data;
    }

    /** CSV rows: fields optionally enclosed in double quotes; an empty or NULL_IF unquoted field is NULL. */
    static List<List<String>> csv(String text, char delim, String nullIf) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false, wasQuoted = false;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
                    f.append(text.charAt(++i));
                else if (c == '"')
                    quoted = false;
                else
                    f.append(c);
            } else if (c == '"' && f.length() == 0)
                quoted = wasQuoted = true;
            else if (c == delim || c == '\n') {
                String v = f.toString();
                row.add(wasQuoted ? v : v.isEmpty() || v.equals(nullIf) ? null : v);
                f.setLength(0);
                wasQuoted = false;
                if (c == '\n') {
                    if (row.size() > 1 || row.get(0) != null)
                        rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r')
                f.append(c);
        }
        return rows;
    }

    SnowflakeResult describeFormat(SnowflakeStandIn.Session s, String name) throws SnowflakeStandIn.SfException {
        Map<String, String> f = formats.get(qualify(s, name));
        if (f == null)
            throw new SnowflakeStandIn.SfException("002003", "02000", "SQL compilation error:\nFile format '" + name + "' does not exist or not authorized.");
        // Only nine properties are described, each typed String, where Snowflake lists many more
        // with their own types.
        String[][] props = {{"TYPE", "CSV"}, {"RECORD_DELIMITER", "'\\n'"}, {"FIELD_DELIMITER", "','"}, {"DATE_FORMAT", "AUTO"},
                {"TIME_FORMAT", "AUTO"}, {"TIMESTAMP_FORMAT", "AUTO"}, {"BINARY_FORMAT", "HEX"}, {"NULL_IF", "'\\\\N'"}, {"ENCODING", "UTF8"}};
        List<Object[]> rows = new ArrayList<>();
        for (String[] p : props) {
            String v = raw(f.getOrDefault(p[0], p[1]));
            rows.add(new Object[] {p[0], "String", p[0].equals("NULL_IF") ? "[" + v + "]" : v, raw(p[1])});
        }
        return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"property", "property_type", "property_value", "property_default"}, rows);
    }

    /** NAME = value options, keys upper-cased. */
    static Map<String, String> options(String text) {
        Map<String, String> o = new HashMap<>();
        for (Matcher m = OPTION.matcher(text); m.find(); )
            o.put(m.group(1).toUpperCase(), m.group(2));
        return o;
    }

    static String unwrap(String v) { return v.startsWith("(") ? v.substring(1, v.length() - 1) : v; }

    /** A value as written, without its quotes (the first of a list). */
    static String raw(String v) {
        v = v.startsWith("(") ? unwrap(v).split(",")[0].trim() : v;
        return v.startsWith("'") ? v.substring(1, v.length() - 1) : v;
    }

    /** A value with its escapes (\\n, \\\\, \\', '') applied. */
    static String unquote(String v) {
        return raw(v).replace("''", "'").replace("\\n", "\n").replace("\\\\", "\\").replace("\\'", "'").replace("\\\"", "\"");
    }

    /** DATABASE.SCHEMA.NAME of a name, completed with the session's database and schema. */
    static String qualify(SnowflakeStandIn.Session s, String name) {
        List<String> parts = new ArrayList<>();
        for (Matcher m = Pattern.compile(NAME).matcher(name); m.find(); )
            parts.add(SnowflakeStandIn.ident(m.group()));
        while (parts.size() < 3)
            parts.add(0, parts.size() == 2 ? s.db : s.schema);
        return String.join(".", parts);
    }
}
