package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility methods for uploading to and downloading from cloud storage services (S3, GCS),
 * including Signature V4 request signing for S3.
 */
public class CloudStorageHelper
{
    public static String GOOGLE_HOST = "storage.googleapis.com";
    /**
     * {0} is the bucket and {1} the encoded object name. uploadType=media sends the request body
     * as the object content in a single request.
     */
    public static String GCS_UPLOAD_URL = "https://storage.googleapis.com/upload/storage/v1/b/{0}/o?uploadType=media&name={1}&projection=full";
    /**
     * {1} is the whole object name encoded as one value. alt=media returns the object content
     * rather than its metadata.
     */
    public static String GCS_DOWNLOAD_URL = "https://storage.googleapis.com/storage/v1/b/{0}/o/{1}?alt=media";

    /**
     * Uploads a byte array to Google Cloud Storage.
     * @param client The HTTP client loaded with uplink connection details.
     * @param data The raw bytes to needed to be uploaded.
     * @param logger The session logger used to capture logging details.
     * @return The server response after uploading to Google Cloud Storage.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static String uploadToGcs(HttpClient2 client, byte[] data, SessionLogger logger) throws Exception
    {
        String gcpResourcePath = client.getProperty("_gcpresourcepath");
        String accessToken = client.getProperty("_gcpaccesstoken");
        String objectIdentifier = client.getProperty("_uploadobjectidentifier");

        // Split the resource path into the bucket and a base path; the base path becomes a prefix of the object name.
        String[] httpHostnPath = CloudStorageHelper.splitBucketPath(gcpResourcePath);
        String bucketName = httpHostnPath[0];
        String basePath = httpHostnPath[1];

        String fullObjectPath = null;
        // The join puts exactly one slash between the parts: "dir" or "dir/" plus "obj" both give
        // "dir/obj". An empty base path leaves just "obj".
        if(StringUtils.isNullOrEmpty(basePath))
            fullObjectPath = objectIdentifier;
        else if(basePath.endsWith("/"))
            fullObjectPath = basePath + objectIdentifier;
        else
            fullObjectPath = basePath + "/" + objectIdentifier;

        // The object name goes into the name query parameter, encoded as a whole.
        String requestUrl = MessageFormatter.format(CloudStorageHelper.GCS_UPLOAD_URL, new String[] {bucketName, StringUtils.urlEncode(fullObjectPath)});
        HttpClient request = new HttpClient(client, logger);
        request.setUrl(requestUrl);
        request.setAccept("application/octet-stream");
        request.setAuthorization("Bearer " + accessToken);

        // Execute request
        ChunkDownloadTask chunk = new ChunkDownloadTask(request, true);
        chunk.setPayload(data);
        HttpExecutor executor = new HttpExecutor();
        try
        {
            return executor.send(chunk, "POST");
        }
        finally
        {
            chunk.close();
        }
    }

    /**
     * Uploads a stream to Google Cloud Storage.
     * @param client The HTTP client loaded with uplink connection details.
     * @param data The stream to be uploaded.
     * @param logger The session logger used to capture logging details.
     * @return The server response after uploading to Google Cloud Storage.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static String uploadStreamToGcs(HttpClient2 client, InputStream data, SessionLogger logger, String serverSideEncryption, RequestListener events) throws Exception
    {
        String gcpResourcePath = client.getProperty("_gcpresourcepath");
        String accessToken = client.getProperty("_gcpaccesstoken");
        String objectIdentifier = client.getProperty("_uploadobjectidentifier");

        // Split the resource path into the bucket and a base path; the base path becomes a prefix of the object name.
        String[] httpHostnPath = CloudStorageHelper.splitBucketPath(gcpResourcePath);
        String bucketName = httpHostnPath[0];
        String basePath = httpHostnPath[1];

        String fullObjectPath = null;
        if(StringUtils.isNullOrEmpty(basePath))
            fullObjectPath = objectIdentifier;
        else if(basePath.endsWith("/"))
            fullObjectPath = basePath + objectIdentifier;
        else
            fullObjectPath = basePath + "/" + objectIdentifier;

        String requestUrl = MessageFormatter.format(CloudStorageHelper.GCS_UPLOAD_URL, new String[] {bucketName, StringUtils.urlEncode(fullObjectPath)});
        HttpClient request = new HttpClient(client, logger);
        request.setUrl(requestUrl);
        request.setAccept("application/octet-stream");
        request.setAuthorization("Bearer " + accessToken);
        request.setRequestStream(data);
        request.setChunked(false);

        // Execute request
        ChunkDownloadTask chunk = new ChunkDownloadTask(request, true);
        HttpExecutor executor = new HttpExecutor();
        if(events != null)
            events.attach(chunk);

        try
        {
            return executor.send(chunk, "POST");
        }
        finally
        {
            // Detaching in finally releases the listener even when send throws.
            if(events != null)
                events.detach();

            // The caller's stream is always closed here, whether or not the upload succeeded.
            data.close();
            chunk.close();
        }
    }

    /**
     * Uploads a byte array to S3.
     * @param client The HTTP client loaded with uplink connection details.
     * @param data The raw bytes to needed to be uploaded.
     * @param logger The session logger used to capture logging details.
     * @return The server response after uploading to S3.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static String uploadToS3(String fullResourcePath, HttpClient2 client, byte[] data, SessionLogger logger) throws Exception
    {
        String s3Region = client.getProperty("_s3region");
        String s3Bucket = client.getProperty("_s3bucket");
        String basePath = client.getProperty("_s3resourcepath");
        String s3accessKey = client.getProperty("_s3accesskey");
        String s3secretKey = client.getProperty("_s3secretkey");
        String s3securityToken = client.getProperty("_s3securitytoken");
        String masterKey = client.getProperty("_querytagemasterkey");

        // Prepare request URL
        String s3Domain = client.getProperty("S3Domain");
        boolean virtualHosting = StringUtils.toBoolean(client.getProperty("UseVirtualHosting"), false);
        String s3HttpHeader = CloudStorageHelper.buildS3Host(virtualHosting, s3Bucket, s3Region, s3Domain);
        StringBuilder url = new StringBuilder();
        StringBuilder s3CannonicalPath = new StringBuilder();
        // basePath is prepended as is, with no separator and no encoding. It must already be
        // encoded and end with "/" when it names a folder: "dir/" plus "a b.txt" gives
        // "dir/a%20b.txt".
        s3CannonicalPath.append(basePath).append(CloudStorageHelper.encodeObjectPath(fullResourcePath, false));
        url.append("https://").append(s3HttpHeader).append("/").append(s3CannonicalPath.toString());

        // Prep the bytes to be sent to S3
        ContentCipher contentCipher = null;
        byte[] bytesToUpload = data;
        if(StringUtils.isNullOrEmpty(masterKey) == false)
        {
            // This is the decoded key length in bits, and only 1 to 256 bits builds a cipher. For
            // example 32 bytes gives 256 and is used, while 33 bytes gives 264 and the payload
            // goes up unencrypted.
            int masterKeyLength = StringUtils.decodeBytes(masterKey).length * 8;
            if(masterKeyLength > 0 && masterKeyLength <= 256)
            {
                contentCipher = new ContentCipher(masterKey);
            }
        }

        if(contentCipher != null)
            bytesToUpload = contentCipher.encrypt(bytesToUpload);

        // Calculate SHA256 of payload for signature header
        String base16Hash = StringUtils.toLowerCase(StringUtils.toHex(ConfigReader.digest("SHA256", bytesToUpload), false));

        // Add the date to the headers string list
        String[] timeStrings = CloudStorageHelper.currentTimestamps();

        // Build and execute request
        HttpClient request = new HttpClient(client, logger);
        request.setUrl(url.toString());
        request.addHeader("x-amz-s3-version", "2009-02-01");

        // Add session token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
            request.addHeader("x-amz-security-token", s3securityToken);

        // Add encryption details to the request payload for future decryption
        String iv = null;
        String encryptionKey = null;
        String encryptionStmt = null;
        // These three values are both sent as headers and passed to the signer, so they must be
        // the same strings.
        if(contentCipher != null)
        {
            iv = contentCipher.getIv();
            encryptionKey = contentCipher.getEncryptedKey();
            encryptionStmt = ContentCipher.buildEncryptionInfo(contentCipher, client);

            // Add the content cipher data to the header for future decryption
            request.addHeader("x-amz-meta-x-amz-iv", contentCipher.getIv());
            request.addHeader("x-amz-meta-x-amz-key", contentCipher.getEncryptedKey());
            request.addHeader("x-amz-meta-x-amz-matdesc", encryptionStmt);
        }

        // Add headers for signature generation
        request.addHeader("x-amz-content-sha256", base16Hash);
        request.addHeader("x-amz-date", timeStrings[0]);
        request.addHeader("Date", timeStrings[1]);

        // Sign the request
        String fullSignature = CloudStorageHelper.buildSigV4Authorization(
            "PUT", s3HttpHeader, s3CannonicalPath.toString(), s3Region, s3secretKey, s3accessKey,
            s3securityToken, base16Hash, timeStrings, iv, encryptionKey, encryptionStmt);
        request.setAuthorization(fullSignature);

        // Set compression on the request
        request.setAccept("gzip, deflate");
        CloudStorageHelper.addSignedHeaderExclusions(request);

        // Execute request
        ChunkDownloadTask chunk = new ChunkDownloadTask(request, true);
        chunk.setPayload(bytesToUpload);
        HttpExecutor executor = new HttpExecutor();
        try
        {
            String serverResponse = null;

            try
            {
                serverResponse = executor.send(chunk, "PUT");
            }
            catch(Exception e)
            {
                // The response body is parsed for an S3 error code and message, keeping the
                // original exception.
                throw CloudStorageHelper.wrapS3Error(executor.getResponseText(), e);
            }

            return serverResponse;
        }
        finally
        {
            chunk.close();
        }
    }

    /**
     * Uploads a stream to S3.
     * @param client The HTTP client loaded with uplink connection details.
     * @param data The stream to be uploaded.
     * @param logger The session logger used to capture logging details.
     * @return The server response after uploading to S3.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static String uploadStreamToS3(String fullResourcePath, HttpClient2 client, InputStream data, SessionLogger logger,
        String contentHash, String encryptKey, String encryptIv, RequestListener events) throws Exception
    {
        // Accumulate required values for signature generation
        String s3Region = client.getProperty("_s3region");
        String s3Bucket = client.getProperty("_s3bucket");
        String basePath = client.getProperty("_s3resourcepath");
        String s3accessKey = client.getProperty("_s3accesskey");
        String s3secretKey = client.getProperty("_s3secretkey");
        String s3securityToken = client.getProperty("_s3securitytoken");
        String masterKey = client.getProperty("_querytagemasterkey");

        // Prepare request URL
        String s3Domain = client.getProperty("S3Domain");
        boolean virtualHosting = StringUtils.toBoolean(client.getProperty("UseVirtualHosting"), false);
        String s3HttpHeader = CloudStorageHelper.buildS3Host(virtualHosting, s3Bucket, s3Region, s3Domain);
        StringBuilder url = new StringBuilder();
        StringBuilder s3CannonicalPath = new StringBuilder();
        s3CannonicalPath.append(basePath).append(CloudStorageHelper.encodeObjectPath(fullResourcePath, false));
        url.append("https://").append(s3HttpHeader).append("/").append(s3CannonicalPath.toString());

        // Prep the bytes to be sent to S3
        ContentCipher contentCipher = null;
        InputStream bytesToUpload = data;
        String encryptionStmt = null;
        String iv = null;
        String encryptionKey = null;
        if(StringUtils.isNullOrEmpty(masterKey) == false)
        {
            // With a key and IV supplied, the cipher is rebuilt from that material instead of new
            // material.
            if(StringUtils.isNullOrEmpty(encryptKey) == false && StringUtils.isNullOrEmpty(encryptIv) == false)
            {
                contentCipher = new ContentCipher(masterKey, encryptKey, encryptIv, false);
            }
            else
            {
                int masterKeyLength = StringUtils.decodeBytes(masterKey).length * 8;
                if(masterKeyLength > 0 && masterKeyLength <= 256)
                {
                    contentCipher = new ContentCipher(masterKey);
                }
            }
        }

        // Calculate SHA256 of payload for signature header unless it was supplied
        String base16Hash = contentHash;
        // With a supplied hash the stream is sent unchanged and is never encrypted here. It must
        // already hold exactly the bytes that hash covers, including when cipher headers are sent.
        // Only without a hash is the stream read fully into memory, encrypted if a cipher exists,
        // and hashed.
        if(StringUtils.isNullOrEmpty(contentHash))
        {
            byte[] buffer = null;
            if(contentCipher != null)
            {
                buffer = contentCipher.encryptStream(data);
            }
            else
            {
                buffer = StringUtils.readAllBytes(data);
            }

            base16Hash = StringUtils.toLowerCase(StringUtils.toHex(ConfigReader.digest("sha256", buffer), false));
            // The original stream has been consumed, so the upload switches to the buffered bytes.
            bytesToUpload = new ByteArrayInputStream(buffer);
            data.close();
        }

        // Add the date to the headers string list
        String[] timeStrings = CloudStorageHelper.currentTimestamps();

        // Build and execute request
        HttpClient request = new HttpClient(client, logger);
        request.setUrl(url.toString());
        request.addHeader("x-amz-s3-version", "2009-02-01");

        // Add session token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
            request.addHeader("x-amz-security-token", s3securityToken);

        // Add encryption details to the request payload for future decryption
        if(contentCipher != null)
        {
            // Add the content cipher data to the header for future decryption
            iv = contentCipher.getIv();
            encryptionKey = contentCipher.getEncryptedKey();
            encryptionStmt = ContentCipher.buildEncryptionInfo(contentCipher, client);

            request.addHeader("x-amz-meta-x-amz-iv", contentCipher.getIv());
            request.addHeader("x-amz-meta-x-amz-key", contentCipher.getEncryptedKey());
            request.addHeader("x-amz-meta-x-amz-matdesc", encryptionStmt);
        }

        // Add headers for signature generation
        request.addHeader("x-amz-content-sha256", base16Hash);
        request.addHeader("x-amz-date", timeStrings[0]);
        request.addHeader("Date", timeStrings[1]);

        // Sign the request
        String fullSignature = CloudStorageHelper.buildSigV4Authorization(
            "PUT", s3HttpHeader, s3CannonicalPath.toString(), s3Region, s3secretKey, s3accessKey,
            s3securityToken, base16Hash, timeStrings, iv, encryptionKey, encryptionStmt);
        request.setAuthorization(fullSignature);

        // Set compression on the request
        request.setAccept("gzip, deflate");
        request.setRequestStream(bytesToUpload);
        request.setChunked(false);

        CloudStorageHelper.addSignedHeaderExclusions(request);

        // Execute request
        ChunkDownloadTask chunk = new ChunkDownloadTask(request, true);
        HttpExecutor executor = new HttpExecutor();
        if(events != null)
            events.attach(chunk);

        try
        {
            String serverResponse = null;

            try
            {
                serverResponse = executor.send(chunk, "PUT");
            }
            catch(Exception e)
            {
                throw CloudStorageHelper.wrapS3Error(executor.getResponseText(), e);
            }

            return serverResponse;
        }
        finally
        {
            if(events != null)
                events.detach();

            // This closes whichever stream was sent: the buffered copy, or the caller's stream
            // when a hash was supplied.
            bytesToUpload.close();
            chunk.close();
        }
    }

    /**
     * Determines if an object exist in a s3 bucket.
     * @param request The connection properties to use.
     * @param objectName The name of the item to look for in the bucket.
     * @param logger The session logger used to capture logging details.
     * @return TRUE if a specified object already exist in an S3 bucket.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static boolean objectExistsInS3(HttpClient2 request, String objectName, SessionLogger logger) throws Exception
    {
        // Retrieve session details
        String s3Region = request.getProperty("_s3region");
        String s3Bucket = request.getProperty("_s3bucket");
        String basePath = request.getProperty("_s3resourcepath");
        String s3accessKey = request.getProperty("_s3accesskey");
        String s3secretKey = request.getProperty("_s3secretkey");
        String s3securityToken = request.getProperty("_s3securitytoken");

        // Prepare request URL
        String s3Domain = request.getProperty("S3Domain");
        boolean virtualHosting = StringUtils.toBoolean(request.getProperty("UseVirtualHosting"), false);
        String s3HttpHeader = CloudStorageHelper.buildS3Host(virtualHosting, s3Bucket, s3Region, s3Domain);
        StringBuilder url = new StringBuilder();

        // Construct the request path for the signature
        StringBuilder s3CannonicalPath = new StringBuilder();
        // Objects are listed by prefix. The whole name is encoded as one query value, so its
        // slashes are encoded too. The path part is empty, so the signed URI is "/" ("/bkt/" in
        // path-style).
        s3CannonicalPath.append("?encoding-type=url&prefix=").append(encodeObjectPath(basePath + objectName, true));
        url.append("https://").append(s3HttpHeader).append("/").append(s3CannonicalPath.toString());
        HttpClient httpRequest = new HttpClient(request, logger);
        httpRequest.setUrl(url.toString());

        // Prep the headers to list matching objects
        httpRequest.addHeader("x-amz-s3-version", "2009-02-01");

        // Add session token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
            httpRequest.addHeader("x-amz-security-token", s3securityToken);

        // The payload is not hashed for this request
        String base16Hash = "UNSIGNED-PAYLOAD";

        // Add the date to the headers string list
        String[] timeStrings = CloudStorageHelper.currentTimestamps();
        httpRequest.addHeader("x-amz-content-sha256", base16Hash);
        httpRequest.addHeader("x-amz-date", timeStrings[0]);
        httpRequest.addHeader("Date", timeStrings[1]);

        // Sign the request
        String fullSignature = CloudStorageHelper.buildSigV4Authorization(
            "GET", s3HttpHeader, s3CannonicalPath.toString(), s3Region, s3secretKey, s3accessKey,
            s3securityToken, base16Hash, timeStrings, null, null, null);
        httpRequest.setAuthorization(fullSignature);

        // Set compression on the request
        httpRequest.setAccept("gzip, deflate");
        CloudStorageHelper.addSignedHeaderExclusions(httpRequest);

        // Execute it.
        ChunkDownloadTask chunk = new ChunkDownloadTask(httpRequest, true);
        try
        {
            HttpExecutor executor = new HttpExecutor();
            String response = executor.readString(chunk);
            XmlReader xmlReader = new XmlReader();

            xmlReader.setLenient(true);
            xmlReader.loadText(response);
            String xpath = "/ListBucketResult/Contents";
            // No Contents element means nothing matched the prefix.
            if(xmlReader.exists(xpath) == false)
                return false;

            xmlReader.select(xpath);
            int total = xmlReader.count();
            for(int kk=0;kk<total;kk++)
            {
                // XPath positions are 1-based, hence kk + 1.
                xpath = "/ListBucketResult/Contents[" + (kk + 1) + "]/Key";
                if(xmlReader.exists(xpath) == true)
                {
                    xmlReader.select(xpath);
                    String keyName = xmlReader.getText();
                    // A prefix listing also returns longer names (prefix "a" matches "ab"), so
                    // only an exact name counts. Keys are decoded first because encoding-type=url
                    // returns them encoded.
                    if(StringUtils.isEqual(StringUtils.urlDecode(keyName), basePath + objectName, false) == true)
                        return true;
                }
            }

            return false;
        }
        finally
        {
            chunk.close();
        }
    }

    /**
     * Fetches an S3 file's header metadata retrieving the encryption details associated with the object.
     * @param request The connection properties to use.
     * @param isFileSubSection True if the downloaded file was parition from the original file, otherwise FALSE.
     * @param logger The session logger used to capture logging details.
     * @return The cipher built from the object's encryption metadata, or null if the object carries none.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static ContentCipher fetchS3EncryptionInfo(HttpClient2 request, boolean isFileSubSection, SessionLogger logger) throws Exception
    {
        // Retrieve session details
        String s3Region = request.getProperty("_s3region");
        String s3Bucket = request.getProperty("_s3bucket");
        String basePath = request.getProperty("_s3resourcepath");
        String s3accessKey = request.getProperty("_s3accesskey");
        String s3secretKey = request.getProperty("_s3secretkey");
        String s3securityToken = request.getProperty("_s3securitytoken");

        // Prepare request URL
        String s3Domain = request.getProperty("S3Domain");
        boolean virtualHosting = StringUtils.toBoolean(request.getProperty("UseVirtualHosting"), false);
        String s3HttpHeader = CloudStorageHelper.buildS3Host(virtualHosting, s3Bucket, s3Region, s3Domain);
        String fullResourcePath = request.getProperty("_uploadobjectidentifier");
        StringBuilder url = new StringBuilder();
        StringBuilder s3CannonicalPath = new StringBuilder();
        s3CannonicalPath.append(basePath).append(CloudStorageHelper.encodeObjectPath(fullResourcePath, false));
        url.append("https://").append(s3HttpHeader).append("/").append(s3CannonicalPath.toString());
        // The part number is added after the URL was built, and to both the URL and the signed
        // path. Adding it to only one makes the signature fail.
        if(isFileSubSection == true)
            { s3CannonicalPath.append("?partNumber=1"); url.append("?partNumber=1"); }

        HttpClient httpRequest = new HttpClient(request, logger);
        httpRequest.setUrl(url.toString());

        // Prep the headers to fetch object metadata
        httpRequest.addHeader("x-amz-s3-version", "2009-02-01");

        // Add session token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
            httpRequest.addHeader("x-amz-security-token", s3securityToken);

        // The payload is not hashed for this request
        String base16Hash = "UNSIGNED-PAYLOAD";

        // Add the date to the headers string list
        String[] timeStrings = CloudStorageHelper.currentTimestamps();
        httpRequest.addHeader("x-amz-content-sha256", base16Hash);
        httpRequest.addHeader("x-amz-date", timeStrings[0]);
        httpRequest.addHeader("Date", timeStrings[1]);

        // Sign the request
        String fullSignature = CloudStorageHelper.buildSigV4Authorization(
            "HEAD", s3HttpHeader, s3CannonicalPath.toString(), s3Region, s3secretKey, s3accessKey,
            s3securityToken, base16Hash, timeStrings, null, null, null);
        httpRequest.setAuthorization(fullSignature);

        // Set compression on the request
        httpRequest.setAccept("gzip, deflate");
        CloudStorageHelper.addSignedHeaderExclusions(httpRequest);

        String encryptionKey = null;
        String iv = null;

        // Execute it.
        ChunkDownloadTask chunk = new ChunkDownloadTask(httpRequest, true);
        try
        {
            // HEAD returns headers only; the key, IV and part range are all read from them.
            chunk.executeHead();
            Hashtable replyHeaders = chunk.getResponseHeaders();
            Enumeration<String> keys = replyHeaders.keys();
            while(keys.hasMoreElements())
            {
                String key = keys.nextElement();

                // Header names are matched case-insensitively, as HTTP allows any case.
                if(StringUtils.equalsIgnoreCase(key, "x-amz-meta-x-amz-key"))
                    encryptionKey = (String) replyHeaders.get(key);
                else if(StringUtils.equalsIgnoreCase(key, "x-amz-meta-x-amz-iv"))
                    iv = (String) replyHeaders.get(key);

                else if(StringUtils.equalsIgnoreCase(key, "Content-Range"))
                {
                    String contentRange = (String) replyHeaders.get(key);
                    // This turns "bytes 0-1023/4096" into "bytes=0-1023": the total after "/" is
                    // dropped, then the unit is split from the range on the space. A value that
                    // does not give exactly two parts stores nothing.
                    String[] elements = StringUtils.split(contentRange.split("/")[0], true, " ");
                    // The range is stored on the shared client so that downloadFromS3 sends it
                    // back as its Range header.
                    if(elements.length == 2)
                        request.setProperty("S3_Content_Range", MessageFormatter.format("{0}={1}", new String[] { elements[0], elements[1]}));
                }
            }
        }
        finally
        {
            chunk.close();
        }

        ContentCipher contentCipher = null;
        String masterKey = request.getProperty("_querytagemasterkey");
        // A cipher is built only when both metadata headers came back. Otherwise the null return
        // means the object carries no encryption data.
        if(StringUtils.isNullOrEmpty(iv) == false && StringUtils.isNullOrEmpty(encryptionKey) == false)
        {
           contentCipher = new ContentCipher(masterKey, encryptionKey, iv);
        }

        return contentCipher;
    }

    /**
     * Downloads an S3 file from a bucket and returns it content as a binary output stream.
     * @param request The connection properties to use.
     * @param logger The session logger used to capture logging details.
     * @return A ByteBuffer2 object containing the contents of the S3 object.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static ByteBuffer2 downloadFromS3(HttpClient2 request, SessionLogger logger, RequestListener events) throws Exception
    {
        // Retrieve session details
        String s3Region = request.getProperty("_s3region");
        String s3Bucket = request.getProperty("_s3bucket");
        String basePath = request.getProperty("_s3resourcepath");
        String s3accessKey = request.getProperty("_s3accesskey");
        String s3secretKey = request.getProperty("_s3secretkey");
        String s3securityToken = request.getProperty("_s3securitytoken");

        // Prepare request URL
        String s3Domain = request.getProperty("S3Domain");
        boolean virtualHosting = StringUtils.toBoolean(request.getProperty("UseVirtualHosting"), false);
        String s3HttpHeader = CloudStorageHelper.buildS3Host(virtualHosting, s3Bucket, s3Region, s3Domain);
        String fullResourcePath = request.getProperty("_uploadobjectidentifier");
        StringBuilder url = new StringBuilder();
        StringBuilder s3CannonicalPath = new StringBuilder();
        s3CannonicalPath.append(basePath).append(CloudStorageHelper.encodeObjectPath(fullResourcePath, false));
        url.append("https://").append(s3HttpHeader).append("/").append(s3CannonicalPath.toString());
        HttpClient httpRequest = new HttpClient(request, logger);
        httpRequest.setUrl(url.toString());

        // Prep the headers to fetch the object
        httpRequest.addHeader("x-amz-s3-version", "2009-02-01");

        // Add session token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
            httpRequest.addHeader("x-amz-security-token", s3securityToken);

        // The payload is not hashed for this request
        String base16Hash = "UNSIGNED-PAYLOAD";

        // Add the date to the headers string list
        String[] timeStrings = CloudStorageHelper.currentTimestamps();
        httpRequest.addHeader("x-amz-content-sha256", base16Hash);
        httpRequest.addHeader("x-amz-date", timeStrings[0]);
        httpRequest.addHeader("Date", timeStrings[1]);

        // Sign the request
        String fullSignature = CloudStorageHelper.buildSigV4Authorization(
            "GET", s3HttpHeader, s3CannonicalPath.toString(), s3Region, s3secretKey, s3accessKey,
            s3securityToken, base16Hash, timeStrings, null, null, null);
        httpRequest.setAuthorization(fullSignature);

        // Request raw bytes with compression disabled
        httpRequest.setAccept("application/octet-stream");
        // Compression is off, so the bytes read are exactly the stored bytes.
        httpRequest.setConfig("AllowHTTPCompression=False");

        // Request only the byte range recorded by the metadata fetch, if any.
        String contentRange = request.getProperty("S3_Content_Range");
        // This value is set by fetchS3EncryptionInfo from a part's Content-Range and limits the
        // download to that part. Range is not among the signed headers, so adding it leaves the
        // signature unchanged.
        if(StringUtils.isNullOrEmpty(contentRange) == false)
            httpRequest.addHeader("Range", contentRange);

        //Add the x-amz-meta-x-amz-key, x-amz-meta-x-amz-iv to the exclusions list.
        CloudStorageHelper.addSignedHeaderExclusions(httpRequest);

        // Execute it.
        HttpExecutor executor = new HttpExecutor();
        ChunkDownloadTask chunk = new ChunkDownloadTask(httpRequest, true);
        if(events != null)
            events.attach(chunk);

        try
        {
            byte[] filePayload = executor.readBytes(chunk, "GET");
            return new ByteBuffer2(filePayload);
        }
        finally
        {
            if(events != null)
                events.detach();

            chunk.close();
        }
    }

    /**
     * Downloads an Google Cloud Storage file from a bucket and returns it content as a binary output stream.
     * @param request The connection properties to use.
     * @param logger The session logger used to capture logging details.
     * @return A ByteBuffer2 object containing the contents of the Google Cloud object.
     * @throws Exception Thrown if anything goes wrong containing details about the problem.
     */
    public static ByteBuffer2 downloadFromGcs(HttpClient2 request, SessionLogger logger, RequestListener events) throws Exception
    {
        // Accumulate required values for the request
        String gcpResourcePath = request.getProperty("_gcpresourcepath");
        String accessToken = request.getProperty("_gcpaccesstoken");
        String objectIdentifier = request.getProperty("_uploadobjectidentifier");

        // Split the resource path into the bucket and a base path; the base path becomes a prefix of the object name.
        String[] httpHostnPath = CloudStorageHelper.splitBucketPath(gcpResourcePath);
        String bucketName = httpHostnPath[0];
        String basePath = httpHostnPath[1];

        // Build the object path for constructing the URL
        StringBuilder fullPath = new StringBuilder();
        if(StringUtils.isNullOrEmpty(basePath) == false)
            fullPath.append(basePath);

        // This is the same join as the uploads: a slash is added only after a non-empty base path
        // that lacks one.
        if(fullPath.length() > 0 && fullPath.charAt(fullPath.length() - 1) != '/')
            fullPath.append("/");

        fullPath.append(objectIdentifier);

        // Build a URL and fetch the file
        String requestUrl = MessageFormatter.format(CloudStorageHelper.GCS_DOWNLOAD_URL, new String[] {bucketName, StringUtils.urlEncode(fullPath.toString())});
        HttpClient httpRequest = new HttpClient(request, logger);
        httpRequest.setUrl(requestUrl);
        httpRequest.setAuthorization("Bearer " + accessToken);

        // Execute it
        HttpExecutor executor = new HttpExecutor();
        ChunkDownloadTask chunk = new ChunkDownloadTask(httpRequest, true);
        if(events != null)
            events.attach(chunk);

        ByteBuffer2 resultBuffer;
        try
        {
            resultBuffer = new ByteBuffer2(executor.readBytes(chunk, "GET"));
        }
        finally
        {
            if(events != null)
                events.detach();

            chunk.close();
        }

        // Check for an encrypt header
        Hashtable replyHeaders = chunk.getResponseHeaders();
        Enumeration<String> keys = replyHeaders.keys();
        String encryptionData = null;

        while(keys.hasMoreElements())
        {
            String key = keys.nextElement();
            // Only the first matching header is used.
            if(StringUtils.equalsIgnoreCase(key, "x-goog-meta-encryptiondata"))
            {
               encryptionData = (String) replyHeaders.get(key);
               break;
            }
        }

        // Check if the file needs to decrypted
        ContentCipher contentCipher = null;
        if(StringUtils.isNullOrEmpty(encryptionData) == false)
        {
            JsonPathReader jsonReader = new JsonPathReader();
            jsonReader.setText(encryptionData);
            jsonReader.setConfig("StringProcessingOptions=3");
            jsonReader.setLenient(true);
            jsonReader.parse();

            String masterKey = request.getProperty("_querytagemasterkey");
            contentCipher = new ContentCipher(masterKey, jsonReader);
        }

        // Decrypt the payload using the encryption metadata
        if(contentCipher != null)
        {
            resultBuffer = contentCipher.decryptBuffer(resultBuffer);
            // This property lets callers tell that the returned bytes were decrypted.
            request.setProperty("Encryption", "true");
        }

        return resultBuffer;
    }

