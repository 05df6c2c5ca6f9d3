/*
 * Plain holder of upload settings with a random UUID per instance; setSourceName records a
 * replacement name and flags whether it differs from target, which getTarget then uses.
 */
package DradaTix;

import java.util.UUID;

public class UploadSettings {
    public String localDir;
    public String localPath;
    public String sourceFile;
    public String targetName;
    public String cloudLocation;
    public String uuid = UUID.randomUUID().toString();
    public String sourceName;
    public String targetId;
    public String target;
    public String sourceDir;
    public String stageName;
    public String targetPrefix;
    public String[] fileList;
    public String stagePath;
    public boolean targetChanged;
    public boolean dirty;
    public boolean multiple;
    public boolean encrypted;
    public boolean parallel;
    public boolean autoCompress;
    public boolean skipDuplicates;
    public int partSize;
    public String newSourceName;

    public void setSourceName(String newSourceName) {
        this.newSourceName = newSourceName;
        this.sourceName = newSourceName;
        // The comparison ignores case: with target "a.csv", setSourceName("A.CSV") leaves
        // targetChanged false, so getTarget still returns "a.csv".
        this.targetChanged = !StringUtils.equalsIgnoreCase(this.newSourceName, this.target);
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isTargetChanged() {
        return targetChanged;
    }

    public String getTarget() {
        return targetChanged ? newSourceName : target;
    }

    public Object getFileList() {
        // Returns the String[] when multiple is set and the single target string otherwise, hence
        // the Object type.
        return multiple ? fileList : target;
    }
}
