package com.zalrodor.connectionlib.interfaces;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;

/**
 * interface represents realization of FileTransferFileSystem(FTFS) for providing information
 * about smartbridge content 
 */
public interface IBrowseResponseHandler {
	
	/**
	 * in result of onSmbStartedBrowsingMe
	 * bridge could return 0 for onSmbFinishedBrowsingMe(-1) 
	 */
	public void onStartedBrowsingSmb(String requestId, ConnDeviceInfo devInfo); // read only
	/**
	 * Closes the sequence that onStartedBrowsingSmb opened for the same requestId. The 0 = OK / -1
	 * = connection lost convention applies here.
	 */
	public void onFinishedBrowsingSmb(String requestId, int result);	// last error
	// 0 = OK		-1 = connection lost
	
	public void onRequestContentStarted(String requestId);
	/**
	 * returns FTFSList(content) with folders and files
	 * if there was error during request, onRequestCOntentFinished(result) would return index of error
	 */
	public void onRequestContentFinished(String requestId, FTFSList content, int result);
	
	
	/**
	 * onThumbnailGot returns thumbnai
	 * @param requestId
	 * @param folderName
	 * @param savePath
	 * @param result
	 */
	public void onThumbnailGot(String requestId, String folderName, String savePath, int result);
	
	
	/**
	 * returns category of Smartbridge
	 * if there was error during request, you should receiving error instead of category
	 * onThumbnailGot() would return thumbnail to cache path 
	 * category is a path with  a name that look like name of backup category on bridge
	 * @param category category of content
	 */
	public void onCategoryFound(String requestId, FTFSCategory category);
	
	
	/**
	 * cuz there's a lot of categories, locking system to wait while whole process of getting 
	 * is done a non thoughtful. it should start smth like onCategoriesRefreshStarted 
	 * and then return finish when there would be result
	 */
	public void onCategoriesRequestStarted(String requestId);

	/**
	 * onCategoriesRequestFinished - in result did of call RequestCategories(devID) function
	 * if there system got some categories kinda thumbnails, onCategoryFound(categoryName) would be called
	 */
	public void onCategoriesRequestFinished(String requestId, ConnDeviceInfo devInfo, int result);
	
	
	/**
	 * returns result via callback RemoveFilesFinished
	 * outcoming: void
	 */
	public void onRemoveFilesStarted(String requestId);

	/**
	 * returns result via onFileRemoved(name) callback, if there any error happened, because of
	 * what bridge can't remove file
	 */
	public void onFileRemoved(String requestId, int result, String fileName);

	/**
	 * result has total operation result
	 * if there any error happened, because of what bridge can't remove files
	 */
	public void onRemoveFilesFinished(String requestId, int result);
	
	
	
	/**
	 * Opens a Started/Finished pair for the same requestId.
	 */
	public void onMkDirStarted(String requestId);

	/**
	 * if error - the name was less than 2 symbols, bridge returns -2 with empty name
	 * if error - bridge can't put a folder => -1 with name of folder that bridge didn't accepted 
	 * @param result
	 * @param folderName
	 * @param folder
	 */
	public void onMkDirFinished(String requestId, String folderName, FSItem folder, int result);
	
	
	/**
	 * Rename is also reported as a Started/Finished pair keyed by requestId.
	 */
	public void onRenameFileStarted(String requestId);
	
	/**
	 * oldName arrives as a String, while the renamed entry arrives as an FSItem named newName.
	 * result is the int code, as in the other Finished callbacks here.
	 */
	public void onRenameFileFinished(String requestId, String oldName, FSItem newName, int result);
	

	/**
	 * bridge detects that devID has too many requests
	 */
	public void OnAuthorizeWarning(String requestId, ConnDeviceInfo devInfo);
	
}
