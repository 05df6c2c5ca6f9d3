/*
 * Parses a PUT command into its source, target and options, and can produce command text for it.
 * The parsing constructor tokenizes on whitespace and '=' with quotes respected: after skipping
 * PUT, the first token becomes the source, the next the target, and each later token is a key
 * whose value is the token after it. describe returns the original command unless a content hash,
 * metadata-only or encryption option is set, in which case it rebuilds text from the source,
 * target and non-default compression and overwrite options only. clone copies every field into a
 * request with no session context.
 */
package DradaTix;

/**
 * Parsed PUT command and its options.
 */
class StageRequest extends AbstractNode
{
    private String target;
    private String source;
    private int parallel;
    private boolean overwrite;
    private String command;
    private boolean autoCompress;
    private String sourceCompression;
    private String contentHash;
    private boolean metadataOnly;
    private String encryptKey;
    private String encryptIv;
    private String externalStageEncryptionType;
    private String externalStageMasterKey;

    /**
     * Leaves parallel at 0 and source, target and command null; clone fills them in afterwards.
     */
    public StageRequest(SessionContext sessionContext)
    {
        super(sessionContext);
        contentHash = null;
        encryptKey = null;
        encryptIv = null;
        externalStageEncryptionType = null;
        externalStageMasterKey = null;
        metadataOnly = false;
        sourceCompression = "AUTO_DETECT";
        overwrite = false;
        autoCompress = true;
    }

    public StageRequest(SessionContext sessionContext, String command) throws Exception
    {
        super(sessionContext);
        metadataOnly = false;
        sourceCompression = "AUTO_DETECT";
        overwrite = false;
        autoCompress = true;
        parallel = 4;
        this.command = command;
        // With '=' as a delimiter, PARALLEL=8 and PARALLEL = 8 both split into a key token and a
        // value token.
        Tokenizer cmdTokenizer = new Tokenizer(command, " \t\r\n=");
        cmdTokenizer.setQuoteAware(true);
        String key;
        String value = "";
        while(cmdTokenizer.hasMoreTokens())
        {
            key = StringUtils.stripQuotes(cmdTokenizer.nextToken(), true);
            // The keyword is matched ignoring case and skipped at any key position, not only at
            // the start.
            if(StringUtils.equalsIgnoreCase(key, "put"))
                continue;
            if(StringUtils.isNullOrEmpty(source))
            {
                source = key;
                continue;
            }
            if(StringUtils.isNullOrEmpty(target))
            {   
                target = key;
                continue;
            }
            // Unknown keys still consume a value token, which keeps later keys and values paired.
            value = StringUtils.stripQuotes(cmdTokenizer.nextToken(), true);
            if(StringUtils.equalsIgnoreCase(key, "PARALLEL"))
            {
                // A value that does not parse falls back to 4, the same default set above.
                parallel = StringUtils.toInt(value, 4);
            } else
            if(StringUtils.equalsIgnoreCase(key, "AUTO_COMPRESS"))
            {
                autoCompress = StringUtils.toBoolean(value, true);
            } else
            if(StringUtils.equalsIgnoreCase(key, "SOURCE_COMPRESSION"))
            {
                sourceCompression = value;
            } else
            if(StringUtils.equalsIgnoreCase(key, "OVERWRITE"))
            {
                overwrite = StringUtils.toBoolean(value, false);
            } else
            if(StringUtils.equalsIgnoreCase(key, "ContentHash"))
            {
                contentHash = value;
            } else
            if(StringUtils.equalsIgnoreCase(key, "MetadataOnly"))
            {
                metadataOnly = StringUtils.toBoolean(value, false);
            } else
            if(StringUtils.equalsIgnoreCase(key, "EncryptKey"))
            {
                encryptKey = value;
            } else
            if(StringUtils.equalsIgnoreCase(key, "EncryptIV"))
            {
                encryptIv = value;
            } else
            if(StringUtils.equalsIgnoreCase(key, "ExternalStageEncryptionType"))
            {
                externalStageEncryptionType = value;
            } else
            if(StringUtils.equalsIgnoreCase(key, "ExternalStageMasterKey"))
            {
                externalStageMasterKey = value;
            }
        }
    }

    @Override
    public Object clone()
    {
        // The copy gets a null session context and its fields are copied one by one, so the
        // command is not parsed again.
        StageRequest put = new StageRequest(null);
        put.target = target;
        put.parallel = parallel;
        put.overwrite = overwrite;
        put.command = command;
        put.source = source;
        put.autoCompress = autoCompress;
        put.sourceCompression = sourceCompression;
        put.contentHash = contentHash;
        put.metadataOnly = metadataOnly;
        put.encryptKey = encryptKey;
        put.encryptIv = encryptIv;
        put.externalStageEncryptionType = externalStageEncryptionType;
        put.externalStageMasterKey = externalStageMasterKey;
        return put;
    }

    public String getTarget()
    {
        return target;
    }

    @Override
    public String describe()
    {
        // Example: source a.csv, target @s, auto compression off and overwrite on rebuild as PUT
        // 'a.csv' @s AUTO_COMPRESS=FALSE OVERWRITE=TRUE, the trailing space being cut by the
        // substring; PARALLEL, hash, metadata and key options are not written back.
        if(hasEncryption())
        {
            StringBuilder cmd = new StringBuilder();
            cmd.append("PUT '").append(source).append("' ");
            cmd.append(target).append(" ");
            if(!autoCompress)
                cmd.append("AUTO_COMPRESS").append("=").append("FALSE ");
            // AUTO_DETECT is the default, so it is left out of the rebuilt text.
            if(!StringUtils.isNullOrEmpty(sourceCompression) && !StringUtils.equalsIgnoreCase(sourceCompression, "AUTO_DETECT"))
                cmd.append("SOURCE_COMPRESSION").append("=").append(sourceCompression).append(" ");
            if(overwrite)
                cmd.append("OVERWRITE").append("=").append("TRUE ");
            return cmd.substring(0, cmd.length() - 1);
        } else
        {
            return command;
        }
    }

    public String getSourcePath()
    {
        if(StringUtils.startsWith(source, "file://", true))
            return source.substring("file://".length());
        else
            return source;
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public int getParallel()
    {
        return parallel;
    }

    public boolean isAutoCompress()
    {
        return autoCompress;
    }

    public String getSourceCompression()
    {
        return sourceCompression;
    }

    public String getContentHash()
    {
        return contentHash;
    }

    public String getEncryptKey()
    {
        return encryptKey;
    }

    public String getEncryptIv()
    {
        return encryptIv;
    }

    public String getExternalStageEncryptionType()
    {
        return externalStageEncryptionType;
    }

    public String getExternalStageMasterKey()
    {
        return externalStageMasterKey;
    }

    public boolean isMetadataOnly()
    {
        return metadataOnly;
    }

    private boolean hasEncryption()
    {
        // True when any of the content hash, metadata-only flag or encryption settings is given,
        // which makes describe rebuild the command.
        return !StringUtils.isNullOrEmpty(contentHash) || metadataOnly || !StringUtils.isNullOrEmpty(encryptKey) || !StringUtils.isNullOrEmpty(encryptIv) || !StringUtils.isNullOrEmpty(externalStageEncryptionType) || !StringUtils.isNullOrEmpty(externalStageMasterKey);
    }
}