    // --------------------------------------------------------------------------
    // Signature V4 Generation Methods
    // --------------------------------------------------------------------------

    /**
     * Generates a Signature V4 Authorization header value for an S3 request.
     * @param method The HTTP method that will be used for the URL (GET, PUT, HEAD).
     * @param s3HttpHeader The HTTP host header that will be used for the connection.
     * @param s3CannonicalPath The reqeust path excluding the HTTP + host portion of the URL.
     * @param s3Region The AWS region of the S3 bucket.
     * @param s3secretKey The AWS secret key associated to the file upload
     * @param s3accessKey The AWS access key used in the credential scope.
     * @param s3securityToken The AWS security token associated to the file upload
     * @param base16Hash The sha256 hash of the URL contents.
     * @param timeStrings Array containing the date values in two forms [date, utc].
     * @param iv The encryption IV value sent as a metadata header.
     * @param encryptionKey The encryption key sent as a metadata header.
     * @param encryptionStmt The encryption material description sent as a metadata header.
     */
    public static String buildSigV4Authorization(String method, String s3HttpHeader, String s3CannonicalPath, String s3Region,
        String s3secretKey, String s3accessKey, String s3securityToken, String base16Hash, String[] timeStrings,
        String iv, String encryptionKey, String encryptionStmt) throws Exception
    {
        // Path style ("domain/bucket"): the host is the domain, the bucket starts the path
        if(s3HttpHeader.indexOf('/') > 0)
        {
            s3CannonicalPath = s3HttpHeader.substring(s3HttpHeader.indexOf('/') + 1) + "/" + s3CannonicalPath;
            s3HttpHeader = s3HttpHeader.substring(0, s3HttpHeader.indexOf('/'));
        }

        // Determine the required request headers for this signature
        ArrayList headerKeys = new ArrayList();
        ArrayList headerValues = new ArrayList();

        // Build the header to be signed;
        headerKeys.add("date");
        headerKeys.add("host");
        headerKeys.add("x-amz-content-sha256");
        headerKeys.add("x-amz-date");

        // Add the headers to the key map
        if(StringUtils.isNullOrEmpty(iv) == false)
            headerKeys.add("x-amz-meta-x-amz-iv");

        if(StringUtils.isNullOrEmpty(encryptionKey) == false)
            headerKeys.add("x-amz-meta-x-amz-key");

        if(StringUtils.isNullOrEmpty(encryptionStmt) == false)
            headerKeys.add("x-amz-meta-x-amz-matdesc");

        headerKeys.add("x-amz-s3-version");

        // Include the header values to the values list in the same order
        headerValues.add(timeStrings[1]);
        headerValues.add(s3HttpHeader);
        headerValues.add(base16Hash);
        headerValues.add(timeStrings[0]);

        // Add the headers to the key map
        if(StringUtils.isNullOrEmpty(iv) == false)
            headerValues.add(iv);

        if(StringUtils.isNullOrEmpty(encryptionKey) == false)
            headerValues.add(encryptionKey);

        if(StringUtils.isNullOrEmpty(encryptionStmt) == false)
            headerValues.add(encryptionStmt);

        // This is the same literal the callers send as x-amz-s3-version, so the two must change
        // together.
        headerValues.add("2009-02-01");

        // Include the security token if its available
        if(StringUtils.isNullOrEmpty(s3securityToken) == false)
        {
            headerKeys.add("x-amz-security-token");
            headerValues.add(s3securityToken);
        }

        // Construct the signature path
        StringBuilder s3SignedHeaders = new StringBuilder();
        for(int kk=0;kk<headerKeys.size();kk++)
        {
            String key = (String) headerKeys.get(kk);
            s3SignedHeaders.append(key);
            if((kk+1) < headerKeys.size())
                s3SignedHeaders.append(";");
        }

        // Construct the request to be signed
        StringBuilder s3Contents = new StringBuilder();
        // The canonical URI is "/" plus the path without its query. This matches the "/" the
        // callers put between host and path, so callers pass the path without a leading slash.
        s3Contents.append(method).append("\n/");

        // Only the part before '?' belongs to the URI; the query is canonicalized on its own line.
        if(s3CannonicalPath.indexOf('?') >= 0)
            s3Contents.append(s3CannonicalPath.substring(0, s3CannonicalPath.indexOf('?')));
        else
            s3Contents.append(s3CannonicalPath);

        s3Contents.append("\n");

        // Determine if there is a query statement in the path
        String queryString = CloudStorageHelper.canonicalQueryString(s3CannonicalPath);
        if(StringUtils.isNullOrEmpty(queryString) == false)
            s3Contents.append(queryString);

        s3Contents.append("\n");

        // Add the header entries to the token
        for(int kk=0;kk<headerKeys.size();kk++)
        {
            String key = (String) headerKeys.get(kk);
            s3Contents.append(key);
            s3Contents.append(":");
            s3Contents.append((String) headerValues.get(kk));
            s3Contents.append("\n");
        }

        // The header block ends with its own newline and then an empty line before the signed
        // header list. Dropping either changes the hash.
        s3Contents.append("\n");
        s3Contents.append(s3SignedHeaders.toString());
        s3Contents.append("\n");
        // This must be the same string sent as x-amz-content-sha256: the hex SHA-256 of the body,
        // or the literal UNSIGNED-PAYLOAD for the GET and HEAD calls.
        s3Contents.append(base16Hash);

        // Build the remaining elements of the string to sign
        StringBuilder stringToSign = new StringBuilder();
        stringToSign.append("AWS4-HMAC-SHA256\n");
        stringToSign.append(timeStrings[0]).append("\n");

        // Date stamp and credential scope
        StringBuilder dateAndScope = new StringBuilder();
        // These are the first 8 characters of x-amz-date ("yyyyMMdd"), so the credential scope
        // always names the same UTC day as the signed timestamp.
        dateAndScope.append(timeStrings[0].substring(0, 8)).append("/");
        dateAndScope.append(s3Region).append("/").append("s3/aws4_request");

        stringToSign.append(dateAndScope.toString()).append("\n");

        // Sha256 hash the canonical request
        stringToSign.append(CloudStorageHelper.sha256Hex(s3Contents.toString()));

        // Derive the signing key from the secret, date, region and service, then sign the string
        StringBuilder fullKey = new StringBuilder();
        fullKey.append("AWS4").append(s3secretKey);

        // Read from the innermost call out: HMAC("AWS4"+secret, date stamp), then region, then
        // "s3", then "aws4_request", then the string to sign. The order must match the credential
        // scope built above.
        byte[] signature = MacUtil.hmac
                (
                    MacUtil.hmac(
                        MacUtil.hmac(
                            MacUtil.hmac(
                                MacUtil.hmac(StringUtils.toBytes(fullKey.toString()), StringUtils.toBytes(timeStrings[0].substring(0, 8)), "SHA256"
                            ), StringUtils.toBytes(s3Region), "SHA256"
                        ), StringUtils.toBytes("s3"), "SHA256"
                    ), StringUtils.toBytes("aws4_request"), "SHA256"
                ), StringUtils.toBytes(stringToSign.toString()), "SHA256"
            );

        // Output the Base16 form of the signature
        String base16EncodedHash = StringUtils.toLowerCase(StringUtils.toHex(signature, false));

        // Assemble the authorization header
        StringBuilder fullSignature = new StringBuilder();
        // The credential is the access key followed by exactly the scope that went into the string
        // to sign.
        fullSignature.append("AWS4-HMAC-SHA256 ").append("Credential=").append(s3accessKey).append("/");
        fullSignature.append(dateAndScope.toString()).append(",SignedHeaders=").append(s3SignedHeaders.toString());
        fullSignature.append(",Signature=").append(base16EncodedHash);

        return fullSignature.toString();
    }

