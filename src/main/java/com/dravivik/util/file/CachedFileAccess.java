/*
 * Implements FileAccess by splitting the file into fixed-size parts whose buffers come from a
 * CachePool. Reads and writes copy through locked parts, loading a part from disk on first touch.
 * Writes also record a dirty byte range and queue the part on a FIFO modified list. A background
 * Writer pops parts off that list, writes their dirty ranges to the RandomAccessFile and releases
 * the lock the list held. flush waits until the list is drained; close flushes, stops the writer
 * and closes the file. The modified list is guarded by the Writer's monitor, and disk access by
 * the RandomAccessFile's monitor.
 */
package com.dravivik.util.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Caching file implementation.
 */
public final class CachedFileAccess implements FileAccess
{
    /**
     * Asynchronous writer thread.
     */
    protected class Writer implements Runnable
    {
        /**
         * Thread running this Writer, created by start and joined by stop.
         */
        private Thread writerThread;

        /**
         * True from start until run exits; once it is false, flush throws instead of waiting
         * forever.
         */
        private boolean active;

        /**
         * Set by stop; run returns only when this is set and the modified list is empty, so queued
         * parts still get written.
         */
        private boolean drain;

        /**
         * Part being written after it left the list; flush must wait for it too.
         */
        private CachePart part;

        /**
         * Throwable that ended run; flush and stop rethrow it wrapped.
         */
        private Throwable error;

        public Writer()
        {
        }

        public void start()
        {
            if (active)
                return;
            active = true;
            writerThread = new Thread(this);
            writerThread.start();
        }

        public void stop() throws IOException
        {
            if (!active)
                return;
            drain = true;
            // The interrupt only wakes a wait in run, which ignores it and rechecks drain.
            writerThread.interrupt();
            try
            {
                writerThread.join();
            }
            catch (InterruptedException ex)
            {
                throw new NestedIOException("Failed to wait for writer thread!", ex);
            }
            if (error != null)
                throw new NestedIOException("Writer thread failed. Cause: " + error, error);
        }

