package com.dravivik.util.file;

import java.io.BufferedWriter;
import java.io.IOException;

public abstract class Page
{
    /**
     * Model this page belongs to.
     */
    AbstractFileModel model;

    /**
     * Neighbouring pages in the model's own list.
     */
    Page prev;

    Page next;

    /**
     * Identifier of this page.
     */
    int id;

    /**
     * Type of page.
     */
    int type;

    /**
     * Offset in bytes to the first byte in this page.
     */
    long offset;

    /**
     * Length in bytes of this page.
     */
    int length;

    /**
     * Set to true if page is modified.
     */
    boolean mod;

    public int length()
    {
        return length;
    }

    public int getId()
    {
        return id;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Positions are page-relative; the page offset is added to reach the file position.
     */
    public void read(int pos, byte[] b, int off, int len) throws IOException
    {
        model.read(offset + pos, b, off, len);
    }

    public void write(int pos, byte[] b, int off, int len) throws IOException
    {
        model.write(this, pos, b, off, len);
    }

    @Override
    public String toString()
    {
        return super.toString() + "[page=" + id + ", offset=" + offset + ", length=" + length +
                ", type=0x" + Integer.toHexString(type) +
                ", modified=" + mod + ", model=" + model + "]";
    }

    public void dump(int level, BufferedWriter out) throws IOException
    {
        // Do nothing
    }
}
