/*
 * Page enumeration callback; returning false ends MultiFileModel.getPages.
 */
package com.dravivik.util.file;

public interface PageConsumer
{
    boolean consume(Page page);
}
