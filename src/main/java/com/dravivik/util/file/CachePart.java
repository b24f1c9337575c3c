/*
 * One fixed-size slice of a cached file, starting at offset. It holds a pool-supplied buffer, a
 * lock count, a loaded flag and the half-open range of bytes changed since the last write-back.
 */
package com.dravivik.util.file;

final class CachePart
{
    long offset;

    int locks;

    boolean loaded;

    byte[] data;

    int modStart;

    int modEnd;

    CachePart nextMod;

    CachePart prevBuf;

    CachePart nextBuf;

    public CachePart(long offset)
    {
        this.offset = offset;
    }

    public void write(byte[] b, int off, int pos, int len)
    {
        System.arraycopy(b, off, data, pos, len);
        int end = pos + len;
        synchronized (this)
        {
            // An empty range is replaced; this includes the 0,0 that the writer resets it to.
            // Otherwise the range is widened: [100,200) plus a 20-byte write at 50 gives [50,200).
            if (modStart < modEnd)
            {
                if (pos < modStart)
                    modStart = pos;
                if (end > modEnd)
                    modEnd = end;
            }
            else
            {
                modStart = pos;
                modEnd = end;
            }
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + "[offset=" + offset + "]";
    }
}
