/*
 * Copies the stage's region, bucket, path and AWS credentials, plus the S3Domain and
 * UseVirtualHosting connection properties, onto the HTTP client as properties, then uploads under
 * the target name. When overwriting is off and the object already exists, it marks the upload
 * skipped and sends nothing. Byte-array input goes through the plain upload; stream input goes
 * through the stream upload with the checksum and encryption key and IV.
 */
package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Uploads one file to an S3 stage location (client-side encrypted when the stage has a master key). */
class S3UploadOperation extends UploadOperation {
    S3UploadOperation(boolean overwrite, String path, byte[] data, StageInfo info, RequestConfig config) {
        super(overwrite, path, data, info, config);
    }

    S3UploadOperation(boolean overwrite, String path, InputStream stream, StageInfo info, RequestConfig config) {
        super(overwrite, path, stream, info, config);
    }

    @Override
    protected void run(HttpClient2 client) throws Exception {
        client.setProperty("_s3region", stageInfo.region);
        client.setProperty("_s3bucket", stageInfo.location);
        client.setProperty("_s3resourcepath", StringUtils.defaultIfEmpty(stageInfo.path, ""));
        client.setProperty("_s3accesskey", stageInfo.credentials.get("AWS_ID"));
        client.setProperty("_s3secretkey", stageInfo.credentials.get("AWS_SECRET_KEY"));
        client.setProperty("_s3securitytoken", stageInfo.credentials.get("AWS_TOKEN"));
        client.setProperty("S3Domain", config.getProperty("S3Domain"));
        client.setProperty("UseVirtualHosting", config.getProperty("UseVirtualHosting"));
        String name = targetName();
        // The existence check runs only when overwrite is false; a hit sets skipped, which stops
        // the upload before any bytes are read.
        if (!overwrite && CloudStorageHelper.objectExistsInS3(client, name, logger)) {
            skipped = true;
            return;
        }
        // Both paths read the bytes first; a non-null data array picks the byte upload, else the
        // bytes are wrapped back into a stream.
        byte[] bytes = readBytes();
        if (data != null)
            CloudStorageHelper.uploadToS3(name, client, bytes, logger);
        else
            CloudStorageHelper.uploadStreamToS3(name, client, new ByteArrayInputStream(bytes), logger, checksum, encryptKey, encryptIv, this);
    }
}
