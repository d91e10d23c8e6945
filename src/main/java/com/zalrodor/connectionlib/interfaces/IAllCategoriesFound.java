/*
 * Callback receiving a batch of found categories as one array.
 */
package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.FTFSCategory;

public interface IAllCategoriesFound {
	
	public void onAllCategoriesFound(FTFSCategory[] categories);
	
}
