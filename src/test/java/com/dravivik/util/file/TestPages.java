/*
 * Shared fixtures for the page file tests: a page type with id 7 whose pages are empty anonymous
 * subclasses, a registry that knows only that type, a factory that wraps each file in a cached
 * access over one pool and remembers the latest, and a directory registry that records additions
 * and removals. Helpers fill a page with bytes derived from its id, check them back, collect a
 * model's pages and render a dump as text.
 */
package com.dravivik.util.file;

import static org.junit.Assert.assertArrayEquals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a caller hands in: a page type, its registry, a cached file access factory and a registry
 * of files in one directory.
 */
final class TestPages
{
    static final PageType TYPE = new PageType(7)
    {
        @Override
        public Page loadPage(RandomAccessFile raf)
        {
            return new Page()
            {
            };
        }

        @Override
        public Page createPage()
        {
            return new Page()
            {
            };
        }
    };

    static final PageTypeRegistry REGISTRY = typeId -> typeId == TYPE.getTypeId() ? TYPE : null;

    static final class Factory implements FileAccessFactory
    {
        /**
         * One pool serves every access this factory creates.
         */
        final CachePool pool = new CachePool(1024, 4);

        /**
         * Holds the most recent access so a test can close a file behind its model's back.
         */
        CachedFileAccess last;

        @Override
        public FileAccess createFileAccess(RandomAccessFile raf) throws IOException
        {
            last = new CachedFileAccess(raf, pool);
            return last;
        }
    }

    static final class Files implements MultiFileRegistry
    {
        final File dir;

        final List<File> added = new ArrayList<File>();

        final List<File> removed = new ArrayList<File>();

        Files(File dir)
        {
            this.dir = dir;
        }

        @Override
        public File[] getFiles()
        {
            // No filter is applied, so every file in the directory is handed to the model.
            File[] files = dir.listFiles();
            Arrays.sort(files);
            return files;
        }

        @Override
        public File newFile()
        {
            // Returns the first store<i>.pages counting from 1 that is not on disk.
            for (int i = 1;; i++)
            {
                File file = new File(dir, "store" + i + ".pages");
                if (!file.exists())
                    return file;
            }
        }

        @Override
        public void addFile(File file)
        {
            added.add(file);
        }

        @Override
        public void removeFile(File file)
        {
            removed.add(file);
        }
    }

    static byte[] bytes(int seed, int len)
    {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++)
            b[i] = (byte) (seed * 31 + i);
        return b;
    }

    static Page page(FileModel model, int id, int size) throws IOException
    {
        Page page = model.createPage(id, TYPE, size);
        // The seed is the id the model assigned, so a requested id of -1 still gives bytes that
        // assertBytes can rebuild.
        page.write(0, bytes(page.getId(), size), 0, size);
        return page;
    }

    static void assertBytes(Page page)
    {
        byte[] b = new byte[page.length()];
        try
        {
            page.read(0, b, 0, b.length);
        }
        catch (IOException ex)
        {
            // The IOException is wrapped unchecked so that assertBytes can be passed to forEach.
            throw new AssertionError(ex);
        }
        assertArrayEquals("page " + page.getId(), bytes(page.getId(), b.length), b);
    }

    static List<Page> pages(FileModel model) throws IOException
    {
        List<Page> list = new ArrayList<Page>();
        model.getPages(list::add);
        return list;
    }

    static String dump(FileModel model, int level) throws IOException
    {
        StringWriter text = new StringWriter();
        model.dump(level, new BufferedWriter(text));
        return text.toString();
    }
}
