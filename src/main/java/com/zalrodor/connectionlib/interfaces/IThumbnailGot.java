package com.zalrodor.connectionlib.interfaces;

/**
 * The signature matches IBrowseHandler.onThumbnailGot, so one method implements both.
 */
public interface IThumbnailGot {
	/**
	 * returns thumbnail info, which UI can use
	 * result is connection error
	 * @param requestId
	 * @param albumName
	 * @param fileName
	 * @param result
	 */
	public void onThumbnailGot(String requestId, String albumName, String fileName, int result);
	
}
