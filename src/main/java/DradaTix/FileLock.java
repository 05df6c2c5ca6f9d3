/*
 * Locks a file path by creating a companion path + ".lock" file that exists while the lock is
 * held, and keeps the owner's text in the path file itself. lock spins until it creates the lock
 * file, clearing stale ones; unlock deletes it; readOwner and writeOwner touch only the path file.
 */
package DradaTix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

class FileLock implements Lockable {
    private static final Object monitor = new Object();
    private String path;

    FileLock(String path) {
        this.path = path;
    }

    private String lockFilePath() {
        return path + ".lock";
    }

    private void ensureParentDir() {
        String parent = new File(path).getParent();
        if (!StringUtils.isBlank(parent)) {
            File dir = new File(parent);
            if (!StringUtils.exists(parent)) {
                dir.mkdirs();
            }
        }
    }

    @Override
    public boolean isOwned(String key) throws Exception {
        return true;
    }

    @Override
    public String readOwner(String key) throws Exception {
        return (!StringUtils.exists(path)) ? null
                : Files.readString(Path.of(path));
    }

    @Override
    public void lock(String key, int timeout) throws Exception {
        ensureParentDir();
        String lockFile = lockFilePath();

        String owner = StringUtils.readContent(null, path);
        long now = System.currentTimeMillis();
        // timeout is in milliseconds; with 5000, a lock file last touched 6000 ms ago is deleted
        // as stale before the first attempt.
        long threshold = System.currentTimeMillis() + timeout;
        if (StringUtils.lastModified(lockFile) < now - timeout) {
            StringUtils.delete(lockFile);
        }
        // createNewFile succeeds only for the caller that creates the file, so this loop ends only
        // when this caller wins; there is no give-up path.
        while (!new File(lockFile).createNewFile()) {
            StringUtils.waitOn(monitor, 50, true);
            long time = System.currentTimeMillis();
            // A lock file touched after now means its holder refreshed it, so the wait window
            // restarts; if it stays untouched past threshold, it is deleted as abandoned and
            // creation is tried again.
            if (StringUtils.lastModified(lockFile) > now) {
                now = time;
                threshold = System.currentTimeMillis() + timeout;
            } else if (time > threshold) {
                StringUtils.delete(lockFile);
                now = time;
                threshold = System.currentTimeMillis() + timeout;
            } else {
                owner = StringUtils.readContent(null, path);
            }
        }
    }

    @Override
    public void writeOwner(String key, String owner) throws Exception {
        ensureParentDir();
        Files.writeString(Path.of(path), owner);
    }

    @Override
    public void unlock(String key) throws Exception {
        StringUtils.delete(lockFilePath());
    }
}
