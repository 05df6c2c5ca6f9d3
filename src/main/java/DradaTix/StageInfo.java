package DradaTix;

import java.util.Hashtable;

/** A resolved stage: its kind, storage, location, credentials, file format and encryption material. */
class StageInfo {
    /** 1 internal, 2 external, 3 temporary (made for the load). */
    int stageType = 3;
    /** 1 Azure, 2 S3, 3 GCS. */
    int storageType;
    StageMetadata metadata;
    String stageName, location, locationType, region, path, storageAccount, endPoint, target;
    Hashtable<String, String> credentials = new Hashtable<>();
    /** One table of keys per file: queryStageMasterKey, queryId, smkId. */
    Hashtable<String, String>[] encryptionMaterials;
    boolean clientSideEncrypted, showEncryptionParameter;
    String[] sourceLocations;

    StageInfo() {
    }

    StageInfo(String stageName) {
        this.stageName = stageName;
    }
}
