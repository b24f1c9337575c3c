/*
 * Checks two wake-up rules of the cache layer with real threads. In a pool whose only buffer is
 * taken, each blocked alloc is served in turn as buffers are unlocked. Every pending flush of a
 * cached access returns, whether the writer succeeds or fails. Each helper thread records its
 * throwables in a shared list, start returns only once the thread waits or has ended, and finish
 * fails if a thread outlives a five-second join.
 */
package com.dravivik.util.file;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachedFileAccessTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Several test threads add to this list, so each add holds its monitor.
     */
    private final List<Throwable> failures = new ArrayList<Throwable>();

    private Thread start(String name, Runnable job) throws InterruptedException
    {
        Thread thread = new Thread(() ->
        {
            try
            {
                job.run();
            }
            catch (Throwable t)
            {
                synchronized (failures)
                {
                    failures.add(t);
                }
            }
        }, name);
        // As a daemon, a thread left waiting after a failed assertion cannot keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        // A thread that is BLOCKED or TIMED_WAITING keeps this loop polling; only WAITING or death
        // ends it.
        while (thread.getState() != Thread.State.WAITING && thread.isAlive())
            Thread.sleep(5);
        return thread;
    }

    private static void finish(Thread thread) throws InterruptedException
    {
        thread.join(5000);
        assertFalse(thread.getName() + " still waits", thread.isAlive());
    }

    private static Runnable flush(CachedFileAccess access)
    {
        return () ->
        {
            try
            {
                access.flush();
            }
            catch (IOException ex)
            {
                // Runnable cannot throw IOException, so it is wrapped; the failure case later
                // reads the original through getCause.
                throw new RuntimeException(ex);
            }
        };
    }

    @Test
    public void everyWaitingAllocatorGetsABuffer() throws InterruptedException
    {
        CachePool pool = new CachePool(1024, 1);
        CachePart held = new CachePart(0);
        // With a lock count of 1, held keeps the pool's buffer, so both allocators started next
        // block.
        held.locks = 1;
        pool.alloc(held);
        CachePart first = new CachePart(1024);
        CachePart second = new CachePart(2048);
        Thread a = start("first allocator", () -> pool.alloc(first));
        Thread b = start("second allocator", () -> pool.alloc(second));

        pool.unlock(held);
        // Unlocking held serves one allocator, and the loop waits until that one ends. Locking and
        // unlocking the served part then has to wake the other thread, whose data must not be
        // null.
        while (a.isAlive() && b.isAlive())
            Thread.sleep(5);
        CachePart served = a.isAlive() ? second : first;
        served.locks = 1;
        pool.unlock(served);
        finish(a);
        finish(b);
        assertNotNull((served == first ? second : first).data);
    }

    @Test
    public void flushWakesEveryWaiterOnSuccessAndOnWriterFailure() throws Exception
    {
        File file = tmp.newFile("cached.bin");
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        CachedFileAccess access = new CachedFileAccess(raf, new CachePool(1024, 4));
        Thread a, b;
        // Holding the file keeps the writer thread from writing until the flushes wait.
        synchronized (raf)
        {
            // The write and both flush starts happen while the file monitor is held, so both
            // flushes are already waiting before the writer can reach the file.
            access.write(0, new byte[] { 1, 2, 3 }, 0, 3);
            a = start("first flush", flush(access));
            b = start("second flush", flush(access));
        }
        finish(a);
        finish(b);
        assertTrue(failures.isEmpty());
        access.close();
        // A file length of 3 after close shows the three bytes reached disk.
        assertEquals(3, file.length());

        // Opened read-only, so the writer's write fails; the flush must still return, with its
        // failure wrapped as a NestedIOException, and close throws it again.
        raf = new RandomAccessFile(file, "r");
        CachedFileAccess readOnly = new CachedFileAccess(raf, new CachePool(1024, 4));
        synchronized (raf)
        {
            readOnly.write(0, new byte[] { 4 }, 0, 1);
            a = start("failing flush", flush(readOnly));
        }
        finish(a);
        assertEquals(1, failures.size());
        // failures holds the RuntimeException from flush(), whose cause is what flush threw.
        assertTrue(failures.get(0).getCause() instanceof NestedIOException);
        assertThrows(NestedIOException.class, readOnly::close);
    }
}
