package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Uploads files to Azure blob storage containers.
 */
public class AzureBlobStorageUploader
{
    private HttpClient2 config;
    private String baseUrl;

    // Shared access signature query string, without the leading '?'.
    private String sasToken;
    /**
     * Hex SHA-256 of the bytes actually sent, or the caller's digest. Both the commit and the
     * metadata request send it as sfcdigest, so it must be set before them.
     */
    private String contentDigest;
    /**
     * Set once per instance in initialize. The same id is used for the staged block and the commit
     * list.
     */
    private String blockIdBase;
    /**
     * Key size in bits; 0 means no encryption. Content is encrypted only when this is in 1..256
     * and a cipher exists. It is also reported in the material description.
     */
    private int keySize;

    private boolean initialized = false;
    private SessionLogger logger;
    /**
     * Used for both directions. download clears it and may set it from the blob's metadata;
     * isEncrypted reports its current state.
     */
    private ContentCipher cipher = null;

    /**
     * Creates a new uploader for Azure blob contents.
     * @param config Contains Azure storage tokens and container path information.
     * @throws FunctionException Declared by the constructor.
     */
    public AzureBlobStorageUploader(HttpClient2 config) throws FunctionException
    {
        this.config = config;
    }

    /**
     * Check if a blob with a specific keyPrefix exists in the container.
     * @param keyPrefix Azure BLOB's object store prefix
     * @return True if at least one blob with the prefix was listed.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    public boolean hasBlobsWithPrefix(String keyPrefix) throws Exception
    {
        // Send an HTTP request like a LIST object call to Azure
        // to check if a BLOB object with the key prefix exists
        ensureInitialized();
        StringBuilder url = new StringBuilder();
        String resourcePath = config.get("_azureresourcepath");
        // The prefix is URL-encoded, and the SAS token goes last, joined with '&' because its
        // leading '?' was removed in initialize.
        url.append(baseUrl).append("/").append(resourcePath).append("?")
            .append("restype=container&comp=list")
            .append("&prefix=").append(StringUtils.urlEncode(keyPrefix))
            .append("&").append(sasToken);

        HttpClient httpRequest = new HttpClient(config, this.logger);
        httpRequest.setBody("");
        httpRequest.setCompression("none");
        httpRequest.setUrl(url.toString());
        httpRequest.setContentType("application/xml");
        httpRequest.setHeader("x-ms-version", "2019-12-12");
    	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
    	httpRequest.setHeader("Connection", "keepalive");

        ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
        int blobExists = 0;
        try
        {
            String result = new HttpExecutor().executeToString(task);
            XmlReader reader = new XmlReader();
            reader.setLenient(true);
            reader.loadText(result);
            // Lenient parsing. When the Blobs element is absent the count stays 0 and the method
            // returns false.
            if (reader.exists("/EnumerationResults/Blobs"))
            {
                reader.select("/EnumerationResults/Blobs");
                blobExists = reader.count();
            }
        }
        finally
        {
            // Closed even when the request or the parsing throws; the exception still reaches the
            // caller.
            task.close();
        }
        return blobExists != 0 ? true : false;
    }

    /**
     * Uploads local content to the remote file.
     * @param fileName The name of the file to process.
     * @param content The content of the file to upload.
     * @throws FunctionException Thrown if an error occurs publishing content to Azure.
     */
    public void upload(String fileName, byte[] content) throws FunctionException
    {
        ensureInitialized();
        try
        {
	  // Encrypt only when a cipher exists and the key size is between 1 and 256 bits; otherwise
	  // the bytes are sent unchanged.
	  if ((keySize > 0) && (keySize <= 256) && (cipher != null))
	    {
	      content = cipher.encrypt(content);
	    }
            // The digest is taken after encryption, so sfcdigest describes the bytes stored in the
            // container, not the plaintext.
            this.contentDigest = StringUtils.toHex(ConfigReader.digest(
               "SHA256", content), false);
            // Order matters: the block must be staged before the block list commit can reference
            // it, and metadata is written last onto the committed blob.
            putBlock(fileName, content);
            commitBlocks(fileName);
            updateMetadata(fileName);
        }
        catch (Exception e)
        {
            // Every failure, including encryption and digest errors, is rethrown as one wrapped
            // exception that keeps the cause.
            throw ErrorFactory.wrap(e, new MessageBuilder(
               "Upload to azure failed. Error: " + StringUtils.getErrorMessage(e)));
        }
    }

