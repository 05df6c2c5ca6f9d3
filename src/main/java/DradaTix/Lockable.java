/*
 * Per-key locking contract: lock with a timeout, check or record the owner, then unlock.
 */
package DradaTix;

interface Lockable {
    boolean isOwned(String key) throws Exception;

    String readOwner(String key) throws Exception;

    void lock(String key, int timeout) throws Exception;

    void writeOwner(String key, String owner) throws Exception;

    void unlock(String key) throws Exception;
}
