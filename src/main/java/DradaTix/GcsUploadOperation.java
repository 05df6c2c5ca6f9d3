/*
 * Uploads one file to a GCS stage by putting the stage location, access token and object name into
 * the request options. It then passes the file's bytes to CloudStorageHelper, using either the
 * byte or the stream upload.
 */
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
        String name = targetName();
        // a load stage's PUT names the stage root: the files go to the folder its target names
        if (stageInfo.target != null && stageInfo.target.lastIndexOf('/') > 0)
            name = stageInfo.target.substring(stageInfo.target.lastIndexOf('/') + 1) + "/" + name;
        // E.g. target "stage/sub/dir" turns "f.csv" into "dir/f.csv". A target whose only slash is
        // its first character, or that has no slash, leaves the name as it is.
        client.setProperty("_uploadobjectidentifier", name);
        byte[] bytes = readBytes();
        // Both branches upload the same bytes from readBytes. A byte-array source takes the direct
        // upload, and a stream source takes the stream upload over those bytes.
        if (data != null)
            CloudStorageHelper.uploadToGcs(client, bytes, logger);
        else
            CloudStorageHelper.uploadStreamToGcs(client, new ByteArrayInputStream(bytes), logger, null, this);
    }
}
