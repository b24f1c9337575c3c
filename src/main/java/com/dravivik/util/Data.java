/*
 * Packs ints and longs into byte arrays and reads them back. The long methods reuse the int ones,
 * putting the high half at off and the low half at off + 4.
 */
package com.dravivik.util;

/**
 * Reads and writes int and long values in byte arrays, big-endian as java.io.DataOutput.
 */
public final class Data
{
    private Data()
    {
    }

    public static int getInt(byte[] b, int off)
    {
        // Masking with 0xFF stops sign extension, e.g. bytes FF 00 00 01 give 0xFF000001.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static void setInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    public static long getLong(byte[] b, int off)
    {
        // The mask keeps a negative low half, such as -1 -> 0xFFFFFFFFL, from filling the high 32
        // bits.
        return (long) getInt(b, off) << 32 | (getInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void setLong(byte[] b, int off, long v)
    {
        setInt(b, off, (int) (v >>> 32));
        setInt(b, off + 4, (int) v);
    }
}
