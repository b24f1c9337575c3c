/*
 * Looks up the page kind for an integer type id.
 */
package com.dravivik.util.file;

public interface PageTypeRegistry {

	PageType getPageType(int typeId);

}