    /**
     * Uploads local content to the remote file using streaming.
     * @param fileName The full path to the file to process. This value should be a trimmed and normalized path.
     * @param contentStream Streams the content of the file to be uploaded.
     * @param digest sfcdigest metadata value, if any
     * @param iv Initialization vector passed to the cipher.
     * @param encryptionKey Encryption key passed to the cipher.
     * @param args Parameters used by the operation
     * @throws FunctionException if an error occurs publishing content to Azure.
     */
    public void uploadStream(String fileName, InputStream contentStream, String digest, String iv, String encryptionKey, RequestListener args)
        throws FunctionException
    {
        // Unlike upload, the caller's iv and key can build the cipher; if either is missing, the
        // master key alone is used.
        initialize(iv, encryptionKey);

        try
        {
            InputStream stream = contentStream;
            // Without a caller digest the whole stream is read into memory, encrypted when a
            // cipher applies, so the SHA-256 can be taken before sending.
            if (StringUtils.isNullOrEmpty(digest))
            {
                byte[] content;
                if ((keySize > 0) && (keySize <= 256) && (cipher != null))
                {
                    content = cipher.encryptStream(contentStream);
                }
                else
                {
                    content = StringUtils.readAllBytes(contentStream);
                }

                this.contentDigest = StringUtils.toHex(ConfigReader.digest("SHA256", content), false);;
                // The original stream has been consumed here, so the buffered bytes are sent from
                // memory instead.
                stream = new ByteArrayInputStream(content);
                contentStream.close();
            }
            else
            {
                // With a supplied digest the stream is sent as given, without passing through the
                // cipher, and the digest is used unchanged.
                this.contentDigest = digest;
            }
            // putBlockStream closes whatever stream it is given, on success or failure.
            putBlockStream(fileName, stream, args);

            commitBlockList(fileName, args);
            putMetadata(fileName, args);
        }
        catch (Exception e)
        {
            throw ErrorFactory.wrap(e, new MessageBuilder(
                "Upload to azure failed. Error: " + StringUtils.getErrorMessage(e)));
        }
    }

    /**
     * Downloads the staged object from the Azure container, applies the
     * cipher if one is set and saves the result under the given local path.
     * @param objectPath The local target path, specified as a trimmed and
     *  normalized path.
     * @param args Parameters used by the operation.
     * @return Total Azure Blob bytes downloaded
     * @throws Exception Thrown when there is a problem completing the transfer of the staged data.
     */
    public int download(String objectPath, RequestListener args) throws Exception
    {
        ensureInitialized();
        String normalizedObjectPath = StringUtils.trimPath(objectPath);
        // The blob name comes from config, not from objectPath; objectPath only chooses the local
        // directory the file is written under.
        String blobName = config.get("_uploadobjectidentifier");
        String masterKey = config.get("_querytagemasterkey");
        String localBlobPath = StringUtils.combinePath(normalizedObjectPath, blobName);

	// Download from Azure
	ByteBuffer2 buffer = getBlob(blobName, args);
	// Reset so that a cipher built by initialize or left from an earlier call is not applied; only
	// the blob's own metadata can set it below.
	cipher = null;
	// A separate HEAD request after the GET reads the metadata. The data is decrypted only if the
	// blob carries x-ms-meta-encryptiondata.
	fetchEncryptionMetadata(blobName, masterKey, args);

	if (cipher != null)
	  buffer = cipher.decryptBuffer(buffer);

	// Save to local storage
	String localBlobDir = StringUtils.getParentPath(localBlobPath);

	// Missing parent directories are created. Files.write with default options creates the file or
	// truncates an existing one.
	if (! StringUtils.exists(localBlobDir))
	  StringUtils.createDirectories(localBlobDir);

	java.nio.file.Files.write(java.nio.file.Path.of(localBlobPath), buffer.toByteArray());

	// This is the length after decryption when a cipher was applied, which can differ from the
	// bytes received.
	return buffer.getLength();
    }

