package com.dravivik.util.file;

import com.dravivik.util.Data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a file model.
 *
 * It contains pages of objects in the file.
 */
public class DefaultFileModel extends AbstractFileModel {
    // File structure
    //===============
    // File Header
    //===============
    // File Magic [byte[4]]
    // Description Header Length [byte[4]]
    // Standard Header
    //   Header Start [byte=13]
    //   Description [byte[DescrHeaderLen]] (ASCII-7)
    //   Header End [byte=26]
    // FileHeader Magic [byte[4]]
    // Header Length [byte[4]]
    // File Version [byte[4]]
    // State Id [byte]
    // Header Reserved [byte=0]
    // Creation Time [byte[8]] (millies)
    // Last Update Time [byte[8]] (millies)
    //===============
    // Page Header
    //===============
    // Page Dirty Flag [byte[1]] (dirty=-1)
    // Page Magic [byte[4]]
    // Page Type [byte[4]]
    // Page Id [byte[4]]
    // Data Length [byte[4]]
    //===============
    // Hole Header
    //===============
    // Hole Dirty Flag [byte[1]] (dirty=-1)
    // Hole Magic [byte[4]]
    // Data Length [byte[8]]
    //===============
    // Page Docs + Holes
    //===============
    // Page data [byte[]]
    // Holes data [byte[]]
    //===============
    // File Footer
    //===============
    // File Footer Dirty Flag [byte[1]] (dirty=-1)
    // File Footer Magic [byte[4]]
    // Page Count [byte[4]]
    // Hole Count [byte[4]]
    // End of Footer [byte=26]

    public static final int FILE_MAGIC = 0x19760118;
    public static final int FILE_VERSION = 0x0001;

    public static final int HEADER_MAGIC = 0xA000000A;
    public static final int FOOTER_MAGIC = 0xF000000F;
    public static final int PAGE_MAGIC   = 0x13579BDF;
    public static final int HOLE_MAGIC   = 0x10203040;

    public static final byte CLEAN = 0x00;
    public static final byte DIRTY = (byte)0xFF;

    /** Unlimited file size */
    public static final long UNLIMITED = -1L;
    public static final int MAX_DESCR_LENGTH = 0x7FFF;

    private static final int FOOTER_LENGTH = 4+4+4+2;
    private static final int HOLE_HEADER_LENGTH = 1+4+8;
    private static final int PAGE_HEADER_LENGTH = 1+4+4+4+4;

    private static final int HEAD_BUFFER_SIZE = 20;

    private static final char HEX[] = "0123456789abcdef".toCharArray();

    // Members
    //========

    private Logger logger = Logger.getLogger(getClass().getName());

    private boolean closed; //< system closed state
    private boolean readOnly; //< read-only mode
    private long createTime; //< time of model creation
    private long lastUpdate; //< model last update time
    private byte descr[]; //< model description

    private File file; //< file reference
    private FileAccess access; //< low-level file access
    private FileAccessFactory factory; //< factory for low-level file access
    private PageTypeRegistry registry; //< page type registry

    private long sizeLimit; //< file size limit
    private long length; //< file length
    private long firstOffset; //< first page offset
    private long footerOffset; //< file footer offset
    private int pageCount; //< page count
    private Page firstPage; //< first page
    private Page lastPage; //< last page
    private int nextPageId; //< next ID to assign to new page

    private int holeCount; //< hole count
    private Hole firstHole; //< first unused data area
    private Hole lastHole; //< last unused data area

    private List modPages; //< modified pages
    private List modHoles; //< modified holes
    private boolean modFooter; //< footer is modified

    private byte[] buf; //< temporary buffer

    /**
     * An unused section of a file.
     */
    protected static class Hole {
        Hole prev; //< previous hole
        Hole next; //< next hole
        long offset; //< start offset of the hole
        long size; //< size of the hole
        Page prevPage; //< previous page
        boolean mod; //< modified flag

        /**
         * Create new hole.
         *
         * @param offset offset.
         * @param size size.
         */
        public Hole(long offset, long size) {
            this.offset = offset;
            this.size = size;
        }

        /**
         * Creates string representation of the Hole.
         *
         * @return string representation of the Hole.
         */
        public String toString() {
            return super.toString() + "[offset=" + offset + ", size=" + size + "]";
        }
    }


    public DefaultFileModel(PageTypeRegistry registry, 
            FileAccessFactory factory, File file, long sizeLimit) 
            throws IOException 
    {
        this(registry, factory, file, sizeLimit, false);
    }

    /**
     * Constructs new FileModel.
     *
     * @param registry registry of page types.
     * @param factory factory of low-level file access.
     * @param file file to open or create.
     * @param sizeLimit maximal size of the file or UNLIMITED.
     * @param readOnly whether the file is opened read-only.
     * @throws IOException if an I/O error occurs.
     */
    protected DefaultFileModel(PageTypeRegistry registry, FileAccessFactory factory, 
            File file, long sizeLimit, boolean readOnly) 
            throws IOException 
    {
        boolean exists = file.exists();

        // Set up file open/model/access parameters
        this.readOnly = readOnly;
        this.file = file; 
        this.factory = factory;
        this.registry = registry;
        this.sizeLimit = sizeLimit;

        // Open random access (low-level) file
        RandomAccessFile raf = openRandomAccessFile();
        access = factory.createFileAccess(raf);
        length = access.length();

        // Initialize members
        closed = false;
        pageCount = 0;
        holeCount = 0;
        nextPageId = 1;
        footerOffset = -1;
        modPages = new LinkedList();
        modHoles = new LinkedList();
        buf = new byte[HEAD_BUFFER_SIZE];

        if(exists) {
            // Read existing file structure,
            // releasing the file if it is refused
            try {
                readFileStructure(raf);
            } catch(IOException ex) {
                access.close();
                throw ex;
            }
        } else {
            // Write new file structure for
            // this new empty file model
            writeFileStructure();
        }
    }

