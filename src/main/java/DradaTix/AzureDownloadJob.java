package DradaTix;

/** Downloads one file of an Azure stage location to a local directory, decrypting it. */
class AzureDownloadJob extends RetryingUploadTask {
    AzureDownloadJob(int index, String localDir, StageInfo info, RequestConfig config) {
        super(index, localDir, info, config);
    }

    /** The Azure settings of the stage for AzureBlobStorageUploader. */
    static void configure(HttpClient2 client, StageInfo info) {
        client.setProperty("_azuresastoken", info.credentials.get("AZURE_SAS_TOKEN"));
        client.setProperty("_azurestorageaccount", info.storageAccount);
        client.setProperty("_azureendpoint", info.endPoint);
        client.setProperty("_azureresourcepath", info.location);
    }

    @Override
    public String getJobName() {
        return "AzureDownloadJob";
    }

    @Override
    protected void sendRequest(HttpClient2 client) throws Exception {
        configure(client, config);
        // stageIndex picks which source location this job fetches.
        String name = config.sourceLocations[stageIndex];
        client.setProperty("_uploadobjectidentifier", name);
        AzureBlobStorageUploader downloader = new AzureBlobStorageUploader(client);
        downloader.setLogger(logger);
        int size = downloader.download(StringUtils.resolvePath(localDir), this);
        // The report row records the name, the byte count and whether the file was encrypted.
        reportRows = GcsDownloadJob.report(name, size, downloader.isEncrypted());
    }

    @Override
    public void finish() {
        if (observer != null)
            observer.cancel();
    }
}
