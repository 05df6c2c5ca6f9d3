package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Uploads one file to a GCS stage location. */
class GcsUploadOperation extends UploadOperation {
    GcsUploadOperation(boolean overwrite, String path, byte[] data, StageInfo info, RequestConfig config) {
        super(overwrite, path, data, info, config);
    }

    GcsUploadOperation(boolean overwrite, String path, InputStream stream, StageInfo info, RequestConfig config) {
        super(overwrite, path, stream, info, config);
    }

    @Override
    protected void run(HttpClient2 client) throws Exception {
        client.setProperty("_gcpresourcepath", stageInfo.location);
        client.setProperty("_gcpaccesstoken", stageInfo.credentials.get("GCS_ACCESS_TOKEN"));
        client.setProperty("_uploadobjectidentifier", StringUtils.isBlank(targetSuffix) ? sourcePath : sourcePath + targetSuffix);
        byte[] bytes = data != null ? data : stream.readAllBytes();
        targetSize = bytes.length;
        if (data != null)
            CloudStorageHelper.uploadToGcs(client, bytes, logger);
        else
            CloudStorageHelper.uploadStreamToGcs(client, new ByteArrayInputStream(bytes), logger, null, this);
    }

    @Override
    public void cleanup() {
        if (downloadTask != null)
            downloadTask.cancel();
    }
}
