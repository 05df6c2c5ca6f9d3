/*
 * Stand-in for the Snowflake service (its REST API), since the real service can't be had here.
 * It serves on a local port: password login, session renew and logout, query requests (synchronous
 * and asynchronous), results by query id, abort, monitoring, and result chunks at the URLs it hands
 * out. It runs the SQL on embedded H2 databases (one per Snowflake database name) and answers in
 * Snowflake's JSON: inline rowsets, JSON or Arrow chunks, multi-statement results, errors with code
 * and SQL state. Later login kinds go in `authenticators`, later commands (SHOW, DESC, PUT, GET) in
 * `addCommand`, later endpoints in `route`.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;

public class SnowflakeStandIn {
    static final ObjectMapper M = new ObjectMapper();
    static final DateTimeFormatter AMZ_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    /** Session parameters and their defaults, as Snowflake has them. */
    static final Map<String, String> DEFAULTS = new TreeMap<>();
    static {
        for (String kv : ("TIMEZONE=America/Los_Angeles;DATE_OUTPUT_FORMAT=YYYY-MM-DD;TIME_OUTPUT_FORMAT=HH24:MI:SS;"
                + "TIMESTAMP_OUTPUT_FORMAT=YYYY-MM-DD HH24:MI:SS.FF3 TZHTZM;TIMESTAMP_NTZ_OUTPUT_FORMAT=;TIMESTAMP_LTZ_OUTPUT_FORMAT=;"
                + "TIMESTAMP_TZ_OUTPUT_FORMAT=;DATE_INPUT_FORMAT=AUTO;TIME_INPUT_FORMAT=AUTO;TIMESTAMP_INPUT_FORMAT=AUTO;"
                + "CLIENT_TIMESTAMP_TYPE_MAPPING=TIMESTAMP_LTZ;TIMESTAMP_TYPE_MAPPING=TIMESTAMP_NTZ;JDBC_TREAT_DECIMAL_AS_INT=true;"
                + "JDBC_QUERY_RESULT_FORMAT=JSON;MULTI_STATEMENT_COUNT=1;CLIENT_STAGE_ARRAY_BINDING_THRESHOLD=65280;"
                + "CLIENT_METADATA_REQUEST_USE_CONNECTION_CTX=false;CLIENT_METADATA_USE_SESSION_DATABASE=false;QUERY_TAG=").split(";")) {
            String[] p = kv.split("=", 2);
            DEFAULTS.put(p[0], p[1]);
        }
    }
    // run in every H2 schema made current: Snowflake type names and SYSTEM$WAIT
    static final String[] SETUP = {"CREATE DOMAIN IF NOT EXISTS TIMESTAMP_NTZ AS TIMESTAMP(9)",
            "CREATE DOMAIN IF NOT EXISTS TIMESTAMP_LTZ AS TIMESTAMP(9) WITH TIME ZONE",
            "CREATE DOMAIN IF NOT EXISTS TIMESTAMP_TZ AS TIMESTAMP(9) WITH TIME ZONE",
            "CREATE DOMAIN IF NOT EXISTS VARIANT AS JSON", "CREATE DOMAIN IF NOT EXISTS OBJECT AS JSON",
            "CREATE DOMAIN IF NOT EXISTS STRING AS VARCHAR",
            "CREATE ALIAS IF NOT EXISTS \"SYSTEM$WAIT\" FOR 'stubs.SnowflakeStandIn.systemWait'"};
    static final Pattern TOKEN = Pattern.compile("Token=\"([^\"]*)\"");

    public interface Route { Object handle(Request r) throws Exception; }
    /** Checks the login request's data and returns the login name. */
    public interface Authenticator { String login(JsonNode data) throws SfException; }
    public interface Command { SnowflakeResult run(Session s, Matcher m) throws Exception; }

    /** An error as Snowflake reports it: code, SQL state, message. */
    public static class SfException extends Exception {
        public final String code, sqlState;
        String queryId;

        public SfException(String code, String sqlState, String message) {
            super(message);
            this.code = code;
            this.sqlState = sqlState;
        }
    }

    public final Map<String, Authenticator> authenticators = new ConcurrentHashMap<>();
    /** The sign-in kinds beyond the password: key pair, Okta, external browser, OAuth, workload identity. */
    public final SnowflakeSignIn signIn;
    final Map<Pattern, Route> routes = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<Pattern, Command> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    final Map<String, String> users = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Query> queries = new ConcurrentHashMap<>();
    final Set<String> databases = ConcurrentHashMap.newKeySet();
    final AtomicInteger failures = new AtomicInteger();
    final AtomicInteger sessionIds = new AtomicInteger();
    ExecutorService pool;
    HttpServer server;
    BufferAllocator allocator;
    int rowsPerChunk = 1000, sessionSeconds = 3600, masterSeconds = 14400, chunkUrlSeconds, failStatus;
    long syncWaitMillis = 45000;

    public static void main(String[] args) throws Exception {
        SnowflakeStandIn s = new SnowflakeStandIn();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("snowflake.port", 8089));
        System.out.println("Snowflake stand-in at " + s.getUrl() + " (users: " + System.getProperty("snowflake.users", "test:test") + ")");
    }

    public SnowflakeStandIn() {
        for (String u : System.getProperty("snowflake.users", "test:test").split(","))
            addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        authenticators.put("SNOWFLAKE", d -> {
            String user = d.path("LOGIN_NAME").asText();
            if (!d.path("PASSWORD").asText().equals(users.get(user.toUpperCase())))
                throw new SfException("390100", "08004", "Incorrect username or password was specified.");
            return user;
        });
        signIn = new SnowflakeSignIn(this);
        route("POST /session/v1/login-request", this::login);
        route("POST /session/token-request", this::renew);
        route("POST /session", this::logout);
        route("POST /queries/v1/query-request", this::query);
        route("POST /queries/v1/abort-request", this::abort);
        route("GET /queries/([^/]+)/result", r -> reply(r, find(r, r.arg(1))));
        route("GET /monitoring/queries(?:/([^/]+))?", this::monitor);
        route("GET /chunks/([^/]+)/(\\d+)", this::chunk);
        addCommand("USE\\s+(?:(WAREHOUSE|DATABASE|SCHEMA|ROLE)\\s+)?(\\S+)", this::use);
        addCommand("ALTER\\s+SESSION\\s+(SET|UNSET)\\s+(.+)", (s, m) -> {
            Matcher p = Pattern.compile("(\\w+)(?:\\s*=\\s*('(?:[^']|'')*'|[^\\s,]+))?").matcher(m.group(2));
            while (p.find())
                s.set(p.group(1), m.group(1).equalsIgnoreCase("UNSET") ? null
                        : p.group(2).startsWith("'") ? p.group(2).substring(1, p.group(2).length() - 1).replace("''", "'") : p.group(2));
            return SnowflakeResult.status(SnowflakeResult.ALTER_SESSION, "Statement executed successfully.");
        });
        addCommand("SHOW\\s+PARAMETERS(?:\\s+LIKE\\s+'([^']*)')?(?:\\s+IN\\s+SESSION)?", (s, m) -> {
            String like = m.group(1) == null ? ".*" : m.group(1).toUpperCase().replace("%", ".*").replace('_', '.');
            List<Object[]> rows = new ArrayList<>();
            new TreeMap<>(s.params).forEach((k, v) -> {
                if (k.matches(like))
                    rows.add(new Object[] {k, v, DEFAULTS.getOrDefault(k, ""), v.equals(DEFAULTS.get(k)) ? "" : "SESSION", "", "STRING"});
            });
            return SnowflakeResult.text(SnowflakeResult.SHOW, new String[] {"key", "value", "default", "level", "description", "type"}, rows);
        });
        addCommand("CREATE\\s+DATABASE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(\\S+)", (s, m) -> {
            String d = ident(m.group(2));
            if (databases.contains(d) && m.group(1) == null)
                throw new SfException("002002", "42710", "SQL compilation error:\nObject '" + d + "' already exists.");
            s.use(d, "PUBLIC", true);
            return SnowflakeResult.status(SnowflakeResult.DDL, "Database " + d + " successfully created.");
        });
        SnowflakeCatalog.install(this);
    }

    public void start(int port) throws IOException {
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "snowflake-stand-in");
            t.setDaemon(true);
            return t;
        };
        pool = Executors.newCachedThreadPool(daemons);
        allocator = new RootAllocator();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(daemons));
        server.createContext("/", this::serve);
        server.createContext("/fed/login", signIn::fedLogin);
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        for (Session s : sessions.values())
            s.close();
        sessions.clear();
        queries.clear();
        for (String d : databases)
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + d)) {
                c.createStatement().execute("SHUTDOWN");
            } catch (SQLException ignored) {
            }
        databases.clear();
        allocator.close();
    }

    public int getPort() { return server.getAddress().getPort(); }
    public String getUrl() { return "http://127.0.0.1:" + getPort() + "/"; }
    public void addUser(String user, String password) { users.put(user.toUpperCase(), password); }
    /** Rows per result chunk; the first chunk goes inline. */
    public void setRowsPerChunk(int rows) { rowsPerChunk = rows; }
    public void setSessionValiditySeconds(int seconds) { sessionSeconds = seconds; }
    /** Above 0, chunk URLs are S3-style (X-Amz-Date, X-Amz-Expires, SSE-C key headers) and expire after these seconds. */
    public void setChunkUrlSeconds(int seconds) { chunkUrlSeconds = seconds; }
    /** How long a synchronous query request waits before answering "still running" (code 333334). */
    public void setSyncWaitMillis(long millis) { syncWaitMillis = millis; }
    /** The next n requests get this HTTP status with an empty body (to exercise client retries). */
    public void failNext(int n, int status) { failStatus = status; failures.set(n); }
    public void route(String methodAndPath, Route r) { routes.put(Pattern.compile(methodAndPath), r); }
    public void addCommand(String regex, Command c) { commands.put(Pattern.compile("\\s*" + regex + "\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL), c); }

    /** SYSTEM$WAIT(n [, unit]): sleeps, interruptible by abort. */
    public static String systemWait(int n) throws SQLException { return systemWait(n, "SECONDS"); }

    public static String systemWait(int n, String unit) throws SQLException {
        long end = System.nanoTime() + TimeUnit.valueOf(unit.toUpperCase()).toNanos(n);
        try {
            while (System.nanoTime() < end)
                Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new SQLException("SQL execution canceled", "57014", 57014);
        }
        return "waited " + n + " " + unit.toLowerCase();
    }

    void serve(HttpExchange ex) throws IOException {
        try (ex) {
            if (failures.get() > 0 && failures.getAndDecrement() > 0) {
                send(ex, failStatus, new byte[0], "text/plain");
                return;
            }
            Object out;
            try {
                Request r = new Request(ex);
                Route route = null;
                synchronized (routes) {
                    for (Map.Entry<Pattern, Route> e : routes.entrySet())
                        if ((r.m = e.getKey().matcher(r.method + " " + r.path)).matches()) {
                            route = e.getValue();
                            break;
                        }
                }
                if (route == null) {
                    send(ex, 404, ("No such endpoint: " + r.method + " " + r.path).getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
                if ((out = route.handle(r)) == null)
                    return;
            } catch (SfException e) {
                out = error(e);
            } catch (Exception e) {
                out = error(new SfException("000603", "XX000", "Internal error: " + e));
            }
            if (out instanceof byte[])
                send(ex, 200, (byte[]) out, "application/octet-stream");
            else
                send(ex, 200, M.writeValueAsBytes(out), "application/json");
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (enc != null && enc.contains("gzip") && body.length > 0) {
            body = SnowflakeResult.gzip(body);
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static ObjectNode ok(JsonNode data) {
        ObjectNode o = M.createObjectNode();
        o.set("data", data == null ? NullNode.instance : data);
        return o.putNull("code").putNull("message").put("success", true);
    }

    static ObjectNode error(SfException e) {
        ObjectNode o = M.createObjectNode();
        o.putObject("data").put("errorCode", e.code).put("sqlState", e.sqlState).put("queryId", e.queryId).put("internalError", false);
        return o.put("code", e.code).put("message", e.getMessage()).put("success", false);
    }

    /** One HTTP request: method, path, decoded query parameters, JSON body (gunzipped when sent gzipped). */
    public class Request {
        public final HttpExchange ex;
        public final String method, path;
        public final Map<String, String> query = new HashMap<>();
        public final JsonNode body;
        Matcher m;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                for (String kv : q.split("&"))
                    if (!kv.isEmpty())
                        query.put(URLDecoder.decode(kv.split("=", 2)[0], StandardCharsets.UTF_8),
                                kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8) : "");
            byte[] b = ex.getRequestBody().readAllBytes();
            if (b.length > 1 && b[0] == 31 && b[1] == (byte) 0x8b)
                b = new GZIPInputStream(new ByteArrayInputStream(b)).readAllBytes();
            body = b.length == 0 ? MissingNode.getInstance() : M.readTree(b);
        }

        public String arg(int i) { return m.group(i); }
        public String q(String name) { return query.get(name); }
        public String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        public String base() { return "http://" + Objects.requireNonNullElse(header("Host"), "127.0.0.1:" + getPort()); }

        public String token() {
            Matcher t = TOKEN.matcher(String.valueOf(header("Authorization")));
            return t.find() ? t.group(1) : "";
        }

        /** The session whose token the request carries. */
        public Session session() throws SfException {
            Session s = sessions.get(token());
            if (s == null)
                throw new SfException("390111", "08001", "Session no longer exists. New login required to access the service.");
            if (System.currentTimeMillis() > s.expires)
                throw new SfException("390112", "08001", "Your session has expired. Please login again.");
            return s;
        }
    }

    /** A logged-in session: its tokens, context, parameters and H2 connection. */
    public class Session {
        public final String token = UUID.randomUUID().toString(), master = UUID.randomUUID().toString();
        public final int id = sessionIds.incrementAndGet();
        public final Map<String, String> params = new ConcurrentHashMap<>(DEFAULTS);
        public String currentToken = token, account, user, role = "PUBLIC", warehouse, db, schema;
        public Connection conn;
        long expires, masterExpires = System.currentTimeMillis() + masterSeconds * 1000L;

        /** Makes d (null: a private scratch database) and schema s current; create makes them if absent. */
        public void use(String d, String s, boolean create) throws Exception {
            if (d != null && !create && !databases.contains(d))
                throw new SfException("002043", "02000", "SQL compilation error:\nObject does not exist, or operation cannot be performed.");
            if (conn == null || !Objects.equals(d, db)) {
                Connection c = DriverManager.getConnection(d == null ? "jdbc:h2:mem:" : "jdbc:h2:mem:" + d + ";DB_CLOSE_DELAY=-1");
                if (d != null)
                    databases.add(d);
                close();
                conn = c;
                db = d;
                schema = "PUBLIC";
                set("TIMEZONE", params.get("TIMEZONE"));
            }
            if (s != null) {
                if (create)
                    conn.createStatement().execute("CREATE SCHEMA IF NOT EXISTS \"" + s.replace("\"", "\"\"") + "\"");
                try {
                    conn.setSchema(s);
                } catch (SQLException e) {
                    throw new SfException("002043", "02000", "SQL compilation error:\nObject does not exist, or operation cannot be performed.");
                }
                schema = s;
            }
            try (Statement st = conn.createStatement()) {   // H2 finds domains in the current schema only
                for (String q : SETUP)
                    st.execute(q);
            }
        }

        /** Sets a session parameter (null: back to its default). */
        public void set(String name, String value) throws SQLException {
            name = name.toUpperCase();
            value = value == null ? DEFAULTS.get(name) : value;
            if (value == null)
                params.remove(name);
            else
                params.put(name, value);
            if (name.equals("TIMEZONE") && conn != null)
                conn.createStatement().execute("SET TIME ZONE '" + value.replace("'", "''") + "'");
        }

        void close() {
            try {
                if (conn != null)
                    conn.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /** One query request (or one statement of a multi-statement request). */
    class Query {
        final String id = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString();
        final Session session;
        final String sql, requestId, requestGuid;
        final CountDownLatch done = new CountDownLatch(1);
        final long start = System.currentTimeMillis();
        JsonNode bindings = MissingNode.getInstance();
        boolean describeOnly;
        Map<String, String> params;
        volatile SnowflakeResult result;
        volatile SfException error;
        volatile boolean cancelled;
        volatile Statement stmt;
        Thread thread;
        List<Query> children;

        Query(Session s, String sql, String requestId, String requestGuid) {
            session = s;
            this.sql = sql;
            this.requestId = requestId;
            this.requestGuid = requestGuid;
            params = s.params;
            queries.put(id, this);
        }

        String qrmk() { return Base64.getEncoder().encodeToString(sha256(secret + "/qrmk")); }
    }

    Object login(Request r) throws Exception {
        JsonNode d = r.body.path("data");
        String kind = d.path("AUTHENTICATOR").asText("SNOWFLAKE").toUpperCase();
        Authenticator a = authenticators.get(kind);
        if (a == null)
            throw new SfException("390100", "08004", "The authenticator " + kind + " is not supported.");
        Session s = new Session();
        s.user = a.login(d).toUpperCase();
        s.account = d.path("ACCOUNT_NAME").asText("");
        d.path("SESSION_PARAMETERS").properties().forEach(e -> s.params.put(e.getKey().toUpperCase(), e.getValue().asText()));
        if (r.q("roleName") != null)
            s.role = ident(r.q("roleName"));
        if (r.q("warehouse") != null)
            s.warehouse = ident(r.q("warehouse"));
        s.use(r.q("databaseName") == null ? null : ident(r.q("databaseName")), r.q("schemaName") == null ? null : ident(r.q("schemaName")), true);
        s.expires = System.currentTimeMillis() + sessionSeconds * 1000L;
        sessions.put(s.token, s);
        ObjectNode data = M.createObjectNode().put("token", s.token).put("masterToken", s.master).put("validityInSeconds", sessionSeconds)
                .put("masterValidityInSeconds", masterSeconds).put("displayUserName", s.user).put("sessionId", s.id)
                .put("serverVersion", "stand-in").put("firstLogin", false).put("healthCheckInterval", 45);
        s.params.forEach((k, v) -> data.withArray("parameters").addObject().put("name", k).put("value", v));
        data.putObject("sessionInfo").put("databaseName", s.db).put("schemaName", s.schema).put("warehouseName", s.warehouse).put("roleName", s.role);
        return ok(data);
    }

    Object renew(Request r) throws Exception {
        Session s = null;
        for (Session x : sessions.values())
            if (x.master.equals(r.token()))
                s = x;
        if (s == null)
            throw new SfException("390115", "08001", "Master token is invalid.");
        if (System.currentTimeMillis() > s.masterExpires)
            throw new SfException("390114", "08001", "Authentication token has expired.  The user must authenticate again.");
        if (!r.body.path("oldSessionToken").asText().equals(s.currentToken) || !"RENEW".equals(r.body.path("requestType").asText()))
            throw new SfException("390111", "08001", "Session no longer exists. New login required to access the service.");
        sessions.remove(s.currentToken);
        s.currentToken = UUID.randomUUID().toString();
        s.expires = System.currentTimeMillis() + sessionSeconds * 1000L;
        sessions.put(s.currentToken, s);
        return ok(M.createObjectNode().put("sessionToken", s.currentToken).put("validityInSecondsST", sessionSeconds)
                .put("masterToken", s.master).put("validityInSecondsMT", (s.masterExpires - System.currentTimeMillis()) / 1000).put("sessionId", s.id));
    }

    Object logout(Request r) throws Exception {
        Session s = r.session();
        if ("true".equals(r.q("delete"))) {
            sessions.remove(s.currentToken);
            queries.values().removeIf(q -> q.session == s);
            s.close();
        }
        return ok(null);
    }

    Object query(Request r) throws Exception {
        Session s = r.session();
        Query q = new Query(s, r.body.path("sqlText").asText(), r.q("requestId"), r.q("request_guid"));
        q.bindings = r.body.path("bindings");
        q.describeOnly = r.body.path("describeOnly").asText().equalsIgnoreCase("true");
        q.params = new HashMap<>(s.params);
        r.body.path("parameters").properties().forEach(e -> q.params.put(e.getKey().toUpperCase(), e.getValue().asText()));
        pool.execute(() -> run(q));
        if (!r.body.path("asyncExec").asBoolean(false))
            q.done.await(syncWaitMillis, TimeUnit.MILLISECONDS);
        return reply(r, q);
    }

    void run(Query q) {
        synchronized (q) {
            q.thread = Thread.currentThread();
        }
        try {
            List<String> stmts = split(q.sql);
            int want = Integer.parseInt(q.params.getOrDefault("MULTI_STATEMENT_COUNT", "1"));
            if (stmts.isEmpty())
                throw new SfException("000900", "42000", "SQL compilation error:\nEmpty SQL statement.");
            if (want != 0 && stmts.size() != want)
                throw new SfException("000008", "0A000", "Actual statement count " + stmts.size() + " did not match the desired statement count " + want + ".");
            if (stmts.size() == 1)
                q.result = execute(q, stmts.get(0));
            else {
                q.children = new ArrayList<>();
                for (String sql : stmts) {
                    Query c = new Query(q.session, sql, null, null);
                    c.params = q.params;
                    q.children.add(c);
                    try {
                        c.result = execute(q, sql);
                        c.result.arrow = "ARROW".equalsIgnoreCase(q.params.get("JDBC_QUERY_RESULT_FORMAT"));
                    } finally {
                        c.done.countDown();
                    }
                }
                q.result = SnowflakeResult.text(SnowflakeResult.SELECT, new String[] {"multiple statement execution"},
                        List.<Object[]>of(new Object[] {"Multiple statements executed successfully."}));
            }
            q.result.arrow = q.children == null && "ARROW".equalsIgnoreCase(q.params.get("JDBC_QUERY_RESULT_FORMAT"));
        } catch (Exception e) {
            SfException f = q.cancelled ? new SfException("000604", "57014", "SQL execution canceled") : toSf(e);
            f.queryId = q.id;
            q.error = f;
        } finally {
            synchronized (q) {
                q.thread = null;
                Thread.interrupted();
            }
            q.done.countDown();
        }
    }

    /** Runs one statement: a stand-in command if one matches, else H2 (with the request's bindings). */
    SnowflakeResult execute(Query q, String sql) throws Exception {
        Session s = q.session;
        synchronized (commands) {
            for (Map.Entry<Pattern, Command> c : commands.entrySet()) {
                Matcher m = c.getKey().matcher(sql);
                if (m.matches())
                    return c.getValue().run(s, m);
            }
        }
        if (q.describeOnly)
            return describe(s.conn, sql);
        if (!q.bindings.isObject() || q.bindings.isEmpty()) {
            try (Statement st = s.conn.createStatement()) {
                q.stmt = st;
                return st.execute(sql) ? SnowflakeResult.of(st.getResultSet()) : SnowflakeResult.count(sql, st.getLargeUpdateCount());
            }
        }
        try (PreparedStatement ps = prepareTyped(s.conn, sql, q.bindings)) {
            q.stmt = ps;
            int n = -1;
            for (JsonNode b : q.bindings)
                if (b.path("value").isArray())
                    n = b.path("value").size();
            for (int i = 0; i < Math.max(n, 1); i++) {
                for (Map.Entry<String, JsonNode> e : q.bindings.properties()) {
                    JsonNode v = e.getValue().path("value");
                    ps.setObject(Integer.parseInt(e.getKey()), bindValue(e.getValue().path("type").asText("TEXT"), n < 0 ? v : v.path(i)));
                }
                if (n >= 0)
                    ps.addBatch();
            }
            if (n >= 0)
                return SnowflakeResult.count(sql, Arrays.stream(ps.executeLargeBatch()).sum());
            return ps.execute() ? SnowflakeResult.of(ps.getResultSet()) : SnowflakeResult.count(sql, ps.getLargeUpdateCount());
        }
    }

    /** Prepares the statement; where H2 cannot tell a marker's type (SELECT ? AS X), each ? gets its binding's type, as Snowflake gives it. */
    static PreparedStatement prepareTyped(Connection conn, String sql, JsonNode bindings) throws SQLException {
        try {
            return conn.prepareStatement(sql);
        } catch (SQLException e) {
            if (e.getErrorCode() != 50004)
                throw e;
        }
        StringBuilder typed = new StringBuilder();
        char quote = 0;
        for (char c : sql.toCharArray()) {
            quote = quote == 0 && (c == '\'' || c == '"') ? c : quote == c ? 0 : quote;
            if (c != '?' || quote != 0) {
                typed.append(c);
                continue;
            }
            String t = bindings.path(String.valueOf(typed.chars().filter(x -> x == '\u0001').count() + 1)).path("type").asText("TEXT").toUpperCase();
            typed.append("CAST(\u0001 AS ").append(t.equals("FIXED") ? "DECFLOAT" : t.equals("REAL") ? "DOUBLE PRECISION" : t.equals("BINARY") ? "VARBINARY"
                    : t.equals("TIMESTAMP_NTZ") ? "TIMESTAMP" : t.startsWith("TIMESTAMP") ? "TIMESTAMP WITH TIME ZONE" : t.matches("BOOLEAN|DATE|TIME") ? t : "VARCHAR").append(')');
        }
        return conn.prepareStatement(typed.toString().replace('\u0001', '?'));
    }

    /** Describes without running: the columns a query gives (read from a run with NULL parameters) and its parameters' types. */
    static SnowflakeResult describe(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = prepareTyped(conn, sql, MissingNode.getInstance())) {
            ParameterMetaData pm = ps.getParameterMetaData();
            SnowflakeResult r;
            if (ps.getMetaData() == null)
                r = SnowflakeResult.count(sql, 0);
            else {
                for (int i = 1; i <= pm.getParameterCount(); i++)
                    ps.setNull(i, Types.NULL);
                ps.setMaxRows(1);
                r = SnowflakeResult.of(ps.executeQuery());
            }
            r.rows.clear();
            r.binds = M.createArrayNode();
            for (int i = 1; i <= pm.getParameterCount(); i++) {
                int t = pm.getParameterType(i);
                String type = t == Types.BOOLEAN ? "BOOLEAN" : t == Types.DATE ? "DATE" : t == Types.REAL || t == Types.DOUBLE || t == Types.FLOAT ? "REAL"
                        : List.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC, Types.DECIMAL).contains(t) ? "FIXED" : "TEXT";
                r.binds.addObject().put("name", String.valueOf(i)).put("type", type).put("precision", pm.getPrecision(i)).put("scale", pm.getScale(i))
                        .put("nullable", pm.isNullable(i) != ParameterMetaData.parameterNoNulls);
            }
            return r;
        }
    }

    /** A bind value as Snowflake clients send it: dates in ms, times and timestamps in ns since midnight/epoch, binary in hex. */
    static Object bindValue(String type, JsonNode v) {
        if (v.isNull() || v.isMissingNode())
            return null;
        String s = v.asText();
        switch (type.toUpperCase()) {
            case "FIXED": return new BigDecimal(s);
            case "REAL": return Double.valueOf(s);
            case "BOOLEAN": return s.equals("1") || s.equalsIgnoreCase("true");
            case "DATE": return LocalDate.ofEpochDay(Math.floorDiv(Long.parseLong(s), 86400000L));
            case "TIME": return LocalTime.ofNanoOfDay(Long.parseLong(s));
            case "BINARY": return HexFormat.of().parseHex(s);
            case "TIMESTAMP_NTZ": case "TIMESTAMP_LTZ": case "TIMESTAMP_TZ":
                String[] p = s.trim().split("\\s+");
                BigInteger[] qr = new BigInteger(p[0]).divideAndRemainder(BigInteger.valueOf(1000000000));
                Instant t = Instant.ofEpochSecond(qr[0].longValue(), qr[1].longValue());
                if (type.equalsIgnoreCase("TIMESTAMP_NTZ"))
                    return LocalDateTime.ofInstant(t, ZoneOffset.UTC);
                return t.atOffset(ZoneOffset.ofTotalSeconds(p.length > 1 ? (Integer.parseInt(p[1]) - 1440) * 60 : 0));
            default: return s.matches("\\d{4}-\\d\\d-\\d\\d [\\d:.]+ Z") ? s.replace(" Z", " +00:00") : s;   // a zero offset, as H2 reads it
        }
    }

    static SfException toSf(Exception e) {
        if (e instanceof SfException)
            return (SfException) e;
        if (!(e instanceof SQLException))
            return new SfException("000603", "XX000", "Internal error: " + e);
        SQLException x = (SQLException) e;
        String m = String.valueOf(x.getMessage()), compile = "SQL compilation error:\n";
        if (m.contains("; SQL statement:"))
            m = m.substring(0, m.indexOf("; SQL statement:"));
        switch (x.getErrorCode()) {
            case 42102: case 42103: case 42104: case 90079: return new SfException("002003", "42S02", compile + m);
            case 50004: return new SfException("002040", "0A000", compile + m);
            case 42122: return new SfException("000904", "42000", compile + m);
            case 42000: case 42001: return new SfException("001003", "42000", compile + m);
            case 42101: case 90078: return new SfException("002002", "42710", compile + m);
            case 22012: return new SfException("100051", "22012", m);
            case 22018: case 22007: return new SfException("100038", "22018", m);
            case 23502: return new SfException("100072", "22000", m);
            case 57014: return new SfException("000604", "57014", "SQL execution canceled");
            default: return new SfException("100000", x.getSQLState() == null ? "XX000" : x.getSQLState(), m);
        }
    }

    /** The answer for a query: still running (333334), its error, or its result with chunk URLs for this caller. */
    Object reply(Request r, Query q) throws Exception {
        if (q.done.getCount() > 0) {
            ObjectNode o = ok(M.createObjectNode().put("queryId", q.id).put("getResultUrl", "/queries/" + q.id + "/result").put("queryAbortsAfterSecs", 300));
            return o.put("code", "333334").put("message", "Asynchronous execution in progress. Use provided query id to perform query monitoring and management.");
        }
        if (q.error != null)
            throw q.error;
        ObjectNode d = q.result.data(rowsPerChunk, allocator, k -> chunkUrl(r, q, k));
        Session s = q.session;
        d.put("queryId", q.id).put("finalDatabaseName", s.db).put("finalSchemaName", s.schema).put("finalWarehouseName", s.warehouse)
                .put("finalRoleName", s.role).put("numberOfBinds", q.bindings.size()).put("arrayBindSupported", true);
        if (chunkUrlSeconds > 0 && d.has("chunks")) {
            d.put("qrmk", q.qrmk());
            d.putObject("chunkHeaders").put("x-amz-server-side-encryption-customer-algorithm", "AES256")
                    .put("x-amz-server-side-encryption-customer-key", q.qrmk());
        }
        if (q.children != null) {
            StringJoiner ids = new StringJoiner(","), types = new StringJoiner(",");
            for (Query c : q.children) {
                ids.add(c.id);
                types.add(String.valueOf(c.result.statementType));
            }
            d.put("resultIds", ids.toString()).put("resultTypes", types.toString());
        }
        return ok(d);
    }

    Query find(Request r, String id) throws SfException {
        Session s = r.session();
        Query q = queries.get(id);
        if (q == null || !q.session.user.equals(s.user))
            throw new SfException("000709", "02000", "Statement " + id + " not found");
        return q;
    }

    Object abort(Request r) throws Exception {
        Session s = r.session();
        String rid = r.body.path("requestId").asText();
        for (Query q : queries.values())
            if (q.session == s && rid.equals(q.requestId) && q.done.getCount() > 0) {
                q.cancelled = true;
                Statement st = q.stmt;
                if (st != null)
                    st.cancel();
                synchronized (q) {
                    if (q.thread != null)
                        q.thread.interrupt();
                }
                return ok(null);
            }
        throw new SfException("000605", "01000", "Identified SQL statement is not currently executing.");
    }

    /** /monitoring/queries/{id}, or /monitoring/queries?request_guid=...: the queries' states. */
    Object monitor(Request r) throws Exception {
        Session s = r.session();
        ObjectNode data = M.createObjectNode();
        data.putArray("queries");
        for (Query q : r.arg(1) != null ? List.of(find(r, r.arg(1))) : queries.values())
            if (r.arg(1) != null || q.session == s && q.requestGuid != null && q.requestGuid.equals(r.q("request_guid")))
                data.withArray("queries").addObject().put("id", q.id).put("requestId", q.requestId).put("sqlText", q.sql)
                        .put("status", q.done.getCount() > 0 ? "RUNNING" : q.cancelled ? "ABORTED" : q.error != null ? "FAILED_WITH_ERROR" : "SUCCESS")
                        .put("startTime", q.start).put("errorCode", q.error == null ? null : q.error.code)
                        .put("errorMessage", q.error == null ? null : q.error.getMessage());
        return ok(data);
    }

    String chunkUrl(Request r, Query q, int k) {
        String date = chunkUrlSeconds > 0 ? AMZ_DATE.format(Instant.now()) : "", exp = chunkUrlSeconds > 0 ? "" + chunkUrlSeconds : "";
        String u = r.base() + "/chunks/" + q.id + "/" + k + "?";
        if (chunkUrlSeconds > 0)
            u += "X-Amz-Date=" + date + "&X-Amz-Expires=" + exp + "&";
        return u + "sig=" + HexFormat.of().formatHex(sha256(q.secret + "/" + k + "/" + date + "/" + exp));
    }

    /** A chunk at a URL handed out: checked like a presigned URL (signature, expiry, SSE-C key header). */
    Object chunk(Request r) throws Exception {
        Query q = queries.get(r.arg(1));
        String date = Objects.requireNonNullElse(r.q("X-Amz-Date"), ""), exp = Objects.requireNonNullElse(r.q("X-Amz-Expires"), "");
        int k = Integer.parseInt(r.arg(2));
        int status = q == null || q.result == null || !HexFormat.of().formatHex(sha256(q.secret + "/" + k + "/" + date + "/" + exp)).equals(r.q("sig")) ? 403
                : !date.isEmpty() && Instant.from(AMZ_DATE.parse(date)).plusSeconds(Long.parseLong(exp)).isBefore(Instant.now()) ? 403
                : !date.isEmpty() && !q.qrmk().equals(r.header("x-amz-server-side-encryption-customer-key")) ? 400 : 200;
        if (status != 200) {
            send(r.ex, status, (status == 400 ? "The SSE-C key is missing or wrong." : "Request has expired or the signature does not match.").getBytes(StandardCharsets.UTF_8), "text/plain");
            return null;
        }
        return q.result.chunk(k, Math.max(1, rowsPerChunk), allocator);
    }

    SnowflakeResult use(Session s, Matcher m) throws Exception {
        String kind = m.group(1) == null ? "DATABASE" : m.group(1).toUpperCase();
        String[] p = m.group(2).split("\\.");
        if (kind.equals("WAREHOUSE"))
            s.warehouse = ident(p[0]);
        else if (kind.equals("ROLE"))
            s.role = ident(p[0]);
        else if (kind.equals("SCHEMA"))
            s.use(p.length > 1 ? ident(p[0]) : s.db, ident(p[p.length - 1]), false);
        else
            s.use(ident(p[0]), p.length > 1 ? ident(p[1]) : "PUBLIC", false);
        return SnowflakeResult.status(SnowflakeResult.USE, "Statement executed successfully.");
    }

    /** A Snowflake identifier: quoted keeps its case, unquoted is upper-cased. */
    public static String ident(String name) {
        name = name.trim();
        return name.startsWith("\"") && name.endsWith("\"") && name.length() > 1 ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name.toUpperCase();
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Splits a request's SQL into statements on semicolons outside quotes, comments and $$ blocks. */
    static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i <= sql.length(); i++) {
            char c = i < sql.length() ? sql.charAt(i) : ';';
            String end = c == '\'' || c == '"' ? String.valueOf(c) : sql.startsWith("--", i) ? "\n" : sql.startsWith("/*", i) ? "*/" : sql.startsWith("$$", i) ? "$$" : null;
            if (end != null) {
                int j = i + (end.equals("*/") || end.equals("$$") ? 2 : 1);
                while (j < sql.length() && !sql.startsWith(end, j))
                    j += sql.charAt(j) == '\\' && end.length() == 1 && c != '-' ? 2 : 1;
                j = Math.min(sql.length(), j + end.length());
                b.append(sql, i, j);
                i = j - 1;
            } else if (c == ';') {
                if (!b.toString().replaceAll("(?s)--[^\n]*|/\\*.*?\\*/", "").isBlank())
                    out.add(b.toString().trim());
                b.setLength(0);
            } else
                b.append(c);
        }
        return out;
    }
}