        /**
         * Uses the same monitor as run and writeUnlock, and waits until run notifies that the list
         * is empty or the thread has ended.
         */
        public synchronized void flush() throws IOException
        {
            while (true)
            {
                if (error != null)
                    throw new NestedIOException("Writer thread failed. Cause: " + error, error);
                if (firstMod == null && part == null)
                    return;
                if (!active)
                    throw new IOException("Writer thread is not active!");
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    synchronized (this)
                    {
                        // Woken by writeUnlock's notifyAll; interrupts only cause another check.
                        while (firstMod == null)
                        {
                            if (drain)
                                return;
                            try
                            {
                                wait();
                            }
                            catch (InterruptedException ex)
                            {
                            }
                        }
                        // Pops the head; the popped part keeps the pool lock it held while queued
                        // until unlock below.
                        this.part = firstMod;
                        if (part == lastMod)
                        {
                            // Last part in list
                            firstMod = null;
                            lastMod = null;
                        }
                        else
                        {
                            firstMod = part.nextMod;
                            part.nextMod = null;
                        }
                    }
                    int off, len;
                    // The range is read and cleared under the part's monitor, so a write landing
                    // after this sets a new range. writeUnlock then requeues the part, since its
                    // nextMod is now null.
                    synchronized (this.part)
                    {
                        off = this.part.modStart;
                        len = this.part.modEnd - off;
                        // Clear modified data flags
                        this.part.modStart = 0;
                        this.part.modEnd = 0;
                    }
                    if (len > 0)
                    {
                        // A part at offset 8192 with range [10,110) writes 100 bytes at 8202;
                        // fileLen becomes 8302 if it was shorter.
                        long pos = this.part.offset + off;
                        long end = pos + len;
                        // load uses this monitor as well, so a seek and its write never interleave
                        // with a load's seek and read.
                        synchronized (raf)
                        {
                            raf.seek(pos);
                            raf.write(this.part.data, off, len);
                            if (end > fileLen)
                                fileLen = end;
                        }
                    }
                    // Don't need the buffer anymore
                    pool.unlock(this.part);
                    synchronized (this)
                    {
                        this.part = null;
                        // Wakes flush only once nothing is queued or in flight.
                        if (firstMod == null)
                            notifyAll();
                    }
                }
            }
            catch (Throwable t)
            {
                // Stores the cause and ends the thread; parts still queued stay queued.
                error = t;
            }
            finally
            {
                // Wakes a waiting flush, which then reports the error.
                synchronized (this)
                {
                    active = false;
                    notifyAll();
                }
            }
        }
    }

    private RandomAccessFile raf;

    private boolean closed;

    /**
     * Bytes known to be on disk. It starts at the file's length and is only raised by the writer;
     * load reads nothing at or past it.
     */
    private long fileLen;

    /**
     * Logical length reported by length, raised at once by write before the writer persists the
     * bytes.
     */
    private long size;

    private int partSize;

    private int partCount;

    /**
     * Part i covers file bytes from i*partSize. Growth replaces the array, and readers use a
     * reference taken under this object's monitor.
     */
    private CachePart[] parts;

    /**
     * Null when read-only; then nothing is ever written back.
     */
    private Writer writer;

    // Modified part list
    private CachePart firstMod;

    /**
     * Tail of the modified list; like firstMod, it is guarded by the writer's monitor.
     */
    private CachePart lastMod;

    private CachePool pool;

    public CachedFileAccess(RandomAccessFile raf, CachePool pool) throws IOException
    {
        this(raf, pool, false);
    }

    /**
     * readOnly skips creating and starting the writer thread.
     */
    protected CachedFileAccess(RandomAccessFile raf, CachePool pool, boolean readOnly) throws IOException
    {
        this.raf = raf;
        this.closed = false;
        this.fileLen = raf.length();
        this.size = fileLen;
        this.pool = pool;
        this.partSize = pool.getPartSize();
        // Ceiling of fileLen/partSize. With partSize 4096 and fileLen 10000, 1 + 9999/4096 = 3
        // parts at offsets 0, 4096 and 8192; an empty file gets none.
        this.partCount = fileLen < 1 ? 0 : (int) (1 + (fileLen - 1) / partSize);
        this.parts = new CachePart[partCount];
        long offset = 0;
        for (int i = 0; i < partCount; i++)
        {
            parts[i] = new CachePart(offset);
            offset += partSize;
        }
        if (readOnly)
            writer = null;
        else
        {
            writer = new Writer();
            writer.start();
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (closed)
            return;
        try
        {
            if (writer != null)
            {
                // Flush runs before stop so write-back errors surface first; the finally block
                // closes the file and marks closed even if either throws.
                writer.flush();
                writer.stop();
                writer = null;
            }
        }
        finally
        {
            closed = true;
            if (raf != null)
            {
                raf.close();
                raf = null;
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        if (closed)
            throw fileIsClosed();
        if (writer != null)
            writer.flush();
    }

    @Override
    public long length() throws IOException
    {
        if (closed)
            throw fileIsClosed();
        return size;
    }

    @Override
    public void read(long pos, byte[] b, int off, int len) throws IOException
    {
        if (off < 0)
            throw new ArrayIndexOutOfBoundsException(off);
        if (off + len > b.length)
            throw new ArrayIndexOutOfBoundsException("" + (off + len - 1) + " >= " + b.length);
        int fi = (int) (pos / partSize); // First part index
        int fo = (int) (pos % partSize); // First part offset
        long lp = pos + len - 1;
        int li = (int) (lp / partSize); // Last part index
        CachePart[] arr;
        synchronized (this)
        {
            if (closed)
                throw fileIsClosed();
            // Only the array reference is taken under the monitor; a later growth by write leaves
            // this reference unchanged.
            arr = parts;
        }
        // Splits across parts. With partSize 4096, pos 4000 and len 200: fi=0, fo=4000, li=1, so
        // 96 bytes come from part 0 and rest = 1 + 4199 % 4096 = 104 from part 1.
        if (fi == li)
        {
            CachePart part = arr[fi];
            // Each part stays locked only for its own copy, so an unlocked, unmodified part can
            // give up its buffer between steps.
            lock(part);
            System.arraycopy(part.data, fo, b, off, len);
            pool.unlock(part);
        }
        else
        {
            // First
            int n = partSize - fo;
            CachePart part = arr[fi];
            lock(part);
            System.arraycopy(part.data, fo, b, off, n);
            pool.unlock(part);
            off += n;
            // Between
            for (n = fi + 1; n < li; n++)
            {
                part = arr[n];
                lock(part);
                System.arraycopy(part.data, 0, b, off, partSize);
                pool.unlock(part);
                off += partSize;
            }
            // Last
            int rest = 1 + (int) (lp % partSize);
            part = arr[n];
            lock(part);
            System.arraycopy(part.data, 0, b, off, rest);
            pool.unlock(part);
        }
    }

    @Override
    public void write(long pos, byte[] b, int off, int len) throws IOException
    {
        if (pos < 0)
            throw new IOException("Invalid file position: " + pos);
        if (off < 0)
            throw new ArrayIndexOutOfBoundsException(off);
        if (off + len > b.length)
            throw new ArrayIndexOutOfBoundsException("" + (off + len - 1) + " >= " + b.length);
        int fi = (int) (pos / partSize); // First part index
        int fo = (int) (pos % partSize); // First part offset
        long lp = pos + len - 1;
        int li = (int) (lp / partSize); // Last part index
        CachePart[] arr;
        synchronized (this)
        {
            if (closed)
                throw fileIsClosed();
            // Writing past the last part creates every part up to index li, with offsets
            // continuing from partCount*partSize. Any gap before pos therefore gets parts too.
            if (li >= partCount)
            {
                if (li >= parts.length)
                {
                    // Expand part array
                    CachePart[] newParts = new CachePart[li + 1];
                    System.arraycopy(parts, 0, newParts, 0, partCount);
                    parts = newParts;
                }
                // More parts needed
                long offset = (long) partCount * partSize;
                for (int i = partCount; i <= li; i++)
                {
                    parts[i] = new CachePart(offset);
                    offset += partSize;
                }
                partCount = li + 1;
            }
            // size tracks the furthest byte written; fileLen catches up only when the writer
            // persists it.
            size = Math.max(size, pos + len);
            arr = parts;
        }
        if (fi == li)
        {
            CachePart part = arr[fi];
            lock(part);
            // part.write copies the bytes and widens the dirty range; writeUnlock then keeps or
            // releases this call's lock.
            part.write(b, off, fo, len);
            writeUnlock(part);
        }
        else
        {
            // First
            int n = partSize - fo;
            CachePart part = arr[fi];
            lock(part);
            part.write(b, off, fo, n);
            writeUnlock(part);
            off += n;
            // Between
            for (n = fi + 1; n < li; n++)
            {
                part = arr[n];
                lock(part);
                part.write(b, off, 0, partSize);
                writeUnlock(part);
                off += partSize;
            }
            // Last
            int rest = 1 + (int) (lp % partSize);
            part = arr[n];
            lock(part);
            part.write(b, off, 0, rest);
            writeUnlock(part);
        }
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Raises the count first, so once the part is loaded, alloc will not take its buffer; loading
     * itself happens outside the part's monitor.
     */
    private void lock(CachePart part) throws IOException
    {
        synchronized (part)
        {
            part.locks++;
            if (part.loaded)
                return;
        }
        load(part);
    }

    /**
     * A part enters the modified list still holding the lock from lock(), which the writer
     * releases after write-back, so a dirty buffer is never reused. A part already queued holds
     * that lock, so this call's lock is released at once.
     */
    private void writeUnlock(CachePart part) throws IOException
    {
        synchronized (writer)
        {
            // The list is singly linked, so a member is either the tail or has a successor; the
            // writer clears nextMod when it pops a part.
            if (part == lastMod || part.nextMod != null)
            {
                // Part already in modified list
            }
            else
            {
                // Add to end of modified list
                if (lastMod == null)
                {
                    firstMod = part;
                    lastMod = part;
                }
                else
                {
                    lastMod.nextMod = part;
                    lastMod = part;
                }
                writer.notifyAll();
                return; // Don't unlock now
            }
        }
        pool.unlock(part);
    }

    /**
     * Synchronized on this object, so loads for one file run one at a time; the recheck covers a
     * thread that waited here while another loaded the same part.
     */
    private synchronized void load(CachePart part) throws IOException
    {
        synchronized (part)
        {
            if (part.loaded) // Loaded by another thread
                return;
        }
        // May wait inside the pool until some part is unlocked.
        pool.alloc(part);
        long offset = part.offset;
        synchronized (raf)
        {
            if (fileLen > offset)
            {
                // Reads only bytes below fileLen: at offset 8192 of a 10000-byte file it reads
                // 1808 bytes, and at or past fileLen it reads none.
                int n = (int) Math.min(partSize, fileLen - offset);
                raf.seek(offset);
                raf.readFully(part.data, 0, n);
            }
        }
        synchronized (part)
        {
            part.loaded = true;
        }
    }

    /**
     * Returns file access closed exception instance.
     *
     * @return File access closed exception.
     */
    private IOException fileIsClosed()
    {
        return new IOException("File access is closed!");
    }
}