    /**
     * True only while a cipher is set: after download, when the blob's metadata named one; after
     * initialize, when the key material produced one.
     */
    public boolean isEncrypted()
    {
      return cipher != null;
    }

    /**
     * Sets the session logger.
     * @param logger The session logger used to capture logging details.
     */
    public void setLogger(SessionLogger logger)
    {
        this.logger = logger;
    }

    /**
     * Ensures that the uploader has been initialized.
     * @throws FunctionException Thrown when the encryption key is invalid.
     */
    private void ensureInitialized() throws FunctionException
    {
        // Null iv and key mean any cipher is built from the master key alone.
        initialize(null, null);
    }

    /**
     * Initializes the uploader items needed for accessing Azure resources.
     * */
    private void initialize(String iv, String encryptionKey) throws FunctionException
    {
        // The URL and SAS token are built once per instance. The block id base is chosen at the
        // same time and kept for every later upload from this instance.
        if (!initialized)
        {
            this.blockIdBase = UUID.randomUUID().toString();
            String accessToken = config.get("_azuresastoken");
            // A SAS token is required. Missing or empty config throws before initialized is set,
            // so the next call tries again.
            if (StringUtils.isNullOrEmpty(accessToken))
            {
                throw ErrorFactory.create(
                    new MessageBuilder("The Anonymous credentials from Azure were not supported."));
            }

            // Strip one leading '?' so the token can follow '&' or '?' in the URLs below. Example:
            // '?a=1&b=2' becomes 'a=1&b=2'.
            if (accessToken.startsWith("?"))
            {
                accessToken = accessToken.substring(1, accessToken.length());
            }
            this.sasToken = accessToken;

            String azureAccountName = config.get("_azurestorageaccount");
            String endpoint = config.get("_azureendpoint");
            this.baseUrl = MessageFormatter.format("https://{0}.{1}", new String[]{azureAccountName, endpoint});
            initialized = true;
        }

	// This part runs on every call, not only the first, so keySize and the cipher follow the
	// master key and any iv and key passed in.
	String masterKey = config.get("_querytagemasterkey");
	if (StringUtils.isNullOrEmpty(masterKey))
	  {
	    // No master key: keySize 0 turns off the encryption step in upload and uploadStream; the
	    // cipher field itself is not changed here.
	    keySize = 0;
	  }
	else if (StringUtils.isNullOrEmpty(iv) || StringUtils.isNullOrEmpty(encryptionKey))
	  {
	    // The decoded key must be 1 to 256 bits for a cipher to be built. Example: a 32-byte key
	    // gives 256 bits and qualifies; a 40-byte key gives 320 and leaves the cipher and keySize
	    // as they were.
	    byte[] key = StringUtils.decodeBytes(masterKey);
	    int size = key.length * 8;

	    if ((size > 0) && (size <= 256))
	      {
		cipher = new ContentCipher(masterKey);
		keySize = cipher.getKeyBits();
	      }
	  }
	else
	  {
            // With both iv and key supplied, the cipher is built from them and the master key,
            // without the size check above.
            cipher = new ContentCipher(masterKey, encryptionKey, iv, false);
            keySize = cipher.getKeyBits();
	  }
    }

