/*
 * Page that rejects all access: both read and write throw an IOException that includes the page's
 * string form, so no bytes move.
 */
package com.dravivik.util.file;

import java.io.IOException;

public class UnknownPage extends Page {

	@Override
	public void read(int pos, byte[] b, int off, int len)
			throws IOException {
		throw new IOException("Cannot read from unknown page: " + this);
	}

	@Override
	public void write(int pos, byte[] b, int off, int len)
			throws IOException {
		throw new IOException("Cannot write to unknown page: " + this);
	}

}
