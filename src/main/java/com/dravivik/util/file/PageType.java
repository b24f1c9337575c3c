/*
 * Base for page kinds, each tagged with an integer id and able to load its pages from a file or
 * create new ones.
 */
package com.dravivik.util.file;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class PageType {

	int typeId;

	public PageType(int typeId) {
		this.typeId = typeId;
	}

	public final int getTypeId() {
		return typeId;
	}

	public abstract Page loadPage(RandomAccessFile raf)
			throws IOException;

	public abstract Page createPage() throws IOException;

}
