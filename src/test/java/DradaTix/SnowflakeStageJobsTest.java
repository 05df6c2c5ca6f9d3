package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.SSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ObjectStoreStandIn;
import stubs.SnowflakeStageStandIn;
import stubs.SnowflakeStandIn;

/** Jobs S13 (PUT), S14 (GET), S15 (bulk load) against the Snowflake stand-in and the object-store stand-in. */
class SnowflakeStageJobsTest {
    static SnowflakeStandIn snowflake;
    static ObjectStoreStandIn store;
    static SnowflakeStageStandIn stages;
    static SSLContext tls;
    /**
     * Holds the previous https.proxyHost and https.proxyPort values so stop() can put them back. A
     * null entry means the property was unset before.
     */
    static String[] proxy = new String[2];

    @BeforeAll
    static void start() throws Exception {
        snowflake = new SnowflakeStandIn();
        snowflake.start(0);
        store = new ObjectStoreStandIn();
        store.start(0);
        stages = new SnowflakeStageStandIn(snowflake, store);
        // the storage hosts (bucket.s3..., account.blob..., storage.googleapis.com) are reached through the stand-in as a proxy
        proxy[0] = System.setProperty("https.proxyHost", "localhost");
        proxy[1] = System.setProperty("https.proxyPort", String.valueOf(store.getPort()));
        // The JVM default SSLContext is saved before it is replaced. Both it and the proxy
        // properties are JVM-wide, so leaving them changed would affect later test classes in the
        // same JVM.
        tls = SSLContext.getDefault();
        SSLContext.setDefault(store.sslContext());
    }

    @AfterAll
    static void stop() {
        SSLContext.setDefault(tls);
        restore("https.proxyHost", proxy[0]);
        restore("https.proxyPort", proxy[1]);
        store.stop();
        snowflake.stop();
    }

    /**
     * System.setProperty rejects a null value, so a property that had no previous value is cleared
     * instead of set.
     */
    static void restore(String name, String value) {
        if (value == null)
            System.clearProperty(name);
        else
            System.setProperty(name, value);
    }

    static RequestConfig props(String database) {
        // This class does not extend SnowflakeStandInTest, so it passes its own instance's URL to
        // the shared settings helper rather than using the base class's standIn.
        RequestConfig p = SnowflakeStandInTest.props(snowflake.getUrl(), database);
        p.setProperty("RetryCount", "0");
        return p;
    }

