/*
 * Interface for page-based file storage. It covers creating and deleting typed pages by
 * identifier, enumerating them through a consumer, compacting, flushing and closing. dump takes a
 * verbosity level drawn from the DUMP_ constants, with DUMP_ALL as the highest.
 */
package com.dravivik.util.file;

import java.io.BufferedWriter;
import java.io.IOException;

public interface FileModel
{
    int DUMP_INFO = 1000;

    int DUMP_FINE = 2000;

    int DUMP_FINER = 3000;

    int DUMP_FINEST = 4000;

    int DUMP_ALL = Integer.MAX_VALUE;

    boolean isClosed();

    void close() throws IOException;

    boolean isEmpty() throws IOException;

    boolean getPages(PageConsumer dst) throws IOException;

    int getPageCount() throws IOException;

    Page createPage(PageType type, int size) throws IOException;

    Page createPage(int id, PageType type, int size) throws IOException;

    void deletePage(Page page) throws IOException;

    void compact() throws IOException;

    long length() throws IOException;

    void flush() throws IOException;

    void dump(int level, BufferedWriter out) throws IOException;
}
