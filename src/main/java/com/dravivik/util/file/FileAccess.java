package com.dravivik.util.file;

import java.io.IOException;

/**
 * Generic interface for file access.
 */
public interface FileAccess
{
    /**
     * Returns current length of file.
     *
     * @return File length.
     * @exception IOException I/O error.
     */
    public long length() throws IOException;

    /**
     * Reads data from file.
     *
     * @param pos File position.
     * @param b Target buffer.
     * @param off Buffer offset.
     * @param len Byte count.
     * @exception IOException I/O error.
     */
    public void read(long pos, byte[] b, int off, int len) throws IOException;

    /**
     * Writes data to file.
     *
     * @param pos File position.
     * @param b Source buffer.
     * @param off Buffer offset.
     * @param len Byte count.
     * @exception IOException I/O error.
     */
    public void write(long pos, byte[] b, int off, int len) throws IOException;

    /**
     * Flushes all data written to file.
     *
     * @exception IOException I/O error.
     */
    public void flush() throws IOException;

    /**
     * Closes access to file.
     *
     * @exception IOException I/O error.
     */
    public void close() throws IOException;

    /**
     * Checks if file access is closed.
     *
     * @return <code>true</code> if closed; <code>false</code> otherwise.
     */
    public boolean isClosed();
}