    /**
     * Every column is read as VARCHAR text. Rows are sorted by their first column so the
     * assertions do not depend on the order the handler returns files.
     */
    static List<List<String>> rows(ResultSet2 rs) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        while (rs.next()) {
            List<String> row = new ArrayList<>();
            for (int i = 0; i < rs.getColumnCount(); i++)
                row.add((String) rs.getValue(i, java.sql.Types.VARCHAR));
            rows.add(row);
        }
        rows.sort((a, b) -> a.get(0).compareTo(b.get(0)));
        return rows;
    }

    /**
     * Closing the GZIPOutputStream writes the gzip trailer. The bytes are taken only after the try
     * block, otherwise the stream would be incomplete.
     */
    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    /**
     * PLAIN is stored as a plain file and PACKED only as a gzip file. This separates a file the
     * client compresses (data_a) from one already compressed (data_b). PLAIN is 15 bytes: 8 for
     * "1,alpha\n" and 7 for "2,beta\n".
     */
    static final byte[] PLAIN = "1,alpha\n2,beta\n".getBytes(StandardCharsets.UTF_8), PACKED = "3,gamma\n".getBytes(StandardCharsets.UTF_8);

    /**
     * The stage is resolved for the command before the handler is built, because the handler is
     * created from that StageInfo. GET instead starts from an empty StageInfo.
     */
    static ResultSet2 put(RequestConfig p, SessionState s, String command) throws Exception {
        StageRequest put = new StageRequest(null, command);
        StageInfo info = StageHandler.resolveRequestStage(put, p, s);
        return StageHandler.createHandler(4, info, p, s).fetchRequestStage(put);
    }

    static ResultSet2 get(RequestConfig p, SessionState s, String command) throws Exception {
        return StageHandler.createHandler(4, new StageInfo(), p, s).fetchStage(new StageDescribeRequest(null, command));
    }

    @Test
    void putAndGetFilesThroughEachStorageKind(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectory(dir.resolve("src"));
        Files.write(src.resolve("data_a.csv"), PLAIN);
        byte[] packed = gzip(PACKED);
        Files.write(src.resolve("data_b.csv.gz"), packed);
        RequestConfig p = props("STAGEDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        for (String region : new String[] {"AWS_US_WEST_2", "AZURE_WESTEUROPE", "GCP_US_CENTRAL1"}) {
            stages.setRegion(region);
            // The GCP stage is the only one not encrypted here, and it also uses its own bucket
            // name.
            boolean encrypted = !region.startsWith("GCP");
            List<List<String>> put = rows(put(p, s, "PUT 'file://" + src + "/data_*' @~/" + region + "/"));
            // data_a.csv is compressed on upload, so its target gets .gz, its source compression
            // is NONE, and its stored size is read back from the row itself. data_b.csv.gz is
            // detected as GZIP and sent as it is, so both of its sizes equal packed.length.
            assertEquals(Arrays.asList(
                    Arrays.asList("data_a.csv", "data_a.csv.gz", "" + PLAIN.length, put.get(0).get(3), "NONE", "GZIP", "Uploaded", encrypted ? "Encrypted" : null, null),
                    Arrays.asList("data_b.csv.gz", "data_b.csv.gz", "" + packed.length, "" + packed.length, "GZIP", "GZIP", "Uploaded", encrypted ? "Encrypted" : null, null)), put, region);
            // stored under the user stage: encrypted where the stage says so
            String bucket = region.startsWith("GCP") ? "sfc-stage-gcs" : "sfc-stage", key = "users/TEST/" + region + "/data_b.csv.gz";
            // The object is read straight from the store. Where the stage encrypts, the stored
            // bytes differ from the local file.
            byte[] stored = store.list(bucket, key).get(key).data;
            assertEquals(encrypted, !Arrays.equals(packed, stored), region);

            Path out = dir.resolve("out-" + region);
            // The out directory does not exist beforehand, so the GET itself must create it.
            List<List<String>> got = rows(get(p, s, "GET @~/" + region + "/ 'file://" + out + "'"));
            assertEquals(Arrays.asList(
                    Arrays.asList("data_a.csv.gz", put.get(0).get(3), "Downloaded", encrypted ? "Decrypted" : "None", ""),
                    Arrays.asList("data_b.csv.gz", "" + packed.length, "Downloaded", encrypted ? "Decrypted" : "None", "")), got, region);
            // data_b comes back byte for byte. data_a comes back still gzipped, and only its
            // decompressed bytes equal PLAIN.
            assertArrayEquals(packed, Files.readAllBytes(out.resolve("data_b.csv.gz")), region);
            assertArrayEquals(PLAIN, new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(out.resolve("data_a.csv.gz")))).readAllBytes(), region);
        }
    }

    @Test
    void stageParsing() throws Exception {
        StageRequest put = new StageRequest(null, "PUT 'file:///tmp/in/*.csv' '@~/dir/' PARALLEL=8 AUTO_COMPRESS=FALSE OVERWRITE=TRUE EncryptKey='a2V5=' EncryptIV='aXY='");
        assertEquals("/tmp/in/*.csv", put.getSourcePath());
        assertEquals("@~/dir/", put.getTarget());
        assertEquals(Arrays.asList(8, false, true, "a2V5=", "aXY="), Arrays.asList(put.getParallel(), put.isAutoCompress(), put.isOverwrite(), put.getEncryptKey(), put.getEncryptIv()));
        // what is sent to the service leaves the client-side options out
        assertEquals("PUT 'file:///tmp/in/*.csv' @~/dir/ AUTO_COMPRESS=FALSE OVERWRITE=TRUE", put.describe());
        assertEquals("/tmp/got it/", new StageDescribeRequest(null, "GET @~/in 'file:///tmp/got it/'").getLocalDirectory());

        assertEquals("yyyy-MM-dd HH:mm:ss.SSS XXX", StageMetadata.convertFormat("YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM"));
        assertEquals("HH:mm:ss.SSSSSSSSS", StageMetadata.convertFormat("HH24:MI:SS.FF"));
        assertEquals("HH:mm:ss.SSSSSSSSS XXX", StageMetadata.convertFormat("HH24:MI:SS.FF TZH:TZM"));
        // a stage named with its database is looked up in that database's information schema
        SessionState current = new SessionState();
        current.setDatabase("STAGEDB");
        assertTrue(StageHandler.selectStagesQuery(NameParser.parse(new RawName("OTHERDB.S1.ST")), "id", null, current).contains(" FROM \"OTHERDB\".INFORMATION_SCHEMA.\"STAGES\""));

        StageInfo info = new StageInfo();
        StageHandler.parseStageInfo("{\"success\":true,\"data\":{\"encryptionMaterial\":[{\"queryStageMasterKey\":\"K1\",\"smkId\":\"7\"},"
                + "{\"queryStageMasterKey\":\"K2\"}],\"src_locations\":[\"a.gz\",\"b/c.gz\"],\"stageInfo\":{\"locationType\":\"S3\","
                + "\"location\":\"bucket/stages/x\",\"region\":\"us-east-1\",\"isClientSideEncrypted\":true,\"creds\":{\"AWS_ID\":\"id\"}}}}", info);
        assertEquals(Arrays.asList(2, "bucket", "stages/x/", "us-east-1", "id", "K2", "7", true, "b/c.gz"), Arrays.asList(info.storageType, info.location, info.path,
                info.region, info.credentials.get("AWS_ID"), info.encryptionMaterials[1].get("queryStageMasterKey"), info.encryptionMaterials[0].get("smkId"),
                info.clientSideEncrypted, info.sourceLocations[1]));
        Exception e = assertThrows(Exception.class, () -> StageHandler.parseStageInfo("{\"success\":false,\"code\":\"002003\",\"message\":\"Stage 'X' does not exist.\",\"data\":{}}", new StageInfo()));
        assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
    }

    @Test
    void putSkipsStoredFilesUnlessOverwriteAndNamesCompressions(@TempDir Path dir) throws Exception {
        stages.setRegion("AWS_US_WEST_2");
        Files.write(dir.resolve("c.csv"), PLAIN);
        Files.write(dir.resolve("d.zst"), PACKED);
        Files.write(Files.createDirectory(dir.resolve("sub")).resolve("e.csv"), PLAIN);   // in a sub-folder: not named by the pattern
        RequestConfig p = props("STAGEDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        // The ? matches one character before the dot, so c.csv and d.zst match. sub/e.csv is not
        // named by the pattern.
        String put = "PUT file://" + dir + "/?.* @~/again";
        List<List<String>> first = rows(put(p, s, put));
        assertEquals(2, first.size());
        assertEquals(Arrays.asList("Uploaded", "Uploaded"), Arrays.asList(first.get(0).get(6), first.get(1).get(6)));
        // A .zst file is recognised as ZSTD and not compressed again, so its name stays d.zst on
        // both sides.
        assertEquals(Arrays.asList("d.zst", "d.zst", "ZSTD", "ZSTD"), Arrays.asList(first.get(1).get(0), first.get(1).get(1), first.get(1).get(4), first.get(1).get(5)));
        // The same PUT repeated finds the same name and checksum. The row is Skipped with size 0,
        // and the message names the compressed target c.csv.gz.
        List<List<String>> again = rows(put(p, s, put));
        assertEquals(Arrays.asList("Skipped", "0", "File with same destination name and checksum already exists: c.csv.gz"),
                Arrays.asList(again.get(0).get(6), again.get(0).get(3), again.get(0).get(8)));
        // With OVERWRITE=TRUE the stored file is sent again. The second sorted row is d.zst.
        assertEquals("Uploaded", rows(put(p, s, put + " OVERWRITE=TRUE")).get(1).get(6));
        Exception e = assertThrows(Exception.class, () -> put(p, s, "PUT file://" + dir + "/none* @~/again"));
        assertEquals("No files to upload.", e.getMessage());
        assertThrows(Exception.class, () -> put(p, s, "PUT file://" + dir + "/c.cs @~/again"));   // a file's name, not the start of one
    }

    @Test
    void transfersEndOneAtATimeSoNoResultRowIsLost() throws Exception {
        // Four jobs on four threads each reach onProgressDone. The 50 ms sleep widens the window
        // in which two calls could overlap, which would raise most to 2.
        AtomicInteger now = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch ended = new CountDownLatch(4);
        TaskScheduler tasks = new TaskScheduler((JobListener) Proxy.newProxyInstance(JobListener.class.getClassLoader(), new Class<?>[] {JobListener.class}, (o, m, a) -> {
            if (m.getName().equals("onProgressDone")) {   // where StageHandlerImpl adds the file's result row
                most.accumulateAndGet(now.incrementAndGet(), Math::max);
                Thread.sleep(50);
                now.decrementAndGet();
                ended.countDown();
            }
            return null;
        }), 4);
        for (int i = 0; i < 4; i++)
            tasks.add(job -> {});
        // The latch is awaited before shutdown so all four callbacks have run before most is read.
        ended.await();
        tasks.shutdown();
        assertEquals(1, most.get());
    }

    @Test
    void azureUploadWithTheCallersKeyAndIvReadsBack(@TempDir Path dir) throws Exception {
        stages.setRegion("AZURE_WESTEUROPE");
        Files.write(dir.resolve("k.csv"), PLAIN);
        RequestConfig p = props("STAGEDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        // The IV is 16 bytes, the AES block size, sent Base64-encoded.
        String key = SnowflakeStageCryptoTest.MASTER_KEY, iv = java.util.Base64.getEncoder().encodeToString(new byte[16]);
        // AUTO_COMPRESS=FALSE keeps the stored name k.csv, so the GET writes back/k.csv. Column 7
        // holds the encryption status.
        assertEquals("Encrypted", rows(put(p, s, "PUT file://" + dir + "/k.csv @~/keyed AUTO_COMPRESS=FALSE EncryptKey='" + key + "' EncryptIV='" + iv + "'")).get(0).get(7));
        rows(get(p, s, "GET @~/keyed/ file://" + dir + "/back"));
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("back/k.csv")));
    }

    @Test
    void azureBlobWithoutEncryptionDataReadsBackAsStored(@TempDir Path dir) throws Exception {
        HttpClient2 c = new HttpClient2();
        for (String[] kv : new String[][] {{"_azuresastoken", "?sv=2019-12-12&sig=stand-in"}, {"_azurestorageaccount", "sfcstage"}, {"_azureendpoint", "blob.core.windows.net"},
                {"_azureresourcepath", "sfc-stage/plain/"}, {"_uploadobjectidentifier", "p.csv"}})
            c.setProperty(kv[0], kv[1]);
        new AzureBlobStorageUploader(c).upload("p.csv", PLAIN);
        // The master key is set only after the upload, so the blob carries no encryption data. The
        // download must then return the bytes as stored and report not encrypted.
        c.setProperty("_querytagemasterkey", SnowflakeStageCryptoTest.MASTER_KEY);
        AzureBlobStorageUploader down = new AzureBlobStorageUploader(c);
        down.download(dir.toString(), null);
        assertArrayEquals(PLAIN, Files.readAllBytes(dir.resolve("p.csv")));
        assertFalse(down.isEncrypted());
    }

    @Test
    void s3PartOfAnObjectIsReadByItsContentRange() throws Exception {
        HttpClient2 c = new HttpClient2();
        for (String[] kv : new String[][] {{"_s3region", "us-west-2"}, {"_s3bucket", "parts"}, {"_s3resourcepath", "dir/"}, {"_s3accesskey", SnowflakeStageStandIn.AWS_ID},
                {"_s3secretkey", SnowflakeStageStandIn.AWS_SECRET}, {"_uploadobjectidentifier", "part.bin"}, {"UseVirtualHosting", "true"}})
            c.setProperty(kv[0], kv[1]);
        // After an unencrypted upload, the encryption lookup returns null and records the range of
        // the whole object, inclusive. For the 15-byte PLAIN that is bytes=0-14.
        CloudStorageHelper.uploadToS3("part.bin", c, PLAIN, null);
        assertNull(CloudStorageHelper.fetchS3EncryptionInfo(c, true, null));
        assertEquals("bytes=0-" + (PLAIN.length - 1), c.getProperty("S3_Content_Range"));
        assertArrayEquals(PLAIN, CloudStorageHelper.downloadFromS3(c, null, null).toByteArray());
        // a stream upload given an IV but no master key is sent, and signed, without encryption headers
        c.setProperty("_uploadobjectidentifier", "plain.bin");
        CloudStorageHelper.uploadStreamToS3("plain.bin", c, new ByteArrayInputStream(PLAIN), null, null, null, "aXY=", null);
        assertArrayEquals(PLAIN, CloudStorageHelper.downloadFromS3(c, null, null).toByteArray());
    }

    @Test
    void headAnswerWithGzipEncodingGivesItsHeaders() throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            x.getResponseHeaders().add("x-ms-meta-sfcdigest", "abc");
            // A length of -1 sends the answer with no body, so a gzip Content-Encoding has nothing
            // to decode. The headers must still be returned.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        try {
            HttpClient request = new HttpClient(new HttpClient2(), null);
            request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/blob");
            ChunkDownloadTask head = new ChunkDownloadTask(request, true);
            head.executeHead();
            assertEquals("abc", head.getHeaders().get("x-ms-meta-sfcdigest"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void stageMetadataOfANamedFormatKeepsTheStageUrl() throws Exception {
        RequestConfig p = props("STAGEDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        // The named format must exist first, because StageMetadata.parse reads PIPES through the
        // session. The URL comes from the DESC row with its brackets and quotes removed, and the
        // record delimiter falls back to "\n".
        QueryExecutor.executeSimpleQuery("CREATE FILE FORMAT PIPES TYPE=CSV FIELD_DELIMITER='|' NULL_IF=('NIL') TIMESTAMP_FORMAT='YYYY-MM-DD HH24:MI:SS.FF'", p, s).close();
        ResultSet2 desc = new RowResultSet(new String[] {"parent_property", "property", "property_type", "property_value", "property_default"}, Arrays.asList(
                new String[] {"STAGE_FILE_FORMAT", "FORMAT_NAME", "String", "PIPES", ""},
                new String[] {"STAGE_LOCATION", "URL", "String", "[\"s3://bucket/path/\"]", ""}));
        StageMetadata m = StageMetadata.parse(desc, "us-west-2", p, s);
        assertEquals(Arrays.asList("s3://bucket/path/", "|", "NIL", "yyyy-MM-dd HH:mm:ss.SSSSSSSSS", "\n", "us-west-2"),
                Arrays.asList(m.url, m.fieldDelimiter, m.nullIf, m.timestampFormat, m.recordDelimiter, m.region));
    }

    @Test
    void bulkLoadThroughATemporaryStage() throws Exception {
        RequestConfig p = props("LOADDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        QueryExecutor.executeSimpleQuery("CREATE TABLE T (ID INT, NAME VARCHAR(20))", p, s).close();
        for (String region : new String[] {"AWS_US_WEST_2", "AZURE_WESTEUROPE", "GCP_US_CENTRAL1"}) {
            stages.setRegion(region);
            StageInfo info = StageHandler.resolveStageInfo(p, s, null);
            StageHandler h = StageHandler.createHandler(2, info, p, s);
            // The quoted "a,b" keeps its comma and the quoted "" loads as an empty string. The
            // unquoted empty value and the marker value in T_1 both load as NULL.
            h.addEntry("T_0", new ByteBuffer2(gzip("1,\"a,b\"\n2,\n".getBytes(StandardCharsets.UTF_8))));
            h.addEntry("T_1", new ByteBuffer2(gzip("3,\"\"\n4,!@#NIL#@!\n".getBytes(StandardCharsets.UTF_8))));
            assertEquals(4, h.executeStage("INSERT INTO \"LOADDB\".\"S1\".\"T\" (\"ID\", \"NAME\") VALUES (?, ?)", null, new String[] {"ID", "NAME"}), region);
            // the loaded files are removed from the stage
            assertTrue(store.list(region.startsWith("GCP") ? "sfc-stage-gcs" : "sfc-stage", "stages/LOADDB.S1." + info.stageName.replace("\"", "")).isEmpty(), region);
        }
        ResultSet2 rs = QueryExecutor.executeSimpleQuery("SELECT ID, NAME FROM T ORDER BY ID", p, s);
        List<List<Object>> rows = SnowflakeQueryJobsTest.rows(rs);
        // 3 regions × 4 rows = 12. Sorted by ID, each ID appears three times, so indexes 0, 3, 6
        // and 9 give IDs 1 to 4.
        assertEquals(12, rows.size());
        assertEquals(Arrays.asList(Arrays.asList(1L, "a,b"), Arrays.asList(2L, null), Arrays.asList(3L, ""), Arrays.asList(4L, null)), Arrays.asList(rows.get(0), rows.get(3), rows.get(6), rows.get(9)));
    }

    /**
     * NAME comes before ID, matching the insert's column order rather than the table's order.
     */
    static BindValueList row(Object name, long id) {
        BindValueList row = new BindValueList();
        row.add(new BindValue("NAME", java.sql.Types.VARCHAR, name));
        row.add(new BindValue("ID", java.sql.Types.BIGINT, id));
        return row;
    }

    @Test
    void batchWriterLoadsThroughAStageAndMergesThroughATemporaryTable() throws Exception {
        stages.setRegion("AWS_US_WEST_2");
        RequestConfig p = props("BWDB");
        SessionState s = new PasswordAuthenticator(p).openSession();
        QueryExecutor.executeSimpleQuery("CREATE TABLE T2 (ID NUMBER(38, 0) NOT NULL, NAME VARCHAR(20))", p, s).close();
        ColumnList columns = new ColumnList();
        for (Object[] c : new Object[][] {{"ID", java.sql.Types.DECIMAL, 38, false, "NUMBER"}, {"NAME", java.sql.Types.VARCHAR, 20, true, "VARCHAR"}})
            columns.add(new ColumnMetadata(-1, "BWDB", "S1", "T2", null, (String) c[0], (String) c[0], (int) c[1], 0, (int) c[2], (int) c[2], 0, false, false, false,
                    (boolean) c[3], true, true, true, null, null, Arrays.asList("sf_internaltype", (String) c[4])));
        p.putTable("T2", columns);
        // INSERT INTO T2 (NAME, ID) VALUES (?, ?): the columns not in the table's order
        StatementContext insert = new StatementContext();
        insert.setTable(InformationSchemaQueryBuilder.create("BWDB", "S1", "T2").build());
        for (String c : new String[] {"NAME", "ID"})
            insert.getColumns().add(new ColumnReference(null, c, new ValueNode(c)));
        JobContext job = new JobContext(s);

        // Upload mode sends the rows through a stage even for a small batch.
        p.setProperty("BatchMode", "Upload");
        BatchWriter load = new BatchWriter(0, new SessionContext(insert), job, p);
        for (Object[] r : new Object[][] {{"a", 1L}, {"b", 2L}, {null, 3L}})
            load.addRow(row(r[0], (long) r[1]));
        assertEquals(3, load.execute());
        assertNull(load.getLastException());

        p.setProperty("BatchMode", "Auto");
        p.setProperty("MergeInsert", "true");
        // With MergeInsert, ID 2 already exists and is updated to B2, while ID 4 is new. Both
        // count, giving 2.
        BatchWriter merge = new BatchWriter(0, new SessionContext(insert), job, p);
        merge.addRow(row("B2", 2));
        merge.addRow(row("d", 4));
        int merged = merge.execute();
        assertNull(merge.getLastException());
        assertEquals(2, merged);
        assertEquals(Arrays.asList(Arrays.asList(1L, "a"), Arrays.asList(2L, "B2"), Arrays.asList(3L, null), Arrays.asList(4L, "d")),
                SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery("SELECT CAST(ID AS INT), NAME FROM T2 ORDER BY ID", p, s)));
    }

    @Test
    void batchWriterUploadsQueuedRowsLackingAValueAndMergesWithoutADatabaseSet() throws Exception {
        stages.setRegion("AWS_US_WEST_2");
        RequestConfig p = props("BWDB3");
        SessionState s = new PasswordAuthenticator(p).openSession();
        s.setArrayBindingThreshold(3);
        QueryExecutor.executeSimpleQuery("CREATE TABLE T3 (ID NUMBER(38, 0), NAME VARCHAR(20))", p, s).close();
        StatementContext insert = new StatementContext();
        insert.setTable(InformationSchemaQueryBuilder.create("BWDB3", "S1", "T3").build());
        for (String c : new String[] {"NAME", "ID"})
            insert.getColumns().add(new ColumnReference(null, c, new ValueNode(c)));
        BatchWriter w = new BatchWriter(0, new SessionContext(insert), new JobContext(s), p);
        BindValueList idOnly = new BindValueList();   // no value for NAME: the queued row holds none
        idOnly.add(new BindValue("ID", java.sql.Types.BIGINT, 1L));
        w.addRow(idOnly);
        w.addRow(row("b", 2));
        w.addRow(row("c", 3));   // past the bind limit: the queued rows go to the stage
        // The count includes the row with no NAME value, which loads as NULL.
        assertEquals(3, w.execute());
        assertEquals(Arrays.asList(Arrays.asList(1L, null), Arrays.asList(2L, "b"), Arrays.asList(3L, "c")),
                SnowflakeQueryJobsTest.rows(QueryExecutor.executeSimpleQuery("SELECT CAST(ID AS INT), NAME FROM T3 ORDER BY ID", p, s)));

        p.setProperty("IgnoreCase", "true");   // neither the table nor the connection names a database or schema: the table check is skipped
        p.setProperty("MergeInsert", "true");
        p.setProperty("database", "");
        p.setProperty("schema", "");
        insert.setTable(InformationSchemaQueryBuilder.create(null, null, "T3").build());
        // Only construction is checked: with an empty database and schema, the constructor must
        // not throw.
        assertNotNull(new BatchWriter(0, new SessionContext(insert), new JobContext(s), p));
    }
}
