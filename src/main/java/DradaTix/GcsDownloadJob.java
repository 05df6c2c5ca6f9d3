package DradaTix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Downloads one file of a GCS stage location to a local directory, decrypting it when it is encrypted. */
class GcsDownloadJob extends RetryingUploadTask {
    GcsDownloadJob(int index, String localDir, StageInfo info, RequestConfig config) {
        super(index, localDir, info, config);
    }

    @Override
    public String getJobName() {
        return "GcsDownloadJob";
    }

    @Override
    protected void sendRequest(HttpClient2 client) throws Exception {
        // stageIndex selects this job's file name.
        String name = config.sourceLocations[stageIndex];
        client.setProperty("_gcpresourcepath", config.location);
        client.setProperty("_gcpaccesstoken", config.credentials.get("GCS_ACCESS_TOKEN"));
        client.setProperty("_uploadobjectidentifier", name);
        ByteBuffer2 content = CloudStorageHelper.downloadFromGcs(client, logger, this);
        // Canonical paths resolve .. and links, so the comparison uses real paths.
        File dir = new File(StringUtils.resolvePath(localDir)).getCanonicalFile(), file = new File(dir, name).getCanonicalFile();
        // A name such as ../x resolves outside dir and is refused; a name resolving to dir itself,
        // such as ".", is refused too.
        if (!file.toPath().startsWith(dir.toPath()) || file.equals(dir))
            throw new IOException("The file '" + name + "' is outside the download directory.");
        // Names with path separators need their subdirectories created first.
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content.toByteArray());
        // The reported size is the downloaded length; the file counts as decrypted only when
        // Encryption is "true".
        reportRows = report(name, content.getLength(), "true".equals(client.getProperty("Encryption")));
    }

    /** The result row of a downloaded file. */
    static String[] report(String name, int size, boolean decrypted) {
        // Five columns: name, size, status, encryption, and an empty last field.
        return new String[] {name, String.valueOf(size), "Downloaded", decrypted ? "Decrypted" : "None", ""};
    }

    @Override
    public void finish() {
        // An observer may be absent.
        if (observer != null)
            observer.cancel();
    }
}
