package DradaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmallHelperTest {

    @Test
    void fileLockExcludesASecondHolderUntilUnlock(@TempDir File dir) throws Exception {
        String path = new File(dir, "sub/owner").getPath();
        FileLock a = new FileLock(path), b = new FileLock(path);
        // A lock that never releases would hang forever, so the whole exchange is bounded to 10
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            a.lock("k", 5000);
            // The lock is a file beside the path; its missing parent directory "sub" is created.
            assertTrue(new File(path + ".lock").exists());
            CountDownLatch locked = new CountDownLatch(1);
            Thread t = new Thread(() -> {
                try {
                    b.lock("k", 5000);
                    locked.countDown();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            t.start();
            // b must still be waiting while a holds "k".
            assertFalse(locked.await(300, TimeUnit.MILLISECONDS));
            a.unlock("k");
            assertTrue(locked.await(3, TimeUnit.SECONDS));
            b.writeOwner("k", "me");
            assertEquals("me", b.readOwner("k"));
            a.lock("k", 100);
        });
    }

    @Test
    void idleTimerEvictsEveryTimeItIsScheduled() throws Exception {
        CountDownLatch closed = new CountDownLatch(2);
        HttpConnectionPool pool = HttpConnectionPool.getInstance();
        // With zero allowed idle time, every released connection qualifies for eviction.
        pool.maxIdleMillis = 0;
        IdleTimer timer = new IdleTimer();
        pool.release(closed::countDown);
        timer.scheduleIdle(0, 20);
        Thread.sleep(100);
        pool.release(closed::countDown);
        timer.scheduleIdle(0, 20);
        // Both releases must close, so the timer evicts again when rescheduled after its first
        // run.
        assertTrue(closed.await(2, TimeUnit.SECONDS));
        timer.cancel();
    }

    @Test
    void flagsFramesAndEntryLists() throws Exception {
        CancelFlag flag = new CancelFlag();
        flag.throwIfCancelled();
        flag.cancel();
        assertThrows(CancellationException.class, flag::throwIfCancelled);
        // resetCancel clears the flag, so the check passes again.
        flag.resetCancel();
        flag.throwIfCancelled();

        FrameStack frames = new FrameStack();
        frames.push(0);
        frames.increment();
        frames.increment();
        frames.setState(3);
        frames.push(1);
        // A pushed frame starts counting from zero.
        assertEquals(0, frames.getCount());
        frames.pop();
        // Popping restores the outer frame's count and state.
        assertEquals(2, frames.getCount());
        assertEquals(3, frames.getState());
        frames.pop();
        assertEquals(4, frames.getState());
        frames.push(7);
        assertFalse(frames.hasFrame());

        SortedEntryList list = new SortedEntryList();
        list.insert(5, "e");
        LinkedEntryList.Entry one = list.insert(1, "a");
        list.insert(3, "c");
        // A second entry with an equal key goes before the first, so "b" precedes "c".
        list.insert(3, "b");
        assertEquals(Arrays.asList("a", "b", "c", "e"), list.toVector());
        assertEquals("a", list.removeEntry(one));
        list.recycle(one);
        // A recycled entry is handed out again by the next insert, now holding key 9.
        assertSame(one, list.insert(9, "z"));
        assertEquals(Arrays.asList("b", "c", "e", "z"), list.toVector());
        LinkedEntryList.Entry fresh = list.newEntry();
        fresh.key = 10L;
        fresh.value = "zz";
        // one now holds "z", so fresh follows it at the end.
        list.insertAfter(one, fresh);
        assertEquals(Arrays.asList("b", "c", "e", "z", "zz"), list.toVector());
    }

    @Test
    void entryCacheKeepsPerTypeLimits() {
        boolean[] alternate = {false};
        EntryCache cache = new EntryCache(() -> alternate[0]);
        cache.setLimitA(1);
        cache.setLimitB(2);
        CachedEntry first = cache.nextKey(true, true);
        assertNotNull(first);
        assertSame(first, cache.getEntry(first.key));
        // The first type's limit of 1 is already used.
        assertNull(cache.nextKey(true, true));
        assertNotNull(cache.nextKey(false, true));
        assertNotNull(cache.nextKey(false, true));
        assertNull(cache.nextKey(false, true));
        alternate[0] = true;
        // In alternate mode the same request is refused, while the other flag value still yields a
        // key.
        assertNull(cache.nextKey(true, true));
        assertNotNull(cache.nextKey(true, false));
        cache.removeEntry(first.key);
        // A removed key is remembered as released.
        assertTrue(cache.containsReleased(first.key));
    }

    @Test
    void stepsClockAndSieve() throws Exception {
        Handle h = new Handle() { };
        RetainableStep step = new RetainableStep(4, true, h);
        step.deactivate();
        RetainableStep copy = (RetainableStep) step.copy();
        assertFalse(copy.isActive());
        assertSame(h, copy.getHandle());

        ScheduleClock clock = new ScheduleClock();
        clock.advance();
        assertEquals("0000755", new String(clock.timeBytes, 0, 7, StandardCharsets.US_ASCII));

        SieveIterator small = new SieveIterator(BigInteger.valueOf(1001), BigInteger.valueOf(1100), BigInteger.TWO);
        List<BigInteger> found = new ArrayList<>(), primes = new ArrayList<>();
        for (BigInteger v = small.next(); v != null; v = small.next()) found.add(v);
        // Every odd prime in the range must come out in order, and nothing else.
        for (int i = 1001; i <= 1100; i += 2) if (BigInteger.valueOf(i).isProbablePrime(40)) primes.add(BigInteger.valueOf(i));
        assertEquals(primes, found);

        BigInteger from = BigInteger.ONE.shiftLeft(1023).add(BigInteger.ONE);
        BigInteger v = new SieveIterator(from, BigInteger.ONE.shiftLeft(1024).subtract(BigInteger.ONE), BigInteger.TWO).next();
        assertTrue(v.compareTo(from) >= 0 && v.testBit(0));
        // The candidate is odd, not below the start, and free of these small divisors.
        for (int p : new int[] {3, 5, 7, 11, 13, 32719}) assertNotEquals(0, v.mod(BigInteger.valueOf(p)).signum());
    }

    @Test
    void eventQueuePushesAndPops() {
        ThreadSafeEventQueue base = new ThreadSafeEventQueue(), top = new ThreadSafeEventQueue();
        base.push(top);
        ModalDialogState.activeQueue = top;
        // Popping the active queue clears the active queue.
        top.pop();
        assertNull(ModalDialogState.activeQueue);
    }
}
