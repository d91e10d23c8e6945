package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.FSItem;

/**
 * There is no requestId here, so the parent FSItem identifies which listing the items belong to.
 * The error should be checked alongside the items.
 */
public interface IContentFound {

	/**
	 * this method, we use when it has to start scanning album, and for concurrent
	 * call getImage works too
	 * @param item - AlbumPath normally
	 * @param items - found content items
	 * @param error
	 */
	public void onContentFound(FSItem item, FSItem[] items, DTError error);
	
}