    /**
     * Puts the specified block into the given BLOB object.
     * @param fileName The name of the file to process.
     * @param content The content of the file to upload.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    private void putBlock(String fileName, byte[] content) throws Exception
    {
        String resourcePath = config.get("_azureresourcepath");
        StringBuilder url = new StringBuilder();
        // No separator is added between the resource path and the encoded file name, so the
        // configured path must end with its own separator. The block id is the Base64 of the
        // instance's UUID text, URL-encoded because Base64 can contain '+', '/' and '='. Example:
        // the 36-character UUID string encodes to 48 Base64 characters.
        url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?")
            .append("blockid=").append(StringUtils.urlEncode(
                StringUtils.base64Encode(StringUtils.toBytes(this.blockIdBase)))).append("&")
            .append(sasToken).append("&")
            .append("comp=").append("block&api-version=").append("2019-12-12");

        HttpClient httpRequest = new HttpClient(config, this.logger);
        httpRequest.setBody("");
        httpRequest.setCompression("none");
        httpRequest.setUrl(url.toString());
        httpRequest.setContentType("application/xml");
        httpRequest.setHeader("x-ms-version", "2019-12-12");
    	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
        httpRequest.setHeader("Connection", "keepalive");
        

        ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
        try
        {
            task.writeBody(content);
            task.method = "PUT";
            task.execute();
        }
        finally
        {
            task.close();
        }
    }

    /**
     * Puts content stream into the given BLOB object.
     * @param fileName The full path to the file to process.
     * @param contentStream Streams the content of the file to be uploaded.
     * @param args Parameters used by the operation.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    private void putBlockStream(String fileName, InputStream contentStream,
        RequestListener args) throws Exception
    {
        String resourcePath = config.get("_azureresourcepath");
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?")
            .append("blockid=").append(StringUtils.urlEncode(
                StringUtils.base64Encode(StringUtils.toBytes(this.blockIdBase)))).append("&")
            .append(sasToken).append("&")
            .append("comp=").append("block&api-version=").append("2019-12-12");

        HttpClient httpRequest = new HttpClient(config, this.logger);
        httpRequest.setBody("");
        httpRequest.setCompression("none");
        httpRequest.setUrl(url.toString());
        httpRequest.setContentType("application/xml");
        httpRequest.setHeader("x-ms-version", "2019-12-12");
    	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
        httpRequest.setHeader("Connection", "keepalive");
        httpRequest.setBodyStream(contentStream);
        // Don't retry here since it is a stream.
        httpRequest.setAutoRetry(false);

        ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
        // When given, the listener is attached for the request only and always detached in
        // finally.
        if (args != null)
        {
            args.attach(task);
        } 
        try
        {
            task.method = "PUT";
            task.execute();
        }
        finally
        {
            if (args != null)
            {
    	      args.detach();
            }
            // The content stream is closed here on every path, so callers cannot reuse it after
            // the upload.
            contentStream.close();
            task.close();
        }
    }

    /**
     * Gets the Blob from Azure
     * @param fileName The full path to the file to process.
     * @param args HTTP request arguments.
     * @return a buffer containing Azure Blob contents
     * @throws Exception Thrown if an error occurs fetching the Blob.
     */
    private ByteBuffer2 getBlob(String fileName, RequestListener args) throws Exception
    {
	String resourcePath = config.get("_azureresourcepath");
	StringBuilder url = new StringBuilder();
	url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?").append(sasToken);

	HttpClient httpRequest = new HttpClient(config, this.logger);
	httpRequest.setBody("");
	httpRequest.setCompression("none");
	httpRequest.setUrl(url.toString());
	httpRequest.setContentType("application/xml");
	httpRequest.setHeader("x-ms-version", "2019-12-12");
	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
	httpRequest.setHeader("Connection", "keepalive");

	addEncryptionHeaderToAuth(httpRequest);

	HttpExecutor executor = new HttpExecutor();

	ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
	if (args != null)
	  {
	    args.attach(task);
	  }
	try
	  {
	    return new ByteBuffer2(executor.execute(task, "GET"));
	  }
	finally
	  {
	    if (args != null)
	      {
		args.detach();
	      }
	    task.close();
	  }
    }

    /**
     * Gets the Blob header from Azure
     * @param fileName The full path to the file to process.
     * @param masterKey The master key used to create the cipher.
     * @param args HTTP request arguments.
     * @throws Exception Thrown if an error occurs fetching the Blob.
     */
    private void fetchEncryptionMetadata(String fileName, String masterKey, RequestListener args) throws Exception
    {
	String resourcePath = config.get("_azureresourcepath");
	StringBuilder url = new StringBuilder();
	url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?").append(sasToken);

	HttpClient httpRequest = new HttpClient(config, this.logger);
	httpRequest.setBody("");
	httpRequest.setCompression("none");
	httpRequest.setUrl(url.toString());
	httpRequest.setContentType("application/xml");
	httpRequest.setHeader("x-ms-version", "2019-12-12");
	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
	httpRequest.setHeader("Connection", "keepalive");

	addEncryptionHeaderToAuth(httpRequest);

	ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);

	if (args != null)
	  {
	    args.attach(task);
	  }

