/*
 * Creates a FileAccess over a given RandomAccessFile.
 */
package com.dravivik.util.file;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface FileAccessFactory
{
    FileAccess createFileAccess(RandomAccessFile raf) throws IOException;
}
