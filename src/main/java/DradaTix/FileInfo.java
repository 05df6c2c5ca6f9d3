/*
 * Captures a local file's attributes in SFTP terms. The of method reads the POSIX attributes
 * without following links and maps them to a type code, a size, the owner and group names, Unix
 * mode bits and times in milliseconds. Everything else is plain get/set state, and of leaves
 * flags, attributes and extras at 0 or empty.
 */
package DradaTix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;

/** A file's SFTP attributes: type (1 file, 2 directory, 3 link, 5 other), size, owner, group, mode bits and times in ms. */
class FileInfo {
    private int type, permissions, flags, attributes;
    private long size, accessTime, modifyTime, createTime;
    private String owner = "", group = "";
    String extras = "";

    /** Reads the attributes of a file, not following a link. */
    static FileInfo of(Path path) throws IOException {
        // Because of NOFOLLOW_LINKS, a symbolic link is reported as itself (type 3), not as its
        // target. A file system without POSIX attributes makes this call throw
        // UnsupportedOperationException.
        PosixFileAttributes a = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        FileInfo f = new FileInfo();
        // Sockets, devices and pipes match none of the three checks and all become 5.
        f.type = a.isRegularFile() ? 1 : a.isDirectory() ? 2 : a.isSymbolicLink() ? 3 : 5;
        f.size = a.size();
        f.owner = a.owner().getName();
        f.group = a.group().getName();
        for (PosixFilePermission p : a.permissions())
            f.permissions |= 0400 >> p.ordinal();
        f.accessTime = a.lastAccessTime().toMillis();
        f.modifyTime = a.lastModifiedTime().toMillis();
        f.createTime = a.creationTime().toMillis();
        return f;
    }

    public int getType() { return type; }
    public void setType(int v) { type = v; }
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    public String getOwner() { return owner; }
    public void setOwner(String v) { owner = v; }
    public String getGroup() { return group; }
    public void setGroup(String v) { group = v; }
    public int getPermissions() { return permissions; }
    public void setPermissions(int v) { permissions = v; }
    public long getAccessTime() { return accessTime; }
    public void setAccessTime(long v) { accessTime = v; }
    public long getModifyTime() { return modifyTime; }
    public void setModifyTime(long v) { modifyTime = v; }
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long v) { createTime = v; }
    public int getFlags() { return flags; }
    public void setFlags(int v) { flags = v; }
    public int getAttributes() { return attributes; }
    public void setAttributes(int v) { attributes = v; }
}