    /**
     * Builds the host portion of the S3 URL.
     */
    public static String buildS3Host(boolean virtualHosting, String s3Bucket, String s3Region, String s3Domain) throws FunctionException
    {
        // Without an explicit domain, derive it from the region.
        if(StringUtils.isNullOrEmpty(s3Domain) == true)
            s3Domain = "s3." + JsonPathReader.toRegionDomain(s3Region);

        StringBuilder s3HttpHeader = new StringBuilder();

        // Virtual hosting gives "bkt.<domain>". Otherwise the result is "<domain>/bkt", a host
        // plus path that the callers put straight into the URL and buildSigV4Authorization splits
        // apart again.
        if(virtualHosting == true)
        {
            //[Virtual Hosting]:Bucket.Domain
            s3HttpHeader.append(s3Bucket).append(".").append(s3Domain);
        }
        else
        {
            //[Non-Virtual Hosting]:Domain/Bucket
            s3HttpHeader.append(s3Domain).append("/").append(s3Bucket);
        }

        return s3HttpHeader.toString();
    }

    /**
     * Appends the S3 headers to the request's header exclusion list.
     * @param request The HTTP client that will be used for the connection.
     */
    private static void addSignedHeaderExclusions(HttpClient request)
    {
        String S3_SIGNATURE_HEADER_EXCLUSION = "x-amz-security-token,x-ms-meta-encryptiondata";
        // The new entries are appended to the existing list rather than replacing it, so
        // exclusions set earlier are kept.
        String existingHeaders = StringUtils.join(",", request.getHeaderExclusions());
        StringBuilder appendedExclusions = new StringBuilder();
        appendedExclusions.append(existingHeaders).append(",").append(S3_SIGNATURE_HEADER_EXCLUSION);

        request.setHeaderExclusions(appendedExclusions.toString());
        request.setExcludeHeaders(true);

        // Metadata headers carrying encryption material
        request.setEncryptedHeaders("x-amz-meta-x-amz-key,x-amz-meta-x-amz-iv");
    }

