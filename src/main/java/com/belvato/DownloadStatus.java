/*
 * Callbacks through which a download reports progress, completion, errors and cancellation to its
 * listener.
 */
package com.belvato;

public interface DownloadStatus {
	
	void updateProgress(Integer progress, String lessonID,
			int downloadSize, int totalSize, int timeLeft);
			
	void downloadStarted();
	void downloadCompleted(String id);
	void downloadError();
	void allDownloadsCompleted();
	void downloadCancelled();

}
