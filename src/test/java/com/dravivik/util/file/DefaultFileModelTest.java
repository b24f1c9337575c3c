/*
 * Exercises a single-file page model with one temporary file per test. Tests cover pages written
 * and read back after reopening, holes left by deletion and refilled, compaction, the size limit,
 * detection of writes that skipped a flush, the dump format and argument checks. Every model here
 * uses one Factory, so the cached access of the most recently opened file is factory.last. Page
 * bytes are derived from the page id, so assertBytes after reopen checks both content and
 * identity.
 */
package com.dravivik.util.file;

import static com.dravivik.util.file.TestPages.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileModelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Factory factory = new Factory();

    private DefaultFileModel open(File file, long sizeLimit) throws IOException
    {
        return new DefaultFileModel(REGISTRY, factory, file, sizeLimit);
    }

    @Test
    public void pagesAreWrittenReadAndReopened() throws IOException
    {
        File file = new File(tmp.getRoot(), "one.pages");
        DefaultFileModel model = open(file, DefaultFileModel.UNLIMITED);
        // Passing -1 lets the model choose the id, and 40 asks for id 40. Reopening finds ids 1,
        // 40 and 41, so the automatic id after 40 is one past the highest in use, not the gap at
        // 2.
        page(model, -1, 3000);
        page(model, 40, 1500);
        page(model, -1, 10);
        model.close();

        model = open(file, DefaultFileModel.UNLIMITED);
        List<Page> pages = pages(model);
        assertEquals(3, pages.size());
        assertEquals(1, pages.get(0).getId());
        assertEquals(40, pages.get(1).getId());
        assertEquals(41, pages.get(2).getId());
        assertEquals(1500, pages.get(1).length());
        for (Page page : pages)
        {
            assertEquals(TYPE.getTypeId(), page.getType());
            assertBytes(page);
        }
        model.check();
        model.close();

        // This registry knows no type, so the stored page comes back as UnknownPage and reading it
        // throws.
        model = new DefaultFileModel(typeId -> null, factory, file, DefaultFileModel.UNLIMITED);
        Page unknown = pages(model).get(0);
        assertTrue(unknown instanceof UnknownPage);
        assertThrows(IOException.class, () -> unknown.read(0, new byte[1], 0, 1));
        model.close();
    }

    @Test
    public void newModelLengthIsItsFileSize() throws IOException
    {
        File file = new File(tmp.getRoot(), "empty.pages");
        DefaultFileModel model = open(file, DefaultFileModel.UNLIMITED);
        // Flushing first puts everything held in the cache into the file before the sizes are
        // compared. Even a model with no pages has a positive length.
        model.flush();
        assertEquals(file.length(), model.length());
        assertTrue(model.length() > 0);
        model.close();
    }

    @Test
    public void deletedPageLeavesHoleThatSmallerPageTakes() throws IOException
    {
        File file = new File(tmp.getRoot(), "hole.pages");
        DefaultFileModel model = open(file, DefaultFileModel.UNLIMITED);
        page(model, -1, 2000);
        Page middle = page(model, -1, 2000);
        page(model, -1, 2000);
        // The length is taken before deleting. The 500-byte page fits the 2000-byte hole, so the
        // length does not grow.
        long length = model.length();
        model.deletePage(middle);
        assertTrue(dump(model, FileModel.DUMP_INFO).contains("Hole: "));
        Page small = page(model, -1, 500);
        assertEquals(length, model.length());
        model.check();
        model.close();

        model = open(file, DefaultFileModel.UNLIMITED);
        assertEquals(3, model.getPageCount());
        // After reopening, getPages yields the small page second, where the deleted middle page
        // was.
        assertEquals(small.getId(), pages(model).get(1).getId());
        pages(model).forEach(TestPages::assertBytes);
        model.check();
        model.close();
    }

    @Test
    public void compactMovesPagesPastEveryHole() throws IOException
    {
        File file = new File(tmp.getRoot(), "compact.pages");
        DefaultFileModel model = open(file, DefaultFileModel.UNLIMITED);
        Page[] pages = new Page[6];
        for (int i = 0; i < pages.length; i++)
            pages[i] = page(model, -1, 3000);
        // Ids 2, 4 and 6 are deleted. After compaction there is no hole, and the survivors 1, 3
        // and 5 satisfy (id - 1) % 2 == 0.
        model.deletePage(pages[1]);
        model.deletePage(pages[3]);
        model.deletePage(pages[5]);
        model.check();
        model.compact();
        model.check();
        assertFalse(dump(model, FileModel.DUMP_INFO).contains("Hole: "));
        assertEquals(file.length(), model.length());
        pages(model).forEach(TestPages::assertBytes);
        model.close();

        model = open(file, DefaultFileModel.UNLIMITED);
        assertEquals(3, model.getPageCount());
        for (Page page : pages(model))
        {
            assertEquals(0, (page.getId() - 1) % 2);
            assertBytes(page);
        }
        model.close();
    }

    @Test
    public void sizeLimitLeavesNoRoomForAnotherPage() throws IOException
    {
        // With a 4096-byte limit the 3000-byte page fits but a further 1000 bytes do not.
        // createPage then returns null instead of throwing, and the count stays at 1.
        DefaultFileModel model = open(new File(tmp.getRoot(), "full.pages"), 4096);
        assertNotNull(model.createPage(TYPE, 3000));
        assertNull(model.createPage(TYPE, 1000));
        assertEquals(1, model.getPageCount());
        model.close();
    }

    @Test
    public void unflushedPageWriteIsRefusedOnReopen() throws IOException
    {
        File file = new File(tmp.getRoot(), "dirty.pages");
        DefaultFileModel model = open(file, DefaultFileModel.UNLIMITED);
        Page page = page(model, -1, 100);
        model.flush();
        // The write follows the flush, and the access is then closed behind the model's back, so
        // reopening finds one page still marked dirty.
        page.write(0, new byte[10], 0, 10);
        // The bytes reach the file, the model's clean flags do not.
        factory.last.close();
        StreamCorruptedException ex = assertThrows(StreamCorruptedException.class,
                () -> open(file, DefaultFileModel.UNLIMITED));
        assertTrue(ex.getMessage(), ex.getMessage().contains("dirty pages=1"));
    }

    @Test
    public void dumpListsPagesHolesFooterAndHexRows() throws IOException
    {
        DefaultFileModel model = open(new File(tmp.getRoot(), "dump.pages"), DefaultFileModel.UNLIMITED);
        Page first = model.createPage(TYPE, 40);
        first.write(0, "ABCD".getBytes(), 0, 4);
        model.deletePage(page(model, -1, 64));
        page(model, -1, 8);
        String info = dump(model, FileModel.DUMP_INFO);
        // Page 1's data ends at 254 + 40 = 294. Page 3's data starts 17 bytes later at 311 and
        // ends at 319, and the 56-byte hole runs to the footer at 375. The deleted 64-byte page
        // therefore spanned 294 to 375, with the same 17 bytes ahead of its data.
        assertTrue(info, info.contains("Page: type=0x7, id=1, ofs=254, len=40"));
        assertTrue(info, info.contains("Page: type=0x7, id=3, ofs=311, len=8\nHole: ofs=319, len=56"));
        assertTrue(info, info.contains("Footer: ofs=375, len=14"));
        // DUMP_INFO leaves out hex rows. DUMP_FINEST shows the ASCII bytes of ABCD as 41424344
        // next to the text.
        assertFalse(info, info.contains("41424344"));
        String finest = dump(model, FileModel.DUMP_FINEST);
        assertTrue(finest, finest.contains("41424344 "));
        assertTrue(finest, finest.contains("ABCD"));
        model.close();
    }

    @Test
    public void invalidArgumentsAreRefused() throws IOException
    {
        DefaultFileModel model = open(new File(tmp.getRoot(), "bad.pages"), DefaultFileModel.UNLIMITED);
        // A null type, a negative size, a write past the end (5 + 6 > 10) and a negative offset
        // all throw IOException, and none of them adds a page. A pool size of 1023 is refused,
        // while 1024 is accepted elsewhere.
        assertThrows(IOException.class, () -> model.createPage(null, 10));
        assertThrows(IOException.class, () -> model.createPage(TYPE, -1));
        Page page = model.createPage(TYPE, 10);
        assertThrows(IOException.class, () -> page.write(5, new byte[6], 0, 6));
        assertThrows(IOException.class, () -> page.write(-1, new byte[1], 0, 1));
        assertEquals(1, model.getPageCount());
        model.close();
        assertThrows(IllegalArgumentException.class, () -> new CachePool(1023, 4));
    }
}