    /**
     * Returns the current time in two forms: [yyyyMMdd'T'HHmmss'Z' in UTC, RFC 1123 style in GMT].
     */
    private static String[] currentTimestamps()
    {
        // Create a string array to return both time solutions at once
        String[] timeStrings = new String[2];

        // Generate the current date/time
        Date now = new Date();

        // Build the date values to be used
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // Both strings come from the same instant, so x-amz-date and Date agree. [0] feeds
        // x-amz-date and the credential scope; [1] feeds Date.
        simpleDate.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        timeStrings[0] = simpleDate.format(now);
        // Locale.US keeps day and month names in English whatever the default locale. "GMT" is
        // appended as literal text.
        simpleDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        timeStrings[1] = simpleDate.format(now) + "GMT";

        return timeStrings;
    }

    /**
     * Checks the request string for a query statement.  If found, returns the query parameters in name=value form.
     * @param fullRequestPath The value of the URI.
     * @return The query portion of the URI excluding the "?" character, or null if there is none.
     */
    private static String canonicalQueryString(String fullRequestPath)
    {
        // Parameters are emitted in the order given, neither sorted nor re-encoded. Callers must
        // therefore write them already encoded and in name order, as "encoding-type" before
        // "prefix".
        int qIndex = fullRequestPath.indexOf('?');
        if(qIndex >= 0)
        {
            StringBuilder canonicalQuery = new StringBuilder();
            String[] queryPairs = StringUtils.split(fullRequestPath.substring(qIndex + 1), true, "&");
            for(int kk=0;kk<queryPairs.length;kk++)
            {
                if(kk > 0)
                    canonicalQuery.append('&');

                // A pair without '=' still yields "name=". For example "acl" becomes "acl=", the
                // form Signature V4 uses for an empty value.
                String[] queryElements = StringUtils.split(queryPairs[kk], true, "=");

                // Append the Parameter name
                canonicalQuery.append(queryElements[0]).append("=");

                // Does the key have a value (example: "?acl=")
                if(queryElements.length == 2) { if(StringUtils.isNullOrEmpty(queryElements[1]) == false)
                    canonicalQuery.append(queryElements[1]); }
            }

            return canonicalQuery.toString();
        }

        // Null means there is no query, and the signer then leaves the query line empty.
        return null;
    }

