package com.dravivik.util.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Uncached file access straight over a random access file; every read and write goes to the file
 * at once.
 */
public final class DefaultFileAccess implements FileAccess
{
    private RandomAccessFile raf;

    private boolean closed;

    public DefaultFileAccess(RandomAccessFile raf)
    {
        this.raf = raf;
        this.closed = false;
    }

    @Override
    public long length() throws IOException
    {
        // The seek and the read or write below happen under one lock, so another thread's seek
        // cannot move the file pointer between them.
        synchronized (raf)
        {
            if (closed)
                throw fileIsClosed();
            return raf.length();
        }
    }

    @Override
    public void read(long pos, byte[] b, int off, int len) throws IOException
    {
        synchronized (raf)
        {
            if (closed)
                throw fileIsClosed();
            raf.seek(pos);
            raf.readFully(b, off, len);
        }
    }

    @Override
    public void write(long pos, byte[] b, int off, int len) throws IOException
    {
        synchronized (raf)
        {
            if (closed)
                throw fileIsClosed();
            raf.seek(pos);
            raf.write(b, off, len);
        }
    }

    /**
     * Nothing is held back, so there is nothing to write out.
     */
    @Override
    public void flush() throws IOException
    {
        // A closed access fails here as it does for reads and writes, even though there is nothing
        // to write.
        if (closed)
            throw fileIsClosed();
    }

    @Override
    public void close() throws IOException
    {
        synchronized (raf)
        {
            // A second close returns without error and leaves the file closed.
            if (closed)
                return;
            closed = true;
            raf.close();
        }
    }

    @Override
    public boolean isClosed()
    {
        return closed;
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
