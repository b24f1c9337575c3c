/*
 * Checks the model that spreads pages over files handed out by a Files registry in one temporary
 * directory. Every model here is opened with 2 and a per-file limit of 8192. Tests cover
 * round-robin placement with a new file once the first two fill, reopening, refusal of one page id
 * found in two files, compaction that deletes emptied files and tells the registry, and the
 * largest page a file takes. The registry records each added and removed file so tests can see
 * what the model asked for.
 */
package com.dravivik.util.file;

import static com.dravivik.util.file.TestPages.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiFileModelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Factory factory = new Factory();

    private MultiFileModel open(Files files) throws IOException
    {
        return new MultiFileModel(files, REGISTRY, factory, 2, 8192);
    }

    /**
     * Eight pages of 2000 bytes: three fit in a file, so the two first files fill and a third
     * comes from the registry.
     */
    private Page[] fill(MultiFileModel model) throws IOException
    {
        Page[] pages = new Page[8];
        for (int i = 0; i < pages.length; i++)
            pages[i] = page(model, -1, 2000);
        return pages;
    }

    @Test
    public void pagesGoRoundRobinAndReopen() throws IOException
    {
        Files files = new Files(tmp.getRoot());
        MultiFileModel model = open(files);
        // A fresh model has already asked for two files before any page exists.
        assertEquals(2, files.added.size());
        Page[] pages = fill(model);
        // Consecutive pages alternate between the two files, and a third file appears once both
        // are full.
        assertNotSame(pages[0].model, pages[1].model);
        assertSame(pages[0].model, pages[2].model);
        assertSame(pages[1].model, pages[3].model);
        assertEquals(3, files.added.size());
        assertEquals(3, tmp.getRoot().list().length);
        model.close();

        model = open(files);
        assertEquals(8, model.getPageCount());
        pages(model).forEach(TestPages::assertBytes);
        // After reopening, the next automatic id is 9, one past the highest stored id.
        assertEquals(9, model.createPage(TYPE, 10).getId());
        model.close();
    }

    @Test
    public void duplicatePageIdsAreRefused() throws IOException
    {
        // Two single-file models each store a page with id 5; opening both files as one store must
        // fail on that id.
        for (String name : new String[] { "a.pages", "b.pages" })
        {
            DefaultFileModel file = new DefaultFileModel(REGISTRY, factory, new File(tmp.getRoot(), name), 8192);
            page(file, 5, 10);
            file.close();
        }
        IOException ex = assertThrows(IOException.class, () -> open(new Files(tmp.getRoot())));
        assertTrue(ex.getMessage(), ex.getMessage().startsWith("Duplicate page identifier: 5"));
    }

    @Test
    public void compactDeletesEmptiedFilesAndStoreGoesOn() throws IOException
    {
        Files files = new Files(tmp.getRoot());
        MultiFileModel model = open(files);
        Page[] pages = fill(model);
        // Pages 7 and 8 are in the third file; every page of the two others goes, and page 7.
        List<File> emptied = new ArrayList<File>();
        // Pages 0 to 6 are deleted. The files of pages 0 and 1, the first two files, are recorded
        // because they end up empty.
        for (int i = 0; i < 7; i++)
        {
            if (i < 2)
                emptied.add(((DefaultFileModel) pages[i].model).getFile());
            model.deletePage(pages[i]);
        }
        long length = model.length();
        model.compact();
        // Compaction removes exactly the two emptied files from disk, from the dump and from the
        // registry. It shrinks the length and leaves the last page's bytes intact.
        assertEquals(new HashSet<File>(emptied), new HashSet<File>(files.removed));
        assertEquals(2, tmp.getRoot().list().length);
        assertEquals(2, dump(model, FileModel.DUMP_INFO).split("File: ").length - 1);
        assertTrue(model.length() < length);
        assertBytes(pages[7]);

        // The store goes on after compaction. Two new pages join page 8 for a count of 3, and the
        // added id is still found after reopening.
        Page added = page(model, -1, 2000);
        page(model, -1, 2000);
        model.flush();
        assertEquals(3, model.getPageCount());
        model.close();

        model = open(files);
        List<Page> found = pages(model);
        assertEquals(3, found.size());
        found.forEach(TestPages::assertBytes);
        assertTrue(found.stream().anyMatch(page -> page.getId() == added.getId()));
        model.close();
    }

    @Test
    public void pageOverFileLimitIsRefused() throws IOException
    {
        MultiFileModel model = open(new Files(tmp.getRoot()));
        // With the 8192 limit, 7168 bytes (8192 - 1024) are accepted and 7169 are refused with
        // IOException.
        assertThrows(IOException.class, () -> model.createPage(TYPE, 8192 - 1024 + 1));
        assertNotNull(model.createPage(TYPE, 8192 - 1024));
        model.close();
    }
}