    /**
     * Generates a base 16 encoded SHA-256 digest of the source string.
     * @param source The String item to generate the checksum.
     */
    private static String sha256Hex(String source) throws Exception
    {
        byte[] data = StringUtils.toBytes(source);
        byte[] digest = ConfigReader.digest("sha256", data);
        String base16Hash = StringUtils.toHex(digest, false);

        return StringUtils.encodeAs(base16Hash, "US-ASCII");
    }

    /**
     * Parses error values from an S3 response.
     * @param s3ResponseText The text message returned from the S3 service.
     */
    private static Exception wrapS3Error(String s3ResponseText, Exception originalException)
    {
        // An empty body has nothing to parse, so the original exception is returned unchanged.
        if(s3ResponseText.length() == 0)
            return originalException;

        try
        {
            String code = null;
            String message = null;
            XmlReader xmlReader = new XmlReader();
            xmlReader.setLenient(true);
            xmlReader.loadText(s3ResponseText);

            String xpath = "/Error/Code";
            // Without an Error/Code element the body is not treated as an S3 error document.
            if(xmlReader.exists(xpath) == false)
                return originalException;

            xmlReader.select(xpath);
            code = xmlReader.getText();
            xpath = "/Error/Message";
            xmlReader.select(xpath);
            message = xmlReader.getText();
            return ErrorFactory.wrap(originalException,
                    new MessageBuilder.SqlErrorInfoBuilder().text(message).property("exception.code", code).build());
        }
        catch(Exception e)
        {
            // A parsing failure never replaces the request failure; the original exception is
            // returned.
            return originalException;
        }
    }

