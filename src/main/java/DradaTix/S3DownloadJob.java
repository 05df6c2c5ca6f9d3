/*
 * Downloads one staged object from Amazon S3 to a local directory as a retrying job. buildRequest
 * adds the region, bucket, path, credentials and this job's object identifier to the base request.
 * sendRequest then fetches the content, decrypts it when encryption info is present, writes it
 * under the local directory, and fills reportRows with the file's name, size and status. finish
 * cancels any in-flight HTTP request through the observer.
 */
package DradaTix;

import java.io.File;
import java.io.IOException;

/**
 * A class that handles the downloading of a file from Amazon S3 to client.
 */
class S3DownloadJob extends RetryingUploadTask
{
  public S3DownloadJob(int index, String localDir, StageInfo info, RequestConfig config)
  {
    super(index, localDir, info, config);
  }

  @Override
  public String getJobName()
  {
    return "S3DownloadJob";
  }

  @Override
  public void finish()
  {
    if (observer != null)
    {
      observer.cancel();
      if (logger != null)
      {
        logger.log(1, LogLevel.UPLOAD, MessageFormatter.format("Warning: HTTP request is canceled in the '{0}'", getJobName()));  //$NON-NLS-1$
      }
    }
  }

  @Override
  protected void sendRequest(HttpClient2 message) throws Exception
  {
    // Encryption info is read before downloading. A null result means the content is written
    // exactly as received.
    ContentCipher s3LobDecryption = CloudStorageHelper.fetchS3EncryptionInfo(message, false, logger);
    ByteBuffer2 content = CloudStorageHelper.downloadFromS3(message, logger, this);

    if (s3LobDecryption != null)
    {
      content = s3LobDecryption.decryptBuffer(content);
    }

    String localPath = StringUtils.resolvePath(localDir);
    if (!StringUtils.exists(localPath))
    {
      StringUtils.createDirectories(localPath);
    }

    // Size is taken after decryption, so it reports the bytes written to disk.
    int filesize = content.getLength();
    String wholepath = StringUtils.combinePath(localPath, message.getParameter("_uploadobjectidentifier"));

    // Both paths are canonicalized so that '..' segments are resolved before the containment test.
    // Example: identifier '../x' resolves to a sibling of the directory, fails startsWith, and
    // throws. An identifier that resolves to the directory itself is also rejected.
    File baseDir = new File(localPath).getCanonicalFile();
    File targetFile = new File(wholepath).getCanonicalFile();
    if (!targetFile.toPath().startsWith(baseDir.toPath()) || targetFile.equals(baseDir))
    {
      throw new IOException("The file '" + message.getParameter("_uploadobjectidentifier") + "' is outside the download directory."); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    }

    // Identifiers may contain subfolders, so the file's own parent directory is created as well.
    String parentDir = StringUtils.getParentPath(wholepath);
    if (!StringUtils.exists(parentDir))
    {
      StringUtils.createDirectories(parentDir);
    }

    java.nio.file.Files.write(java.nio.file.Path.of(wholepath), content.toByteArray());

    reportRows = new String[StageHandler.fileColumns.length];
    StageHandler.setByName("File", message.getParameter("_uploadobjectidentifier"), StageHandler.fileColumns, reportRows); //$NON-NLS-1$
    StageHandler.setByName("Size", StringUtils.valueOf(filesize), StageHandler.fileColumns, reportRows); //$NON-NLS-1$
    StageHandler.setByName("Status", "Downloaded", StageHandler.fileColumns, reportRows); //$NON-NLS-1$  //$NON-NLS-2$
    StageHandler.setByName("Encryption", (s3LobDecryption == null) ? "None" : "Decrypted", StageHandler.fileColumns, reportRows); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
    StageHandler.setByName("Message", "", StageHandler.fileColumns, reportRows); //$NON-NLS-1$  //$NON-NLS-2$
  }

  @Override
  protected HttpClient2 buildRequest() throws Exception
  {
    HttpClient2 message = super.buildRequest();
    message.setParameter("_s3region", config.region); //$NON-NLS-1$
    message.setParameter("_s3resourcepath", config.path); //$NON-NLS-1$
    message.setParameter("_s3bucket", config.location); //$NON-NLS-1$
    message.setParameter("_s3accesskey", config.credentials.get("AWS_ID")); //$NON-NLS-1$  //$NON-NLS-2$
    message.setParameter("_s3secretkey", config.credentials.get("AWS_SECRET_KEY")); //$NON-NLS-1$  //$NON-NLS-2$
    message.setParameter("_s3securitytoken", config.credentials.get("AWS_TOKEN")); //$NON-NLS-1$  //$NON-NLS-2$
    message.setParameter("S3Domain", session.getProperty("S3Domain")); //$NON-NLS-1$  //$NON-NLS-2$
    message.setParameter("UseVirtualHosting", "True"); //$NON-NLS-1$  //$NON-NLS-2$
    // Without source locations no object identifier is set, and sendRequest relies on that
    // parameter for the file name.
    if (config.sourceLocations != null)
    {
      message.setParameter("_uploadobjectidentifier", config.sourceLocations[stageIndex]); //$NON-NLS-1$
    }

    return message;

  }

}
