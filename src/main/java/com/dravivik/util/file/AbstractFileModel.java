/*
 * Base for file models, declaring the byte-read and page-write hooks that Page delegates to.
 */
package com.dravivik.util.file;

import java.io.IOException;

public abstract class AbstractFileModel implements FileModel
{
    protected abstract void read(long pos, byte[] b, int off, int len) throws IOException;
    protected abstract void write(Page page, int pos, byte[] b, int off, int len) throws IOException;
}
