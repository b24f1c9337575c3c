/*
 * Lists, creates, adds and removes the files that MultiFileModel spreads pages over.
 */
package com.dravivik.util.file;

import java.io.File;
import java.io.IOException;

public interface MultiFileRegistry
{
    File[] getFiles() throws IOException;

    File newFile() throws IOException;

    void addFile(File file) throws IOException;

    void removeFile(File file) throws IOException;
}
