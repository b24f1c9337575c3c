/*
 * Spreads pages over several file models, one per registered file, each built by createFileModel
 * with a shared size limit. New pages go to a round-robin list of up to minFileCount models. A
 * model that refuses a page leaves that list, and another model or a newly created file takes its
 * place. At construction every page is enumerated to reject duplicate identifiers and to start new
 * identifiers above the highest seen. compact deletes files left empty, and the remaining
 * operations loop over all models.
 */
package com.dravivik.util.file;

import com.dravivik.util.collect.HashIntSet;
import com.dravivik.util.collect.IntSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiFileModel implements FileModel
{
    /**
     * Collects page ids while enumerating, stopping at the first id seen twice and tracking the
     * highest id.
     */
    protected static class PageChecker implements PageConsumer
    {
        protected IntSet pageIds;

        protected int hiPageId;

        protected Page duplicatePage;

        public PageChecker(int pageCount)
        {
            // Initial set capacity is two thirds of the page count, at least 2; for example, 30
            // pages give 20.
            int initSize = pageCount * 2 / 3;
            if (initSize < 2)
                initSize = 2;
            pageIds = new HashIntSet(initSize);
        }

        @Override
        public boolean consume(Page page)
        {
            int id = page.id;
            if (pageIds.contains(id))
            {
                duplicatePage = page;
                // Returning false makes MultiFileModel.getPages stop visiting further models.
                return false;
            }
            pageIds.add(id);
            if (id > hiPageId)
                hiPageId = id;
            return true;
        }
    }

    private Logger logger = Logger.getLogger(getClass().getName());

    private MultiFileRegistry fileRegistry;

    private PageTypeRegistry pageRegistry;

    private FileAccessFactory factory;

    /**
     * Passed to each file model; a positive value also caps page size.
     */
    private long fileSizeLimit;

    /**
     * Lower bound on the number of files and the exact length of robin.
     */
    private int minFileCount;

    private boolean closed;

    private FileModel[] models;

    private int modelCount;

    /**
     * Models that take new pages in turn; robinCount never exceeds minFileCount.
     */
    private FileModel[] robin;

    private int robinIndex;

    private int robinCount;

    private int maxPageSize;

    /**
     * Next id handed out, kept above every id seen or created so far.
     */
    private int nextPageId;

    public MultiFileModel(MultiFileRegistry fileRegistry, PageTypeRegistry pageRegistry, FileAccessFactory factory,
            int minFileCount, long fileSizeLimit)
            throws IOException
    {
        if (minFileCount < 1)
            minFileCount = 1;
        this.fileRegistry = fileRegistry;
        this.pageRegistry = pageRegistry;
        this.factory = factory;
        this.minFileCount = minFileCount;
        this.fileSizeLimit = fileSizeLimit;
        this.maxPageSize = Integer.MAX_VALUE;
        int overhead = 1024;
        // Only a positive limit caps pages, at 1024 bytes below the limit. A 65536-byte limit
        // allows pages up to 64512 bytes, and any limit of 1024 or less is rejected.
        if (fileSizeLimit > 0 && fileSizeLimit - overhead < maxPageSize)
        {
            this.maxPageSize = (int) fileSizeLimit - overhead;
            if (maxPageSize < 1)
                throw new IOException("Invalid file size limit: " + fileSizeLimit);
        }
        File[] files = fileRegistry.getFiles();
        modelCount = 0;
        // Ten spare slots past the existing and minimum files, so new files fit before
        // newFileModel must grow the array.
        models = new FileModel[files.length + minFileCount + 10];
        for (int i = 0; i < files.length; i++)
        {
            FileModel model = createFileModel(files[i]);
            models[modelCount++] = model;
        }
        while (modelCount < minFileCount)
            newFileModel();
        robin = new FileModel[minFileCount];
        robinIndex = 0;
        robinCount = 0;
        adjustRoundRobin();
        // Check pages
        int pageCount = getPageCount();
        PageChecker checker = new PageChecker(pageCount);
        getPages(checker);
        Page duplicatePage = checker.duplicatePage;
        if (duplicatePage != null)
        {
            // Releases the files opened so far.
            close();
            throw new IOException("Duplicate page identifier: " + duplicatePage.id + " -> " + duplicatePage);
        }
        // Ids start at 1; if the highest existing id is 41, the next is 42.
        nextPageId = 1;
        int hiPageId = checker.hiPageId;
        if (hiPageId >= nextPageId)
            nextPageId = hiPageId + 1;
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public synchronized void flush() throws IOException
    {
        for (int i = 0; i < modelCount; i++)
            models[i].flush();
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (closed)
            return;
        closed = true;
        for (int i = 0; i < modelCount; i++)
            models[i].close();
        models = null;
        robin = null;
    }

    @Override
    public synchronized boolean isEmpty() throws IOException
    {
        for (int i = 0; i < modelCount; i++)
            if (!models[i].isEmpty())
                return false;
        return true;
    }

    @Override
    public synchronized boolean getPages(PageConsumer dst) throws IOException
    {
        for (int i = 0; i < modelCount; i++)
            if (!models[i].getPages(dst))
                return false;
        return true;
    }

    @Override
    public int getPageCount() throws IOException
    {
        int num = 0;
        for (int i = 0; i < modelCount; i++)
            num += models[i].getPageCount();
        return num;
    }

    @Override
    public synchronized void deletePage(Page page) throws IOException
    {
        // Delegates to the model the page itself records, with no lookup in models.
        page.model.deletePage(page);
    }

    @Override
    public synchronized void compact() throws IOException
    {
        boolean fine = logger.isLoggable(Level.FINE);
        boolean finer = logger.isLoggable(Level.FINER);
        for (int i = 0; i < modelCount; i++)
        {
            FileModel model = models[i];
            // Only non-empty models are compacted, and they are then checked again for emptiness.
            boolean empty = model.isEmpty();
            if (!empty)
            {
                model.compact();
                empty = model.isEmpty();
            }
            if (empty)
            {
                // All pages in model are deleted.
                // Remove file from ensemble.
                if (finer)
                    logger.finer("File model is empty: " + model);
                File file = getFile(model);
                if (fine)
                    logger.fine("Deleting empty file: " + file);
                model.close(); // Close the file model.
                fileRegistry.removeFile(file);
                file.delete();
                // Shifts later models left over the removed slot; i-- makes the loop visit the
                // model moved into slot i.
                System.arraycopy(models, i + 1, models, i, --modelCount - i);
                models[modelCount] = null;
                i--;
            }
        }
        // The deleted files leave the round robin list, which is refilled as the constructor does.
        while (modelCount < minFileCount)
            newFileModel();
        robinIndex = 0;
        robinCount = 0;
        adjustRoundRobin();
    }

    @Override
    public synchronized long length() throws IOException
    {
        long len = 0;
        for (int i = 0; i < modelCount; i++)
            len += models[i].length();
        return len;
    }

    @Override
    public synchronized void dump(int level, BufferedWriter out) throws IOException
    {
        for (int i = 0; i < modelCount; i++)
            models[i].dump(level, out);
    }

    @Override
    public synchronized Page createPage(PageType type, int size) throws IOException
    {
        return createPage(-1, type, size);
    }

    @Override
    public synchronized Page createPage(int id, PageType type, int size) throws IOException
    {
        if (type == null)
            throw new IOException("Invalid page type specified: " + type);
        if (size < 0)
            throw new IOException("Invalid page size specified: " + size);
        if (size > maxPageSize)
            throw new IOException("Maximum page size exceeded: " + size + " > " + maxPageSize);
        // An id of 0 or below gets the next free id. An explicit id at or above nextPageId moves
        // it past that id, so id 100 makes it 101.
        if (id <= 0)
            id = nextPageId++;
        else if (id >= nextPageId)
            nextPageId = id + 1;
        // Use round robin scheme to select file to write to...
        // ...try current file
        Page page = robin[robinIndex].createPage(id, type, size);
        // A null page means the model declined. On success the turn advances, so with 3 entries,
        // index 2 wraps to 0.
        if (page != null)
        {
            robinIndex = (robinIndex + 1) % robinCount;
            return page;
        }
        // ...remove current from robin list
        int n = robinCount - robinIndex - 1;
        // Closes the gap. With robin [A,B,C] and index 1, n=1 copies C into slot 1, leaving [A,C]
        // once the count drops to 2.
        if (n > 0)
            System.arraycopy(robin, robinIndex + 1, robin, robinIndex, n);
        robinCount--;
        robin[robinCount] = null;
        // ...try other files in the round robin list
        for (int i = robinCount - 1; i >= 0; i--)
        {
            // Remaining entries are tried from the end; a hit restarts the turns at index 0.
            page = robin[i].createPage(id, type, size);
            if (page != null)
            {
                robinIndex = 0;
                return page;
            }
        }
        // ...select existing file to write to not in the round robin list
        for (int i = modelCount - 1; i >= 0; i--)
        {
            // Models are tried from the highest index down. The first that accepts is appended to
            // robin, which has room because one entry was just removed.
            page = models[i].createPage(id, type, size);
            if (page != null)
            {
                robin[robinCount++] = models[i]; // Add file to round robin list
                if (robinCount < minFileCount)
                    adjustRoundRobin();
                return page;
            }
        }
        // ...create a new file
        FileModel model = newFileModel();
        robin[robinCount++] = model; // Add to round robin list
        if (robinCount < minFileCount)
            adjustRoundRobin();
        return model.createPage(id, type, size);
    }

    protected synchronized FileModel newFileModel() throws IOException
    {
        File newFile = fileRegistry.newFile();
        // Refuses a path that already exists on disk.
        if (newFile.exists())
            throw new IOException("New file already exists: " + newFile);
        FileModel model = createFileModel(newFile);
        if (model == null)
            throw new IOException("Unable to create new file: " + newFile);
        // Grows by ten slots when full.
        if (modelCount >= models.length)
        {
            FileModel[] arr = new FileModel[modelCount + 10];
            System.arraycopy(models, 0, arr, 0, modelCount);
            models = arr;
        }
        models[modelCount++] = model;
        // The registry learns of the file only after its model was built, so a failure above
        // leaves the file unregistered.
        fileRegistry.addFile(newFile);
        return model;
    }

    protected synchronized FileModel createFileModel(File file) throws IOException
    {
        // Every model built here is a DefaultFileModel, which the cast in getFile relies on.
        return new DefaultFileModel(pageRegistry, factory, file, fileSizeLimit);
    }

    protected File getFile(FileModel model)
    {
        DefaultFileModel def = (DefaultFileModel) model;
        return def.getFile();
    }

    /**
     * Fills robin up to minFileCount with models not already in it, taking the highest model
     * indexes first. With minFileCount 2, robin [M3] and models M0..M3, it adds M2. It stops early
     * when models run out.
     */
    protected void adjustRoundRobin()
    {
        // Copy available files to round robin list.
        // ...calculate number of files to add
        int n = minFileCount - robinCount;
        if (n < 1)
            return; // Nothing to do
        // ...create set with files currently in round robin list
        HashSet set = new HashSet(minFileCount);
        for (int i = 0; i < robinCount; i++)
            set.add(robin[i]);
        // ...copy files from models not in round robin set
        int z = modelCount - 1;
        for (int i = 0; i < n; i++)
        {
            while (z >= 0)
            {
                FileModel m = models[z--];
                if (!set.contains(m))
                {
                    // Model not in round robin list: Copy.
                    robin[robinCount++] = m;
                    break;
                }
            }
            if (z < 0)
                return;
        }
    }
}