	try
	  {
	    // HEAD returns the blob's metadata as response headers without the body.
	    task.executeHead();
	    Hashtable headers = task.getHeaders();
	    Enumeration enumeration = headers.keys();
	    while (enumeration.hasMoreElements())
	      {
		String key = (String)enumeration.nextElement();
		// Header names are matched ignoring case. If none matches, the cipher stays null and
		// download keeps the data as received.
		if (StringUtils.equalsIgnoreCase(key, "x-ms-meta-encryptiondata"))
		  cipher = createEncryptor(masterKey, (String)headers.get(key));
	      }
	  }
	finally
	  {
	    if (args != null)
	      args.detach();
	    task.close();
	  }
    }

    /**
     * Creates a ContentCipher for the provided JSON envelope string
     * @param mk master key
     * @param envelope JSON encryption metadata read from the blob header
     * @return ContentCipher
     */
    private ContentCipher createEncryptor(String mk, String envelope) throws Exception
    {
	JsonPathReader jpr = new JsonPathReader();
	jpr.setSource(envelope);
	jpr.setOptions("StringProcessingOptions=3");
	jpr.setCaching(true);
	jpr.parse();

	return new ContentCipher(mk, jpr);
    }

    /**
     * Commits the blocks that have been uploaded to Azure.
     * @param fileName The full path to the file to process.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    private void commitBlocks(String fileName) throws Exception
    {
        commitBlockList(fileName, null);
    }

    /**
     * Commits the blocks that have been uploaded to Azure.
     * @param fileName The full path to the file to process.
     * @param args HTTP request arguments.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    private void commitBlockList(String fileName, RequestListener args)
    throws Exception
    {
        String resourcePath = config.get("_azureresourcepath");
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?")
            .append(sasToken).append("&").append("comp=").append("blocklist&api-version=")
            .append("2019-12-12");

        HttpClient httpRequest = new HttpClient(config, this.logger);
        httpRequest.setUrl(url.toString());
        httpRequest.setContentType("application/xml");
        httpRequest.setHeader("x-ms-version", "2019-12-12");
    	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
        httpRequest.setHeader("x-ms-meta-sfcdigest", this.contentDigest);
        // Encryption metadata is sent only when a cipher exists; buildEncryptionData returns an
        // empty string otherwise.
        if (!StringUtils.isNullOrEmpty(buildEncryptionData()))
        {
            httpRequest.setHeader("x-ms-meta-encryptiondata",buildEncryptionData());
        }
        // The material description is sent only when both query stage ids are configured.
        if (!StringUtils.isNullOrEmpty(buildMaterialDescription()))
        {
            httpRequest.setHeader("x-ms-meta-matdesc", buildMaterialDescription());
        }

        addEncryptionHeaderToAuth(httpRequest);

        ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
        if (args != null)
        {
            args.attach(task);
        }

        try
        {
            // The block list names only the single id staged by putBlock or putBlockStream, as
            // Latest, so the committed blob is exactly that one block. It must be the same Base64
            // id used when staging.
            task.writeText(MessageFormatter.format(
               "<?xml version=\"1.0\" ?><BlockList><Latest>{0}</Latest></BlockList>",
               StringUtils.base64Encode(StringUtils.toBytes(this.blockIdBase))));
            task.method = "PUT";
            task.execute();
        }
        finally
        {
            if (args != null)
            {
            	args.detach();
            }
            task.close();
        }
    }

    /**
     * Commit the metadata that has been assigned to Azure.
     * @param fileName The full path to the file to process.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     * */
    private void updateMetadata(String fileName) throws Exception
    {
        putMetadata(fileName, null);
    }

    /**
     * Sets the metadata of the given BLOB object.
     * @param fileName The full path to the file to process.
     * @param args HTTP request arguments.
     * @throws Exception Thrown if an error occurs accessing Azure blob storage.
     */
    private void putMetadata(String fileName, RequestListener args) throws Exception
    {
        String resourcePath = config.get("_azureresourcepath");
        StringBuilder url = new StringBuilder();
        url.append(baseUrl).append("/").append(resourcePath).append(StringUtils.urlEncode(fileName)).append("?")
            .append(sasToken).append("&").append("comp=")
            .append("metadata&api-version=").append("2019-12-12");

        HttpClient httpRequest = new HttpClient(config, this.logger);
        httpRequest.setUrl(url.toString());
        httpRequest.setContentType("application/xml");
        httpRequest.setHeader("x-ms-version", "2019-12-12");
    	httpRequest.setHeader("x-ms-client-request-id", UUID.randomUUID().toString());
        // Carries the same digest, encryption data and material description headers as the commit
        // request.
        httpRequest.setHeader("x-ms-meta-sfcdigest", this.contentDigest);
        if (!StringUtils.isNullOrEmpty(buildEncryptionData()))
        {
            httpRequest.setHeader("x-ms-meta-encryptiondata", buildEncryptionData());
        }
        if (!StringUtils.isNullOrEmpty(buildMaterialDescription()))
        {
            httpRequest.setHeader("x-ms-meta-matdesc", buildMaterialDescription());
        }

        addEncryptionHeaderToAuth(httpRequest);

        ChunkDownloadTask task = new ChunkDownloadTask(httpRequest, true);
        if (args != null)
        {
            args.attach(task);
        }

        try
        {
            task.method = "PUT";
            task.execute();
        }
        finally
        {
            if (args != null)
            {
            args.detach();
            }
            task.close();
        }
    }

    /**
     * Builds JSON metadata to pass to storage for the Upload
     * @return The encryption metadata, or an empty string without a cipher.
     * @throws FunctionException Thrown if the metadata cannot be built.
     */
    private String buildEncryptionData() throws FunctionException
    {
        String envelope = "";
        if (this.cipher != null)
        {
            // Name and value alternate in each list; nested lists carry their own name and value
            // pairs.
            ArrayList list = new ArrayList();
            list.add("EncryptionMode");
            list.add("FullBlob");
            ArrayList key = new ArrayList();
            key.add("KeyId");
            key.add("symmKey1");
            key.add("EncryptedKey");
            key.add(this.cipher.getEncryptedKey());
            key.add("Algorithm");
            key.add("AES_CBC_256");
            list.add("WrappedContentKey");
            list.add(key);
            ArrayList agent = new ArrayList();
            agent.add("Protocol");
            agent.add("1.0");
            agent.add("EncryptionAlgorithm");
            agent.add("AES_CBC_256");
            list.add("EncryptionAgent");
            list.add(agent);
            list.add("ContentEncryptionIV");
            list.add(this.cipher.getIv());
            ArrayList library = new ArrayList();
            library.add("EncryptionLibrary");
            library.add("Java 5.3.0");
            list.add("KeyWrappingMetadata");
            list.add(library);

            envelope = QueryExecutor.toJson(list);
        }
        return envelope;
    }

    /**
     * Builds JSON metadata to pass to storage for the Upload
     * @return The material description, or null when the query stage ids are not set.
     * @throws FunctionException Thrown if the metadata cannot be built.
     */
    private String buildMaterialDescription() throws FunctionException
    {
        // Null, not empty, when unset; callers test with isNullOrEmpty, so both cases skip the
        // header.
        String envelope = null;
        if (!StringUtils.isNullOrEmpty(config.get("_querystagequeryid")) &&
            !StringUtils.isNullOrEmpty(config.get("_querystagesmkid")))
        {
            ArrayList list = new ArrayList();
            list.add("queryId");
            list.add(config.get("_querystagequeryid"));
            list.add("smkId");
            list.add(config.get("_querystagesmkid"));
            list.add("keySize");
            // Sent as text; it is 0 when no master key is configured.
            list.add(this.keySize + "");
            envelope = QueryExecutor.toJson(list);
        }
        return envelope;
    }

    /**
     * Called on every request that sends or reads encryption metadata: GET, HEAD, commit and
     * metadata.
     */
    private static void addEncryptionHeaderToAuth(HttpClient httpRequest)
    {
	// add headers
	String sigHeaders = StringUtils.join(",", httpRequest.getSignedHeaders());
	httpRequest.setSignedHeaders(sigHeaders + ",x-ms-meta-encryptiondata");
	httpRequest.enableSigning(true);
	httpRequest.excludeHeader("x-ms-meta-encryptiondata");
    }
}
