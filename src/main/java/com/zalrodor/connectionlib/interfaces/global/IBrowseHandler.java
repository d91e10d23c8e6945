package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.TaskIdent;

/**
 *	interface represents realisation of FileTransferFileSystem(FTFS) for providing information
 *  about smartbridge content 
 */
public interface IBrowseHandler {

	/**
	 * when all data exchange is finished, this method says which database to connect
	 * @return dbPath or its file name
	 */
	public String GetThumbnailDBFilePath();
	/**
	 * Returns a String for the given thumbnail file name, not an android.net.Uri object.
	 */
	public String GetThumbnailStorageUri(String fileName);
	public void onCreateThumbnail(String albumName, String fileName, FileFormat fileFormat);
	
	
	/**
	 * Takes folderName and path separately. onMkDirFinished in this interface reports only an int
	 * result, not the name.
	 */
	public void onMakeDirectory(String requestId, String folderName, String path);
	
	
	public void onSmbStartedBrowsingMe(String requestId, ConnDeviceInfo devInfo);	// read only
/**
 * bridge returns value via this method
 * @param result
 * 0  = if everything is OK
 * -1 = if not (connection loss)
 */
	public void onSmbFinishedBrowsingMe(String requestId, int result);
	
	
	
	
	
	/**
	 * in result of onSmbStartedBrowsingMe
	 * bridge could return 0 for onSmbFinishedBrowsingMe(-1) 
	 */
	public void onStartedBrowsingSmb(String requestId, ConnDeviceInfo devInfo); // read only
	/**
	 * Closes the sequence opened by onStartedBrowsingSmb with the same requestId.
	 */
	public void onFinishedBrowsingSmb(String requestId, int result);	// last error
	// 0 = OK		-1 = connection lost
	
	
	//for categories and folders requests
	public void onRequestCategories(String requestId, String thumbnail);
	
	/**
	 * Same parameter shape as IBackupHandler.onRequestFolders(requestId, thumbnail, dummy).
	 */
	public void onRequestContent(String requestId, String thumbnail, String dummy);
	
	
	public void onRequestContentStarted(String requestId);
	/**
	 * returns FTFSList(content) with folders and files
	 * if there was error during request, onRequestCOntentFinished(result) would return index of error
	 */
	public void onRequestContentFinished(String requestId, FTFSList content, int result);
	
	
	/**
	 * onThumbnailGot returns thumbnai
	 * @param albumName
	 * @param fileName
	 * @param result
	 */
	public void onThumbnailGot(String requestId, String albumName, String fileName, int result);
	
	
	/**
	 * returns category of Smartbridge
	 * if there was error during request, you should receiving error instead of category
	 * onThumbnailGot() would return thumbnail to cache path 
	 * category is a path with  a name that look like name of backup category on bridge
	 * listener of bridge would take path to sdcard and compile with category;
	 * generally ret smth like android.os.Environment.getExternalStorageDirectory()+category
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
	
	
	
	
	
	
	
	//also is for Upload, if there such ability exists
	//each file has eigen path +, so it would be a kind of file path realization	
	public void onRemoveFiles(String requestId, String[] files);
	
	//outcoming: void
	public void onRemoveFilesStarted(String requestId);
	//result has total operation result
	public void onFileRemoved(String requestId, int result, String fileName);
	/**
	 * Per IBrowseResponseHandler's docs, this result is the total for the whole operation, while
	 * per-file results go through onFileRemoved.
	 */
	public void onRemoveFilesFinished(String requestId, int result);
	
	
	//for creating folder
	public void onMkDirStarted(String requestId);

	/**
	 * Carries only an int result. IBrowseResponseHandler.onMkDirFinished also passes the folder
	 * name and FSItem, so implementing both interfaces needs two methods.
	 */
	public void onMkDirFinished(String requestId, int result);
	
	
	
	
	
	
	/**
	 * fileSize is an int, so it cannot exceed Integer.MAX_VALUE. Apart from keyId, this matches
	 * IBrowseActions.onDownloadFiles.
	 */
	public void onDownloadFiles(String keyId, ConnDeviceInfo devInfo, int fileSize, 
			SaveTo saveTo, String[] files);
	
	/**
	 * This pair matches IBrowseDownloadHandler, so one implementation serves both interfaces.
	 */
	public void onDownloadTaskStarted(TaskIdent taskIdent, ConnDeviceInfo devInfo);
	
	public void onDownloadTaskFinished(TaskIdent taskIdent, int result);
	
	
	
	
	
	
	
	
}