    private RandomAccessFile openRandomAccessFile() throws IOException {
        String mode = readOnly?"r":"rw";
        return new RandomAccessFile(file, mode);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Synchronizes model on the disk device.
     *
     * @throws IOException if an error occurs.
     */
    public synchronized void flush() throws IOException {
        access.flush();
        boolean mod = false;

        // Write dirty pages
        if(!modPages.isEmpty()) {
            mod = true;
            Iterator i = modPages.iterator();
            while(i.hasNext()) {
                Page page = (Page)i.next();
                page.mod = false;
                writePageDirtyFlag(page, CLEAN);
            }
            modPages.clear();
        }

        // Write dirty holes
        if(!modHoles.isEmpty()) {
            mod = true;
            Iterator i = modHoles.iterator();
            while(i.hasNext()) {
                Hole hole = (Hole)i.next();
                hole.mod = false;
                writeHoleDirtyFlag(hole, CLEAN);
            }
            modHoles.clear();
        }

        // Write file footer
        if(modFooter) {
            mod = true;
            writeFooterDirtyFlag(CLEAN);
        }

        // Synchronize file state
        if(mod) {
            lastUpdate = System.currentTimeMillis();
            access.flush();
        }
    }

    /**
     * Synchronizes model on the disk device and closes underlying file.
     *
     * @throws IOException if an error occurs.
     */
    public synchronized void close() throws IOException {
        if(closed) return; // already closed

        // Flush all changes
        try {
            flush();
        } finally {
            // Mark closed
            closed = true;
            footerOffset = -1;
            createTime = 0;
            lastUpdate = 0;

            // Close file access, even if the flush failed
            access.close();
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    /**
     * Reads bytes from the model.
     *
     * @param pos absolute byte position.
     * @param b the data buffer to read into.
     * @param off the start offset of the data within buffer.
     * @param len the length in bytes to read.
     * @throws IOException if an I/O error occurs.
     */
    protected void read(long pos, byte[] b, int off, int len) 
            throws IOException 
    {
        access.read(pos, b, off, len);
    }

    /**
     * Updates page data.
     *
     * @param page page type.
     * @param pos position relative to the page data (not byte stream).
     * @param b data buffer to store bytes from.
     * @param off the start offset in the data buffer.
     * @param len the number of bytes to write inside the page.
     * @throws IOException if an I/O error occurs.
     */
    protected void write(Page page, int pos, byte[] b, int off, int len) 
            throws IOException 
    {
        // Verify write parameters
        if(pos < 0)
            throw new IOException("Invalid page position: " + pos);
        if(pos+len > page.length)
            throw new IOException("Invalid page position: " 
                    + (pos+len-1) + " >= " + page.length);

        // Synchronize with model
        synchronized(this) {
            long ofs = page.offset+pos;

            if(!page.mod) {
                // Verify write capability
                if(readOnly)
                    throw new IOException("File model is read-only: " + this);

                // Mark page as modified and
                // write page dirty flag
                page.mod = true;
                modPages.add(page);

                writePageDirtyFlag(page, DIRTY);
            }

            // Write bytes to the underlying file access
            // before compact() can move the page
            access.write(ofs, b, off, len);
        }
    }

    public synchronized boolean isEmpty() throws IOException {
        return pageCount < 1;
    }

    /**
     * Passes all pages to the given consumer.
     *
     * @param dst consumer of the pages.
     * @return false if the consumer stopped the iteration, true otherwise.
     * @throws IOException if an I/O error occurs.
     */
    public synchronized boolean getPages(PageConsumer dst) throws IOException {
        for(Page page = firstPage; page != null; page = page.next) {
            if(!dst.consume(page))
                return false;
        }
        return true;
    }

    /**
     * Returns total model page count.
     *
     * @return total model page count.
     * @throws IOException if an I/O error occurs.
     */
    public synchronized int getPageCount() throws IOException {
        return pageCount;
    }

    /**
     * Creates new page.
     *
     * @param type page type.
     * @param size page size.
     * @return new page.
     * @throws IOException if an I/O error occurs.
     */
    public Page createPage(PageType type, int size) 
            throws IOException 
    {
        // Create page with given type and full length
        return createPage(-1, type, size);
    }

    /**
     * Creates new page.
     *
     * @param id desired page id (if <= 0 auto-generate)
     * @param type page type
     * @param size page size
     * @return created page
     * @throws IOException if an I/O error occurs
     */
    public Page createPage(int id, PageType type, int size) 
            throws IOException 
    {
        if(type == null)
            throw new IOException("Invalid page type specified: " + type);
        if(size < 0)
            throw new IOException("Invalid page size specified: " + size);

        // Instantiate and configure a page
        Page page = type.createPage();

        // Synchronize with the model
        synchronized(this) {
            if(page.model != null)
                throw new IOException("Page already initialized!");

            // Calculate page's parameters
            if(id <= 0) {
                id = nextPageId++;
            } else if(id >= nextPageId) {
                nextPageId = id+1;
            }

            page.id = id;
            page.type = type.typeId;
            page.length = size;

            // Calculate real page size (with page entries)
            long reqSize = PAGE_HEADER_LENGTH + size;
            long newFooterOffset = footerOffset;

            // Find hole to fit new page
            Hole hole = null;
            if(holeCount > 0) {
                long minHoleSize = reqSize+HOLE_HEADER_LENGTH;

                // Find first-fit hole
                for(hole = firstHole; 
                        hole != null; hole = hole.next) 
                {
                    // Check if the hole is large enough
                    // or fits exactly
                    if(hole.size >= minHoleSize || hole.size == reqSize) break;
                }
            }

            long pageOffset;

            if(hole == null) {
                // There no holes to fit new page...
                // Append page to the end of the file model

                // Take new page offset from file footer
                pageOffset = footerOffset;

                // Calculate new footer offset
                newFooterOffset = pageOffset + reqSize;

                // Check for size limitation
                if(sizeLimit > 0 && 
                        newFooterOffset+FOOTER_LENGTH > sizeLimit) 
                {
                    return null; // no more space
                }

                // Append a new page to page list
                page.next = null;
                if(lastPage == null) {
                    // The first page
                    firstPage = page;
                    lastPage = page;
                    page.prev = null;
                } else {
                    // The 'next' page
                    lastPage.next = page;
                    page.prev = lastPage;
                    lastPage = page;
                }
                pageCount++;
            } else {
                // Take new page offset from the hole
                pageOffset = hole.offset;

                Page prevPage = hole.prevPage;

                if(hole.size == reqSize) {
                    // Exact hole discovered...
                    // Remove it from the hole list
                    Hole prevHole = hole.prev;
                    Hole nextHole = hole.next;

                    if(prevHole == null) {
                        // Preceding hole not found,
                        // update first hole pointer
                        firstHole = nextHole;
                    } else {
                        // Update pointers of the surrounding holes
                        prevHole.next = nextHole;
                    }

                    if(nextHole == null) {
                        // No more holes,
                        // update last hole pointer
                        lastHole = prevHole;
                    } else {
                        // Update pointers of the surrounding holes
                        nextHole.prev = prevHole;
                    }

                    // Remove the modified hole from the modified list
                    if(hole.mod) {
                        modHoles.remove(hole);
                    }

                    holeCount--;
                } else {
                    // Shrink the hole by the page size,
                    // the page takes its beginning
                    hole.offset += reqSize;
                    hole.size -= reqSize;
                    hole.prevPage = page;

                    // Mark hole as modified
                    writeHoleHeader(hole);
                    if(!hole.mod) {
                        hole.mod = true;
                        modHoles.add(hole);
                    }
                }

                // Find following page to update
                // surrounding page pointers
                Page nextPage = prevPage == null 
                    ? firstPage : prevPage.next;

                // Update surrounding page pointers
                if(prevPage == null) {
                    firstPage = page;
                } else {
                    prevPage.next = page;
                }

                if(nextPage == null) {
                    lastPage = page;
                } else {
                    nextPage.prev = page;
                }

                // Set page surrounding pointers
                page.prev = prevPage;
                page.next = nextPage;

                pageCount++;
            }

            // Finalize new page
            page.offset = pageOffset+PAGE_HEADER_LENGTH;
            page.model = this;

            // Update file footer parameters
            footerOffset = newFooterOffset;
            length = newFooterOffset + FOOTER_LENGTH;
            writeFileFooter();
            writePageHeader(page);

            return page;
        }
    }

    public synchronized void deletePage(Page page) throws IOException {
        if(page.model != this)
            throw new IOException("Invalid page specified: " + page);

        // Calculate hole offset and size
        long offset = page.offset - PAGE_HEADER_LENGTH;
        long size = page.length + PAGE_HEADER_LENGTH;

        // Get surrounding pages
        Page prevPage = page.prev;
        Page nextPage = page.next;

        // Discover nearest surrounding holes
        Hole prevHole = null;
        Hole nextHole = null;

        for(nextHole = firstHole; nextHole != null; nextHole = nextHole.next) {
            if(nextHole.offset > offset) break;
            prevHole = nextHole;
        }

        // Check for adjacent holes
        boolean extendPrev = prevHole != null 
                && prevHole.offset+prevHole.size == offset;

        boolean extendNext = nextHole != null
                && nextHole.offset == (offset+size);

        if(extendPrev) {
            if(extendNext) {
                // Extend 'previous' hole
                // with this page size and
                // remove 'next' hole from
                // the list.
                prevHole.size += size+nextHole.size;

                // Remove modified mark of the 'next' hole
                if(nextHole.mod)
                    modHoles.remove(nextHole);

                // Update surrounding holes pointers
                nextHole = nextHole.next;

                // Update last hole pointer
                if(nextHole == null) {
                    lastHole = prevHole;
                    if(!lastHole.mod) {
                        lastHole.mod = true;
                        modHoles.add(lastHole);
                    }
                } else {
                    nextHole.prev = prevHole;
                    if(!nextHole.mod) {
                        nextHole.mod = true;
                        modHoles.add(nextHole);
                    }
                }

                prevHole.next = nextHole;
                holeCount--;

                writeHoleHeader(prevHole);
                if(!prevHole.mod) {
                    prevHole.mod = true;
                    modHoles.add(prevHole);
                }
            } else {
                // Extend 'previous' hole with this page size
                prevHole.size += size;
                writeHoleHeader(prevHole);
                if(!prevHole.mod) {
                    prevHole.mod = true;
                    modHoles.add(prevHole);
                }
            }
        } else if(extendNext) {
            // Join this page with the 'next' hole
            nextHole.offset -= size;
            nextHole.size += size;
            nextHole.prevPage = prevPage;
            writeHoleHeader(nextHole);
            if(!nextHole.mod) {
                nextHole.mod = true;
                modHoles.add(nextHole);
            }
        } else {
            // Create new hole to join this page
            Hole newHole = new Hole(offset, size);

            // Set hole's pointers to the nearest holes
            newHole.prev = prevHole;
            newHole.next = nextHole;
            newHole.prevPage = prevPage;

            if(prevHole == null) {
                firstHole = newHole;
            } else {
                prevHole.next = newHole;
                if(!prevHole.mod) {
                    prevHole.mod = true;
                    modHoles.add(prevHole);
                }
            }

            if(nextHole == null) {
                lastHole = newHole;
            } else {
                nextHole.prev = newHole;
                if(!nextHole.mod) {
                    nextHole.mod = true;
                    modHoles.add(nextHole);
                }
            }

            holeCount++;
            writeHoleHeader(newHole);
            newHole.mod = true;
            modHoles.add(newHole);
        }

        // Delete page from the model
        page.offset = -page.length;
        page.model = null;
        page.prev = null;
        page.next = null;

        // Update first and last page pointers
        if(prevPage == null) {
            firstPage = nextPage;
        } else {
            prevPage.next = nextPage;
        }

        if(nextPage == null) {
            lastPage = prevPage;
        } else {
            nextPage.prev = prevPage;
        }

        pageCount--;

        if(page.mod) { // deleted page was modified
            page.mod = false;
            modPages.remove(page);
        }

        // Mark file footer as modified
        writeFileFooter();
    }

    /**
     * Removes all holes by moving the following pages up
     * and truncating the file.
     *
     * @throws IOException if an I/O error occurs.
     */
    public synchronized void compact() throws IOException {
        boolean finer = logger.isLoggable(Level.FINER);
        if(finer)
            logger.finer("compact: " + file + ", holes=" + holeCount);

        // Ignore if there are no holes
        if(holeCount < 1) return;

        // Verify file structure
        check();

        // Close access to the file
        access.close();
        access = null;

        // Open random access (low-level) file
        RandomAccessFile raf = openRandomAccessFile();
        access = new DefaultFileAccess(raf);

        // Create temporary transfer buffer
        byte[] tmp = new byte[64*1024];

        // Compact each hole
        Hole hole = firstHole; // Current hole
        long newFooterOfs = hole.offset; // New footer offset
        while(hole != null) {
            // Up-pointer to the next hole
            Hole next = hole.next;

            // Get the first page following
            // the current hole
            Page prevPage = hole.prevPage;
            Page movedPage = prevPage == null
                ? firstPage : prevPage.next;

            if(next == null && movedPage == null)
                break; // File footer is reached

            long expectedPageOfs = hole.offset+hole.size;
            long pageOfs = movedPage.offset - PAGE_HEADER_LENGTH;
            if(pageOfs != expectedPageOfs) 
                throw new IOException("Unexpected page offset: "
                    + pageOfs + " != " + expectedPageOfs
                    + ", page=" + movedPage + ", hole=" + hole);

            // Mark hole as dirty
            writeHoleDirtyFlag(hole, DIRTY);

            // Scan for following pages to
            // move them up to the current hole
            long copyLen = 0;
            long newPageOfs = newFooterOfs+PAGE_HEADER_LENGTH;
            for(Page p = movedPage; p != null 
                    && (next == null || p.offset < next.offset); p = p.next) {
                // Mark modified page
                if(!p.mod) { 
                    p.mod = true; 
                    modPages.add(p);
                    writePageDirtyFlag(p, DIRTY);
                }

                // Change offset to the 'new' page position
                p.offset = newPageOfs;
                long pageLen = PAGE_HEADER_LENGTH + p.length;
                copyLen += pageLen;
                newPageOfs += pageLen;
            }

            // Copy following pages to new place
            while(copyLen > 0) {
                int chunk = (int)Math.min(copyLen, tmp.length);

                // Read original bytes
                raf.seek(pageOfs);
                raf.readFully(tmp, 0, chunk);

                // Write relocated bytes
                raf.seek(newFooterOfs);
                raf.write(tmp, 0, chunk);

                // Update pointers
                pageOfs += chunk;
                newFooterOfs += chunk;

                copyLen -= chunk;
            }

            if(finer) {
                logger.finer(" - compacted: " + hole.size 
                    + " bytes, moved: " + copyLen + " bytes");
            }

            // Set up next hole
            hole = next;
        }

        // Remove all trails
        firstHole = null;
        lastHole = null;
        holeCount = 0;
        modHoles.clear();

        // Change footer offset
        footerOffset = newFooterOfs;
        writeFileFooter();
        long newLength = footerOffset + FOOTER_LENGTH;
        raf.setLength(newLength);
        length = newLength;

        // Verify file structure
        check();

        // Reopen file
        access = factory.createFileAccess(raf);

        // Flush changes
        flush();
    }

    /**
     * Returns total size of the model.
     *
     * @return total size of the model.
     * @throws IOException if an I/O error occurs.
     */
    public synchronized long length() throws IOException {
        return length;
    }

    /**
     * Returns model's description.
     *
     * @return model's description.
     */
    public String getDescription() {
        return new String(descr);
    }

    public File getFile() {
        return file;
    }

    /**
     * Dumps contents of the model to specific stream.
     *
     * @param level verbosity level (>DUMP_INFO - page details, >=DUMP_FINEST - hex dump).
     * @param out writer to dump to.
     * @throws IOException if an I/O error occurs.
     */
    public void dump(int level, BufferedWriter out) throws IOException {
        out.write("File: " + file); out.newLine();
        out.write("Size: " + length); out.newLine();

        // Iterate file holes and pages in two way
        Page page = firstPage;
        Hole hole = firstHole;

        // Create temporary buffer for dumping
        byte[] buf = new byte[32*1024];

        for(;;) {
            // Check for no more holes, pages 
            // or next is page objects
            if(page == null  || (hole != null 
                    && page.offset >= hole.offset)) 
            {
                // no more pages or current next is hole
                if(hole == null) break;

                // Dump current hole
                out.write("Hole: ofs=" + hole.offset 
                    + ", len=" + hole.size); 
                out.newLine();

                // Move to the next hole
                hole = hole.next;
            } else {
                long ofs = page.offset;
                int len = page.length;

                // Dump current page
                out.write("Page: " 
                    + "type=0x" 
                    + Integer.toHexString(page.type) 
                    + ", id=" + page.id 
                    + ", ofs=" + ofs 
                    + ", len=" + len); 
                out.newLine();

                if(level > DUMP_INFO) {
                    page.dump(level, out);

                    // Hex dump current page
                    if(level >= DUMP_FINEST) {
                        int pos = 0;
                        while(pos < len) {
                            int chunk = Math.min(len-pos, buf.length);
                            read(ofs+pos, buf, 0, chunk);
                            dump(buf, 0, chunk, out);
                            pos += chunk;
                        }
                    }
                }

                // Move to the next page
                page = page.next;
            }
        }

        // Dump footer
        out.write("Footer: ofs=" + footerOffset 
            + ", len=" + FOOTER_LENGTH); 
        out.newLine();
        out.flush();
    }

    private void dump(byte buf[], int off, int len, BufferedWriter out) 
            throws IOException 
    {
        int rows = len / 32;
        int srcPos = 0;
        int textCol = 8*9+1;
        char[] cbuf = new char[textCol + 32];
        Arrays.fill(cbuf, ' ');

        // Convert complete rows (32 bytes)
        for(int i = 0; i < rows; i++) {
            int hexPos = 0;
            int textPos = textCol;

            for(int j = 0; j < 8; j++) {
                int end = srcPos + 4;
                while(srcPos < end) {
                    int value = buf[srcPos++] & 0xFF;
                    cbuf[hexPos++] = HEX[value >> 4];
                    cbuf[hexPos++] = HEX[value & 15];
                    cbuf[textPos++] = value > 0x1F && value < 0x7F 
                        ? (char)value : '.';
                }
                cbuf[hexPos++] = ' ';
            }
            out.write(cbuf); out.newLine();
        }

        // Clear dump buffer
        Arrays.fill(cbuf, ' ');

        // Convert incomplete row (<32 bytes)
        rows = len % 32;
        if(rows > 0) {
            int hexPos = 0;
            int textPos = textCol;

            for(int j = 0; j < rows; j++) {
                int value = buf[srcPos++] & 0xFF;
                cbuf[hexPos++] = HEX[value >> 4];
                cbuf[hexPos++] = HEX[value & 15];
                cbuf[textPos++] = value > 0x1F && value < 0x7F 
                    ? (char)value : '.';

                if(j % 4 == 3)
                    cbuf[hexPos++] = ' ';
            }
            out.write(cbuf); out.newLine();
        }
    }

    /**
     * Checks integrity of a file.
     *
     * @throws IOException if the structure is inconsistent.
     */
    public synchronized void check() throws IOException {
        Page nextPage = firstPage;
        Hole nextHole = firstHole;

        Page expectedLastPage = null;
        Hole expectedLastHole = null;

        Set pageSet = new HashSet();
        Set holeSet = new HashSet();

        int numPages = 0;
        int numHoles = 0;

        long expectedOffset = firstOffset;

        for(;;) {
            // Check for no more holes, pages
            // or next is page objects
            if(nextPage == null  || (nextHole != null 
                    && nextPage.offset >= nextHole.offset)) 
            {
                // no more pages or current next is hole
                if(nextHole == null) break;

                // check hole
                if(nextHole.offset != expectedOffset)
                    throw new IOException("Unexpected hole offset: "
                        + nextHole + ", expected offset: " 
                        + expectedOffset);

                numHoles++;
                holeSet.add(nextHole);
                expectedLastHole = nextHole;

                expectedOffset += nextHole.size;

                // Move to the next hole
                nextHole = nextHole.next;
            } else {
                // Check page offset
                if((nextPage.offset-PAGE_HEADER_LENGTH)
                        != expectedOffset)
                    throw new IOException("Unexpected page offset: " 
                        + nextPage 
                        + ", offset: " 
                        + (nextPage.offset-PAGE_HEADER_LENGTH) 
                        + " != " + expectedOffset);

                numPages++;
                pageSet.add(nextPage);
                expectedLastPage = nextPage;

                expectedOffset += nextPage.length+PAGE_HEADER_LENGTH;

                // Move to the next page
                nextPage = nextPage.next;
            }
        }

        // Check page counter
        if(numPages != pageCount)
            throw new IOException("Unexpected page count: " 
                + numPages + " != " + pageCount);

        // Check hole counter
        if(numHoles != holeCount)
            throw new IOException("Unexpected hole count: " 
                + numHoles + " != " + holeCount);

        // Check last page
        if(lastPage != expectedLastPage)
            throw new IOException("Unexpected last page: " + lastPage
                + " != " + expectedLastPage);

        // Check last hole
        if(lastHole != expectedLastHole)
            throw new IOException("Unexpected last hole: " + lastHole
                + " != " + expectedLastHole);

        // Check footer offset
        if(footerOffset != expectedOffset)
            throw new IOException("Unexpected footer offset: " 
                + footerOffset + " != " + expectedOffset);

        // Verify that each modified page has valid offset
        for(Iterator i = modPages.iterator(); i.hasNext(); ) {
            Page page = (Page)i.next();
            if(!pageSet.remove(page)) {
                throw new IOException("Modified page not found: " 
                    + page);
            }
        }

        // Verify that each modified hole has valid offset
        for(Iterator i = modHoles.iterator(); i.hasNext(); ) {
            Hole hole = (Hole)i.next();
            if(!holeSet.remove(hole)) {
                throw new IOException("Modified hole not found: " 
                    + hole);
            }
        }
    }

    private String getVersionString() {
        // Get this package's descriptor
        Package pkg = Package.getPackage("com.dravivik.util.file");
        String version = pkg == null ? null 
            : pkg.getImplementationVersion();
        String title = "mmutil_file";

        return version == null ? title : title + " " + version;
    }

    private String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Write file structures for a new empty file.
     *
     * @throws IOException if an I/O error occurs.
     */
    private void writeFileStructure() throws IOException {
        // Verify that the model
        // has not be written

        if(footerOffset >= 0)
            throw new IOException("File already initialized!");

        //----------------------------------------
        // Set up description
        //----------------------------------------
        String str = 
            "--------------------------------------\n" +
            "This file contains binary data.\n" +
            "Please do not edit this file manually!\n" +
            "--------------------------------------\n" +
            "Created: " + getTimeString(new Date()) + "\n" +
            "Using: "  + getVersionString() + "\n" +
            "";

        // Set properties
        descr = str.getBytes();
        footerOffset = computeFileHeaderLength(descr.length);
        firstOffset = footerOffset;
        length = footerOffset + FOOTER_LENGTH;
        createTime = System.currentTimeMillis();
        lastUpdate = System.currentTimeMillis();

        //----------------------------------------
        // Write file header
        //----------------------------------------
        writeFileHeader();

        //----------------------------------------
        // Write file footer
        //----------------------------------------

        // Write new footer to the end of file
        writeFileFooter();
    }

    /**
     * Read existing file structure.
     *
     * @param raf random access to the file.
     * @throws IOException if an I/O error occurs.
     */
    private void readFileStructure(RandomAccessFile raf) 
            throws IOException 
    {
        boolean finer = logger.isLoggable(Level.FINER);
        if(finer) {
            logger.finer("readFileStructure: " + file);
        }

        byte buf[] = new byte[HEAD_BUFFER_SIZE]; // internal buffer
        int off; // offset within the buffer
        long pos; // offset within the model

        //----------------------------------------
        // Read/verify file magic
        //----------------------------------------
        raf.seek(0);
        raf.readFully(buf, 0, 8); // read magic and description length
        pos = 8;

        int magic = Data.getInt(buf, 0);
        if(magic != FILE_MAGIC) {
            throw new StreamCorruptedException(
                "Invalid file magic: " + magic);
        }

        int descrLen = decodeC4B(buf, 4);

        // Read HDR start mark,
        // description,
        // HDR terminator,
        // required header parameters
        buf = new byte[32+descrLen];
        raf.readFully(buf, 0, buf.length);
        pos += buf.length;

        if(buf[0] != 0x0D) { // CR
            throw new StreamCorruptedException(
                "Invalid file header: " + buf[0]);
        }

        byte[] descr = new byte[descrLen];
        System.arraycopy(buf, 1, descr, 0, descrLen);
        off = 1+descrLen;

        if(buf[off] != 0x1A) { // ^Z
            throw new StreamCorruptedException(
                "Invalid file header: " + buf[off]);
        }
        off++;
        this.descr = descr;

        magic = Data.getInt(buf, off); off += 4;
        if(magic != HEADER_MAGIC) {
            throw new StreamCorruptedException(
                "Invalid header magic: " + magic);
        }

        int headerLen = Data.getInt(buf, off); off += 4;
        int fileVer = Data.getInt(buf, off); off += 4;
        if(fileVer != FILE_VERSION) {
            throw new StreamCorruptedException(
                "Invalid file version: " + fileVer);
        }

        int expectedHeaderLen = computeFileHeaderLength(descrLen);
        if(headerLen != expectedHeaderLen) {
            throw new StreamCorruptedException(
                "Invalid header length: " 
                    + headerLen + " != " + expectedHeaderLen);
        }

        off++; // skip dirty flag
        byte res = buf[off++]; // reserved byte
        if(res != 0) {
            throw new StreamCorruptedException(
                "Invalid reserved flag: " + res);
        }

        createTime = Data.getLong(buf, off); off += 8;
        lastUpdate = Data.getLong(buf, off); off += 8;

        //----------------------------------------
        // Iterate file entries
        //----------------------------------------

        // Initialize members
        pageCount = 0;
        firstPage = null;
        lastPage = null;

        holeCount = 0;
        firstHole = null;
        lastHole = null;

        long footOfs = -1;
        int expectedPageCount = -1;
        int expectedHoleCount = -1;

        int dirtyPageCount = 0;
        int dirtyHoleCount = 0;
        boolean dirtyFooter = true;

        // Start reading
        pos = headerLen;
        firstOffset = pos;

        final int COMMON_LEN = 1+4; // dirty flag + int magic

        Page prevPage = null;
        Hole prevHole = null;

        if(finer)
            logger.finer("Header: len=" + headerLen);

        while(pos < length) {
            // Read common header
            raf.seek(pos);
            raf.readFully(buf, 0, COMMON_LEN);

            boolean dirt = buf[0] != CLEAN;
            int type = Data.getInt(buf, 1);

            switch(type) {
                case FOOTER_MAGIC: {
                    // Found file footer
                    if(finer) 
                        logger.finer("Footer: ofs=" + pos);
                    // Verify duplicate footer
                    if(footOfs >= 0) {
                        throw new StreamCorruptedException(
                            "Duplicate file footer: " 
                                + footOfs + ", " + pos);
                    }

                    dirtyFooter = dirt;
                    footOfs = pos;

                    // Read page count, hole count
                    // and end of footer mark
                    raf.readFully(buf, 0, 4+4+1);

                    // Read footer
                    expectedPageCount = Data.getInt(buf, 0);
                    expectedHoleCount = Data.getInt(buf, 4);

                    byte b = buf[8];
                    // Verify end of footer
                    if(b != 0x1A) { // ^Z
                        throw new StreamCorruptedException(
                            "Invalid end of footer: " + b);
                    }

                    // Move to the next entry
                    pos += FOOTER_LENGTH;
                    break;
                } case HOLE_MAGIC: {
                    // Found hole header

                    if(dirt) {
                        // Entry was not completed,
                        // count it as damaged
                        logger.warning("Dirty hole: pos=" + pos);
                        dirtyHoleCount++;
                    }

                    // Read data length
                    raf.readFully(buf, 0, 8);

                    long holeLen = Data.getLong(buf, 0);

                    if(holeLen < 0) {
                        throw new StreamCorruptedException(
                            "Invalid hole length: pos=" + pos 
                                + ", len=" + holeLen);
                    }
                    if(finer) {
                        logger.finer("Hole: ofs=" + pos 
                            + ", holeLen=" + holeLen);
                    }

                    // Al right, let's make a free hole
                    // correspondingly to the data length
                    Hole hole = new Hole(pos, HOLE_HEADER_LENGTH+holeLen);

                    // Set surrounding holes pointers
                    hole.prev = prevHole;
                    hole.next = null;
                    hole.prevPage = prevPage;

                    if(prevHole == null) {
                        firstHole = hole;
                    } else {
                        prevHole.next = hole;
                    }

                    // Favor current hole as previous
                    // for the next hole
                    holeCount++;
                    prevHole = hole;

                    // Move to the next entry
                    pos += hole.size;
                    break;
                } case PAGE_MAGIC: {
                    // Found page header

                    if(dirt) {
                        // Entry was not completed,
                        // count it as damaged
                        logger.warning("Dirty page: pos=" + pos);
                        dirtyPageCount++;
                    }

                    // Read page type, ID and length
                    raf.readFully(buf, 0, 4+4+4);

                    int pageTypeId = Data.getInt(buf, 0);
                    int pageId = Data.getInt(buf, 4);
                    int dataLen = Data.getInt(buf, 8);

                    if(dataLen < 0) {
                        throw new StreamCorruptedException(
                            "Invalid page length: pos=" + pos
                                + ", id=" + pageId
                                + ", len=" + dataLen);
                    }
                    if(finer) {
                        logger.finer("Page: id=" + pageId 
                            + ", pos=" + pos 
                            + ", dataLen=" + dataLen
                            + ", type=0x" + Integer.toHexString(pageTypeId));
                    }

                    // Get page type to instantiate new page
                    PageType pageType = registry.getPageType(pageTypeId);

                    // Instantiate the corresponding page
                    Page page;
                    if(pageType != null) {
                        // Load known page
                        page = pageType.loadPage(raf);
                    } else {
                        // Store unknown page
                        page = new UnknownPage();
                    }

                    // Set up common page parameters
                    page.id = pageId;
                    page.type = pageTypeId;
                    page.offset = pos + PAGE_HEADER_LENGTH;
                    page.length = dataLen;
                    page.prev = prevPage;
                    page.next = null;
                    page.model = this;

                    if(prevPage == null) {
                        firstPage = page;
                    } else {
                        prevPage.next = page;
                    }

                    pageCount++;

                    // Remember next page ID
                    if(pageId >= nextPageId) {
                        nextPageId = pageId + 1;
                    }

                    // Favor current page as previous
                    // for the next page
                    prevPage = page;

                    // Move to the next entry
                    pos += dataLen+PAGE_HEADER_LENGTH;
                    break;
                } default: {
                    // Unknown entry discovered,
                    // assuming file is corrupted
                    throw new StreamCorruptedException(
                        "Invalid structure type " 
                            + type + " at position " + pos);
                }
            }
        }

        lastPage = prevPage;
        lastHole = prevHole;

        // Update footer offset
        footerOffset = footOfs;
        if(footOfs < 0) {
            throw new StreamCorruptedException(
                "Missing file footer");
        }

        // Verify file structure
        if(length != pos) {
            throw new StreamCorruptedException(
                "Unexpected file length: " + length
                    + " != " + pos);
        }

        if(pageCount != expectedPageCount) {
            throw new StreamCorruptedException(
                "Unexpected page count: " 
                    + pageCount + " != " + expectedPageCount);
        }

        if(holeCount != expectedHoleCount) {
            throw new StreamCorruptedException(
                "Unexpected hole count: " 
                    + holeCount + " != " + expectedHoleCount);
        }

        if(dirtyPageCount > 0)
            throw new StreamCorruptedException(
                "File is damaged: dirty pages=" 
                    + dirtyPageCount);

        if(dirtyHoleCount > 0)
            throw new StreamCorruptedException(
                "File is damaged: dirty holes=" 
                    + dirtyHoleCount);

        if(dirtyFooter) {
            throw new StreamCorruptedException(
                "File footer is dirty!");
        }
    }

    private int computeFileHeaderLength(int descrLen) {
        // This is a file header structure
        return
            8+descrLen+2+
            4+
            4+
            4+
            1+1+
            8+
            8;
    }

    private void writeFileHeader() throws IOException {
        // Validate given description's length
        if(descr.length > MAX_DESCR_LENGTH)
            throw new IOException("Invalid description length: " 
                + descr.length 
                + " > " + MAX_DESCR_LENGTH);

        // Compute real header length
        char descrLen = (char)descr.length;
        int headerLen = computeFileHeaderLength(descrLen);

        // Allocate a buffer enough to store whole file
        // and description headers
        byte[] buf = new byte[headerLen];

        // Write magic and description len
        Data.setInt(buf, 0, FILE_MAGIC);
        encodeC4B(descrLen, buf, 4);
        int off = 8;

        // Write description (with start and end marks around)
        buf[off++] = 0x0D; // HDR start (CR)
        System.arraycopy(descr, 0, buf, off, descrLen); off += descrLen;
        buf[off++] = 0x1A; // HDR end (^Z)

        // Write file header
        Data.setInt(buf, off, HEADER_MAGIC); off += 4;
        Data.setInt(buf, off, headerLen); off += 4;
        Data.setInt(buf, off, FILE_VERSION); off += 4;
        buf[off++] = DIRTY; // Should be DIRTY
        buf[off++] = 0; // Reserved: 0
        Data.setLong(buf, off, createTime); off += 8;
        Data.setLong(buf, off, lastUpdate); off += 8;

        if(off != headerLen) {
            throw new IOException(
                "Invalid header length: " + off + " != " + headerLen);
        }

        if(footerOffset < 0) {
            footerOffset = headerLen;
        }

        access.write(0, buf, 0, headerLen);
    }

    private void writeFileFooter() throws IOException {
        modFooter = true;

        // Footer is always marked as dirty on file write
        //========FOOTER==============
        buf[0] = DIRTY; // footer dirty
        Data.setInt(buf, 1, FOOTER_MAGIC);
        Data.setInt(buf, 5, pageCount);
        Data.setInt(buf, 9, holeCount);
        buf[13] = 0x1A; // end of footer (^Z)
        //============================

        access.write(footerOffset, buf, 0, FOOTER_LENGTH);
    }

    private void writeFooterDirtyFlag(byte dirty) throws IOException {
        buf[0] = dirty; // footer dirty flag
        access.write(footerOffset, buf, 0, 1);
    }

    private void writePageHeader(Page page) throws IOException {
        if(!page.mod) {
            page.mod = true;
            modPages.add(page);
        }

        //========PAGE HEAD===========
        buf[0] = DIRTY; // page dirty
        Data.setInt(buf, 1, PAGE_MAGIC);
        Data.setInt(buf, 5, page.type);
        Data.setInt(buf, 9, page.id);
        Data.setInt(buf, 13, page.length);
        //============================

        access.write(page.offset-PAGE_HEADER_LENGTH, buf, 0, PAGE_HEADER_LENGTH);
    }

    private void writePageDirtyFlag(Page page, byte dirty) throws IOException {
        buf[0] = dirty; // page dirty flag
        access.write(page.offset-PAGE_HEADER_LENGTH, buf, 0, 1);
    }

    private void writeHoleHeader(Hole hole) throws IOException {
        byte[] buf = new byte[HOLE_HEADER_LENGTH];
        // Always dirty on write
        //========HOLE===============
        buf[0] = DIRTY;
        Data.setInt(buf, 1, HOLE_MAGIC);
        Data.setLong(buf, 5, hole.size-HOLE_HEADER_LENGTH);
        //===========================

        access.write(hole.offset, buf, 0, HOLE_HEADER_LENGTH);
    }

    private void writeHoleDirtyFlag(Hole hole, byte dirty) throws IOException {
        buf[0] = dirty; // hole dirty flag
        access.write(hole.offset, buf, 0, 1);
    }

    static void encodeC4B(char c, byte b[], int ofs) {
        b[ofs++] = (byte)(0x20 + ((c    ) & 0xf));
        b[ofs++] = (byte)(0x20 + ((c>> 4) & 0xf));
        b[ofs++] = (byte)(0x20 + ((c>> 8) & 0xf));
        b[ofs++] = (byte)(0x20 + ((c>>12) & 0xf));
    }

    static char decodeC4B(byte b[], int ofs) throws IOException {
        int i =  b[ofs++] - 0x20;
        i|=      (b[ofs++] - 0x20) << 4;
        i|=      (b[ofs++] - 0x20) << 8;
        i|=      (b[ofs++] - 0x20) << 12;
        return (char)i;
    }
}
