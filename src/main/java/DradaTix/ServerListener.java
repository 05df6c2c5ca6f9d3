/*
 * Callback contract an SSH/SFTP server calls for connection, sign-in, logging, forwarding and file
 * events. Every method has an empty default body, so an implementer overrides only the events it
 * cares about. Results go back to the caller through arrays the caller allocates, which the hook
 * writes into and the caller reads after it returns.
 */
package DradaTix;

/**
 * Receives an SSH/SFTP server's connection, authentication, log and file
 * operation events; each accept array holds 0 to allow the operation.
 */
public interface ServerListener {
    /**
     * Here accept is a boolean array, unlike the int arrays of the file hooks.
     */
    default void onConnectionAttempt(String host, int port, boolean[] accept) {}

    default void onConnectionClose(String host, int port, String sessionId) {}

    /**
     * The outcome goes back through authenticated and partial, and the offered key types through
     * acceptKeyTypes; the empty default writes nothing, so the caller's initial values stand.
     */
    default void authenticate(String sessionId, String userName, String password, String authType, String publicKey,
            boolean[] authenticated, boolean[] partial, String[] acceptKeyTypes, String[] supportedKeyTypes, String clientIp) {}

    default void logMessage(String host, String message) {}

    default void logEntry(String sessionId, int priority, String message, String data) {}

    /**
     * forwardingPort, originIP, destinationIP and targetIP are output slots; a listener that
     * leaves them alone keeps the values the caller put in.
     */
    default void onForward(String sessionId, int serverPort, String serverIP, int[] forwardingPort, String[] originIP,
            String[] destinationIP, String[] targetIP) {}

    default void onDisconnect(String sessionId, int reason, String description) {}

    default void notifyAttributes(String sessionId, String currentPath, String fileName, int flags, String[] user, int[] accept) {}

    default void notifyFlag(String sessionId, String currentPath, String fName, boolean optype, int[] accept) {}

    default void notifyName(String sessionId, String currentPath, String fName, String type, int[] accept) {}

    /**
     * Apart from the session, path, type and followLink inputs, every array parameter is a slot
     * the listener may fill with the file's details before the caller reads them back.
     */
    default void notifyFileAttributes(String sessionId, String currentPath, String type, int followLink, int[] fileType,
            long[] size, String[] owner, String[] group, int[] permissions, long[] accessTime, long[] modifyTime,
            long[] createTime, int[] flags, int[] attributes, String[] extras, int[] accept) {}

    default void notifyFileInfo(String sessionId, String currentPath, String fName, int type, long size, String owner,
            String group, int permissions, long accessTime, long modifyTime, long createTime, int flags, int attributes,
            String extras, boolean optype, int[] accept) {}

    default void notifyPermission(String sessionId, String currentPath, String fName, boolean value, int[] accept) {}

    default void notifyPermissionInfo(String sessionId, String currentPath, String fName, int type, long size, String owner,
            String group, int permissions, long accessTime, long modifyTime, long createTime, int flags, int attributes,
            String extras, boolean operation, int[] accept) {}

    /**
     * status is an output slot the listener may set alongside accept; fMove tells a move from a
     * copy.
     */
    default void notifyOperation(String sessionId, String currentPath, String newPath, int fileIndex, int fileCount,
            int type, long size, String owner, String group, int permissions, long accessTime, long modifyTime,
            long createTime, int flags, int attributes, String extras, String[] status, boolean fMove, int[] accept) {}

    default void notifyOffset(String sessionId, String currentPath, String fName, long offset, int type, int[] accept) {}

    default void notifyPath(String sessionId, String currentPath, String fName, String originFileName, int type,
            boolean complete, int[] accept) {}

    default void notifyOffsetFlag(String sessionId, String currentPath, String fName, long offset, boolean flag, int[] accept) {}

    default void notifyClose(String sessionId, String currentPath, String fName, boolean complete, int[] accept) {}
}
