/*
 * Callback receiving found categories one at a time, without a request id.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.FTFSCategory;

public interface ICategoryFound {

	public void onCategoryFound(FTFSCategory category);
	
}
