/*
 * Hands out fixed-size byte buffers to CacheParts. It creates up to maxBuf new arrays, then takes
 * the array from an idle part instead. Parts holding buffers form a doubly linked list through
 * prevBuf/nextBuf, and unlock moves a part to the tail. A scan from the head therefore meets the
 * least recently allocated or unlocked part first. When no part can give up its buffer, alloc
 * waits on the pool until unlock drops some part's lock count to zero. Both methods take the
 * pool's monitor before any part's monitor.
 */
package com.dravivik.util.file;

public final class CachePool
{
    private int partSize;

    /**
     * Cap on buffers ever created; past it, buffers are taken from idle parts.
     */
    private int maxBuf;

    /**
     * Buffers created so far; reuse moves an array between parts, so this count never drops.
     */
    private int numBuf;

    /**
     * Head of the buffer list, the first candidate scanned for reuse.
     */
    private CachePart firstBuf;

    /**
     * Tail, where both alloc and unlock append.
     */
    private CachePart lastBuf;

    // Number of allocators waiting for a buffer
    private int waitingAllocators;

    public CachePool(int partSize, int maxBuf)
    {
        if (partSize < 1024)
            throw new IllegalArgumentException("Invalid partSize: " + partSize);
        if (maxBuf < 1)
            throw new IllegalArgumentException("Invalid maxBuf: " + maxBuf);
        this.partSize = partSize;
        this.maxBuf = maxBuf;
        this.firstBuf = null;
        this.lastBuf = null;
        this.numBuf = 0;
        this.waitingAllocators = 0;
    }

    public int getPartSize()
    {
        return partSize;
    }

    /**
     * Gives part a buffer and appends part unconditionally, so part must not already be in the
     * list. load calls this only for a part that is not loaded.
     */
    synchronized void alloc(CachePart part)
    {
        // Below the cap a fresh array is allocated and no other part is disturbed.
        if (numBuf < maxBuf)
        {
            numBuf++;
            part.data = new byte[partSize];
            if (lastBuf == null)
            {
                firstBuf = part;
                lastBuf = part;
            }
            else
            {
                lastBuf.nextBuf = part;
                part.prevBuf = lastBuf;
                lastBuf = part;
            }
            return;
        }
        while (true)
        {
            CachePart prev = null;
            for (CachePart p = firstBuf; p != null; p = p.nextBuf)
            {
                synchronized (p)
                {
                    // A donor must have no locks and no pending dirty range, so it is neither in
                    // use nor waiting for write-back.
                    if (p.locks == 0 && p.modEnd == 0)
                    {
                        // Reuse buffer
                        part.data = p.data;
                        // The donor loses its data and becomes unloaded, so its next lock reloads
                        // it from the file.
                        p.loaded = false;
                        p.data = null;
                        CachePart next = p.nextBuf;
                        // Unlink the donor; a null prev means it was the head.
                        if (prev == null)
                            firstBuf = next;
                        else
                        {
                            prev.nextBuf = next;
                            p.prevBuf = null;
                        }
                        if (next == null)
                            lastBuf = prev;
                        else
                        {
                            next.prevBuf = prev;
                            p.nextBuf = null;
                        }
                        // The list is empty here if the donor was its only member.
                        if (lastBuf == null)
                        {
                            firstBuf = part;
                            lastBuf = part;
                        }
                        else
                        {
                            lastBuf.nextBuf = part;
                            part.prevBuf = lastBuf;
                            lastBuf = part;
                        }
                        return;
                    }
                }
                prev = p;
            }
            // Wait for buffer to be unlocked
            waitingAllocators++;
            try
            {
                // Woken by unlock's notify; an interrupt is swallowed and the scan simply repeats.
                wait();
            }
            catch (InterruptedException ex)
            {
            }
            finally
            {
                waitingAllocators--;
            }
        }
    }

    /**
     * Drops one lock and moves part to the tail as most recently used. notify wakes a single
     * waiting alloc when the count reaches zero, and that alloc then rescans.
     */
    synchronized void unlock(CachePart part)
    {
        int n;
        synchronized (part)
        {
            n = --part.locks;
        }
        // Only the tail lacks a successor, so for any other part next is non-null below.
        if (part != lastBuf)
        {
            CachePart prev = part.prevBuf;
            CachePart next = part.nextBuf;
            if (prev == null)
            {
                firstBuf = next;
            }
            else
                prev.nextBuf = next;
            next.prevBuf = prev;
            // Add part to the end of the list
            lastBuf.nextBuf = part;
            part.prevBuf = lastBuf;
            part.nextBuf = null;
            lastBuf = part;
        }
        if (waitingAllocators > 0 && n == 0)
            notify();
    }
}
