package DradaTix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Uploads one file to an Azure stage location (client-side encrypted when the stage has a master key). */
class AzureUploadOperation extends UploadOperation {
    AzureUploadOperation(boolean overwrite, String path, byte[] data, StageInfo info, RequestConfig config) {
        super(overwrite, path, data, info, config);
    }

    AzureUploadOperation(boolean overwrite, String path, InputStream stream, StageInfo info, RequestConfig config) {
        super(overwrite, path, stream, info, config);
    }

    @Override
    protected void run(HttpClient2 client) throws Exception {
        // The stage settings go on the client before the uploader is built on it.
        AzureDownloadJob.configure(client, stageInfo);
        AzureBlobStorageUploader uploader = new AzureBlobStorageUploader(client);
        uploader.setLogger(logger);
        String name = targetName();
        // Read before the branch; in-memory data goes up whole, a stream goes up with its
        // checksum, IV and key.
        byte[] bytes = readBytes();
        if (data != null)
            uploader.upload(name, bytes);
        else
            uploader.uploadStream(name, new ByteArrayInputStream(bytes), checksum, encryptIv, encryptKey, this);
    }
}
