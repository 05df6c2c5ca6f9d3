/*
 * Bridges an SFTP server session built on Apache MINA SSHD to the configured notify hooks.
 * createSubsystem builds the SFTP subsystem with a version cap and registers this session as its
 * event listener, so SSHD calls the event methods below before or after each file operation. Each
 * pre-operation hook splits the path into its parent directory and file name, passes an accept
 * slot that starts at 0, and throws AccessDeniedException when the hook sets it to anything else,
 * which stops the operation. Close and directory-listing notices pass a throwaway accept slot, so
 * their answer is ignored. Named settings are stored through the inherited set, text, num and flag
 * helpers.
 */
package DradaTix;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.DirectoryHandle;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * SFTP connection: runs the SFTP subsystem (Apache MINA SSHD) and hands each
 * file operation to the server's notify hooks; a refused operation fails with
 * permission denied.
 */
class SftpSession extends ServerSession implements SftpEventListener {
    private final SftpServerConfig config;

    public SftpSession(SftpServerConfig config, Socket socket, String userName) {
        this.config = config;
        setUserName(userName);
    }

    // ProtocolVersion is the highest version offered: a client of a lower version gets its own
    @Override
    Command createSubsystem(ChannelSession channel) throws IOException {
        SftpSubsystem sftp = new SftpSubsystem(channel, new SftpSubsystemFactory()) {
            @Override
            protected Map.Entry<Integer, String> checkVersionCompatibility(Buffer buffer, int id, int proposed, int failureOpcode)
                    throws IOException {
                // The version offered to the client is the lower of its proposal and the
                // ProtocolVersion setting: a client proposing 6 against a setting of 3 gets 3, and
                // a client proposing 3 against 6 still gets 3.
                return super.checkVersionCompatibility(buffer, id, Math.min(proposed, num("ProtocolVersion")), failureOpcode);
            }
        };
        sftp.addSftpEventListener(this);
        return sftp;
    }

    private static String dir(Path p) {
        // The absolute parent is taken so that relative paths still yield a directory; the root
        // has no parent and reports "/".
        Path d = p.toAbsolutePath().getParent();
        return d == null ? "/" : d.toString();
    }

    private static String name(Path p) {
        // The root has no file name, so it reports an empty name.
        Path n = p.getFileName();
        return n == null ? "" : n.toString();
    }

    private static void check(int[] accept, Path p) throws IOException {
        // Any nonzero value refuses; 0, the value every caller starts with, lets the operation go
        // on.
        if (accept[0] != 0)
            throw new AccessDeniedException(p.toString());
    }

    private void notifyName(Path p, String type) throws IOException {
        int[] accept = {0};
        config.notifyName(getId(), dir(p), name(p), type, accept);
        check(accept, p);
    }

    private void notifyOffset(Path p, long offset, int type) throws IOException {
        int[] accept = {0};
        config.notifyOffset(getId(), dir(p), name(p), offset, type, accept);
        check(accept, p);
    }

    @Override
    public void opening(org.apache.sshd.server.session.ServerSession s, String id, Handle h) throws IOException {
        notifyName(h.getFile(), h instanceof DirectoryHandle ? "opendir" : "open");
    }

    @Override
    public void reading(org.apache.sshd.server.session.ServerSession s, String id, FileHandle h, long offset,
            byte[] data, int dataOffset, int length) throws IOException {
        // Type 0 marks a read and type 1 a write; this hook runs for each read request, so
        // refusing one fails only that request.
        notifyOffset(h.getFile(), offset, 0);
    }

    @Override
    public void writing(org.apache.sshd.server.session.ServerSession s, String id, FileHandle h, long offset,
            byte[] data, int dataOffset, int length) throws IOException {
        notifyOffset(h.getFile(), offset, 1);
    }

    @Override
    public void closed(org.apache.sshd.server.session.ServerSession s, String id, Handle h, Throwable thrown) {
        // The file is already closed, so the accept slot is a throwaway; complete is true only
        // when the close raised no error.
        config.notifyClose(getId(), dir(h.getFile()), name(h.getFile()), thrown == null, new int[1]);
    }

    @Override
    public void readEntries(org.apache.sshd.server.session.ServerSession s, String id, DirectoryHandle h,
            Map<String, Path> entries) throws IOException {
        // Each entry is reported with the directory's own path as current path and the entry's
        // name; the accept slot is discarded, so the listing is never filtered.
        for (Map.Entry<String, Path> e : entries.entrySet())
            config.notifyFileInfo(getId(), h.getFile().toString(), e.getKey(), FileInfo.of(e.getValue()), false, new int[1]);
    }

    @Override
    public void creating(org.apache.sshd.server.session.ServerSession s, Path path, Map<String, ?> attrs) throws IOException {
        notifyName(path, "mkdir");
    }

    @Override
    public void removing(org.apache.sshd.server.session.ServerSession s, Path path, boolean isDirectory) throws IOException {
        notifyName(path, isDirectory ? "rmdir" : "remove");
    }

    @Override
    public void moving(org.apache.sshd.server.session.ServerSession s, Path src, Path dst, Collection<CopyOption> opts)
            throws IOException {
        int[] accept = {0};
        // The hook gets the destination's directory and name plus the full source path; a refusal
        // is reported against the source path.
        config.notifyPath(getId(), dir(dst), name(dst), src.toString(), 0, false, accept);
        check(accept, src);
    }

    @Override
    public void modifyingAttributes(org.apache.sshd.server.session.ServerSession s, Path path, Map<String, ?> attrs)
            throws IOException {
        int[] accept = {0};
        // The reported attributes are read from the file as it is now, not from the requested
        // attrs map, and the operation type is "setstat".
        config.notifyFileAttributes(getId(), dir(path), "setstat", 0, FileInfo.of(path), accept);
        check(accept, path);
    }

    /**
     * ProtocolVersion is the cap createSubsystem reads when the subsystem negotiates a version
     * with the client.
     */
    public void setProtocolVersion(int v) { set("ProtocolVersion", v); }
    public String getLongName() { return text("LongName"); }
    public void setLongName(String v) { set("LongName", v); }
    public int getDirListBufferSize() { return num("DirListBufferSize"); }
    public void setDirListBufferSize(int v) { set("DirListBufferSize", v); }
    public String getStatusDescription() { return text("StatusDescription"); }
    public void setStatusDescription(String v) { set("StatusDescription", v); }
    public boolean isResolveOwnerAndGroup() { return flag("ResolveOwnerAndGroup"); }
    public void setResolveOwnerAndGroup(boolean v) { set("ResolveOwnerAndGroup", v); }
    public String getSessionCommand() { return text("SessionCommand"); }
    public void setSessionCommand(String v) { set("SessionCommand", v); }
}