    /**
     * URL encodes the object path for inclusion in the HTTP request.  Unless
     * the path is encoded as a whole, it is split into elements on a slash (/),
     * each element is encoded and the pieces are reassembled, so that the
     * slashes separating folder levels are not encoded as "%2F".
     * NOTE:  Plus (+) sign is changed to %20 after encoding.
     * @param path Contains the path to be encoded.
     * @param fullPath TRUE to encode the path as a single value, FALSE to
     * encode each slash separated element.
     * @return A URL encoded object identifier.
     * @throws Exception Thrown if anything goes wrong containing details about
     * the problem.
     */
    private static String encodeObjectPath(String path, boolean fullPath) throws Exception
    {
        StringBuilder encodedPath = new StringBuilder();

        // fullPath true suits a query value, where the whole string is one value; false suits an
        // object path.
        if(fullPath == false)
        {
            // Encoding each element and rejoining keeps folder slashes literal, so "dir/a b"
            // becomes "dir/a%20b".
            String[] elements = StringUtils.split(path, true, "/");
            for(int kk=0;kk<elements.length;kk++)
            {
                // Encode each path element then recombine them.
                String currentElement = StringUtils.urlEncode(elements[kk]);
                encodedPath.append(currentElement);

                // Add a slash except after the last element.
                if((kk+1) < elements.length)
                    encodedPath.append("/");
            }
        }
        else
            encodedPath.append(StringUtils.urlEncode(path));

        // Replace the plus sign char with the encoded value for a white space.
        return StringUtils.replace(encodedPath.toString(), "+", "%20");
    }

    /**
     * Splits a Google Cloud Storage uri path into the bucket name and the remained of the base path.
     * @param gcpResourcePath The GCP resource uri to be split.
     * @return An array holding the bucket name and the base path.
     */
    private static String[] splitBucketPath(String gcpResourcePath)
    {
        // The path splits at the first slash only: "bkt/a/b" gives ["bkt", "a/b"] and "bkt" gives
        // ["bkt", ""]. A null path throws.
        int elementIndex = gcpResourcePath.indexOf("/");
        if(elementIndex < 0)
        {
            // If there is no path element, 2nd array element will be empty
            return new String[] { gcpResourcePath, "" };
        }
        else
        {
            // Otherwise, split the path elements and return them
            return new String[] { gcpResourcePath.substring(0, elementIndex), gcpResourcePath.substring(elementIndex + 1) };
        }
    }
}
