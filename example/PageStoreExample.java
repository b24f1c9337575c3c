/*
 * Opens a page store over the *.pages files of the directory named by the first argument, adds one
 * page per further argument holding that word's UTF-8 bytes, then reads every page back and prints
 * it by ascending page id. A directory-listing registry tells the multi-file model which files
 * exist and which name to use next. A lambda registry maps only type id 1 to TEXT, and each opened
 * file gets a cached access drawing from one shared pool. The model is closed only after all
 * reads.
 */
import com.dravivik.util.file.CachePool;
import com.dravivik.util.file.CachedFileAccess;
import com.dravivik.util.file.FileAccessFactory;
import com.dravivik.util.file.MultiFileModel;
import com.dravivik.util.file.MultiFileRegistry;
import com.dravivik.util.file.Page;
import com.dravivik.util.file.PageType;
import com.dravivik.util.file.PageTypeRegistry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stores each word after the directory as a page of a page store in that directory, then prints
 * every page of the store, those of earlier runs too.
 */
public class PageStoreExample
{
    /**
     * Adds nothing to Page; it only gives pages of type 1 their own class.
     */
    static class TextPage extends Page
    {
    }

    /**
     * Both the load path and the create path return an empty TextPage, so loadPage takes nothing
     * from the file handle it is given.
     */
    static final PageType TEXT = new PageType(1)
    {
        @Override
        public Page loadPage(RandomAccessFile raf)
        {
            return new TextPage();
        }

        @Override
        public Page createPage()
        {
            return new TextPage();
        }
    };

    /**
     * The store's files are the directory's *.pages files.
     */
    static class DirectoryRegistry implements MultiFileRegistry
    {
        private File dir;

        DirectoryRegistry(File dir)
        {
            this.dir = dir;
        }

        @Override
        public File[] getFiles()
        {
            // Only the name suffix is checked. Sorting by pathname keeps the order stable across
            // runs, e.g. store10.pages sorts before store2.pages.
            File[] files = dir.listFiles((d, name) -> name.endsWith(".pages"));
            Arrays.sort(files);
            return files;
        }

        @Override
        public File newFile()
        {
            // Returns the first store<i>.pages counting from 1 that is not on disk. With store1
            // and store2 present it returns store3, and a number freed by a deleted file is used
            // again.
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
            // The directory itself lists the files
        }

        @Override
        public void removeFile(File file)
        {
            // The directory itself lists the files
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.out.println("usage: PageStoreExample <directory> [word ...]");
            return;
        }
        File dir = new File(args[0]);
        // The directory must exist before the registry lists it; on an existing directory mkdirs
        // changes nothing.
        dir.mkdirs();
        CachePool pool = new CachePool(4096, 16);
        // Every file the model opens is wrapped in a cached access over this one pool.
        FileAccessFactory factory = raf -> new CachedFileAccess(raf, pool);
        // Any id but TEXT's maps to null; the tests show such pages load as UnknownPage, whose
        // reads throw IOException.
        PageTypeRegistry types = typeId -> typeId == TEXT.getTypeId() ? TEXT : null;
        // The tests open the model with the same argument order and see two files added at once,
        // with the last value capping each file, here 1 << 20 = 1,048,576 bytes.
        MultiFileModel model = new MultiFileModel(new DirectoryRegistry(dir), types, factory, 2, 1 << 20);
        for (int i = 1; i < args.length; i++)
        {
            byte[] b = args[i].getBytes(StandardCharsets.UTF_8);
            // The page is sized to the word's encoded length, so the single write at offset 0
            // fills it exactly.
            Page page = model.createPage(TEXT, b.length);
            page.write(0, b, 0, b.length);
        }
        List<Page> pages = new ArrayList<Page>();
        model.getPages(pages::add);
        // Sorting by id makes the output order independent of which file holds each page.
        pages.sort(Comparator.comparingInt(Page::getId));
        for (Page page : pages)
        {
            byte[] b = new byte[page.length()];
            page.read(0, b, 0, b.length);
            System.out.println(page.getId() + ": " + new String(b, StandardCharsets.UTF_8));
        }
        model.close();
    }
}
