/*
 * Downloads one lesson's video into the app's video directory on an AsyncTask background thread,
 * making up to three attempts. The constructor puts the lesson's filename into the shared
 * AppInfo.downloadList with progress 0. That map entry holds the current percentage, and its
 * removal during the read is taken as a cancel. Each event (start, progress, cancel, completion,
 * error) goes to AppInfo.currentLessonView when it shows this lesson, otherwise to
 * AppInfo.downloadManager. On success the lesson is marked downloaded and saved through the Lesson
 * DAO, and downloadTaskQueueManager.downloadFinished starts the next queued task; after three
 * failed attempts downloadError cleans up and unqueues the lesson.
 */
package com.belvato;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<DownloadTaskParams, Void, Void> {

    protected static final String TAG = "AsyncDownloadTask";
    /**
     * Number of attempts; with sleepBeforeRetry this gives three tries with a one-minute wait
     * after each of the first two failures.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Built by the constructor so the no-argument execute() can pass it without the caller
     * building the varargs array.
     */
    private DownloadTaskParams params;

    public DownloadTask(Context context, DatabaseHelper dbHelper, Lesson lesson) {
        // Registered at construction, so the entry exists while the task waits in the queue; the
        // read loop treats a missing entry as a cancel.
        AppInfo.downloadList.put(lesson.getFilename(), 0);
        params = new DownloadTaskParams(context, dbHelper, lesson);
    }

    /**
     * An AsyncTask instance can be executed only once; a second call throws IllegalStateException.
     */
    public void execute() {
        execute(new DownloadTaskParams[] { params });
    }

    @Override
    protected Void doInBackground(DownloadTaskParams...params) {

        // Only the first argument is read; execute() always passes exactly one.
        final DownloadTaskParams param = params[0];

        final Context context = param.context;
        final DatabaseHelper dbHelper = param.dbHelper;
        final Lesson lesson = param.lesson;

        boolean isCancelled = false;
        boolean isDirectoryCreated = true;

        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        File dlLocation = null, downloadFile = null;
        HttpURLConnection urlConnection = null;
        URL url = null;
        int retryCount = 0;
        int downloadedSize = 0;
        int totalSize = 0, timeLeft = 0;
        long startTime = 0, updateDelayStartTime = 0;
        RuntimeExceptionDao<Lesson, String> lessonDao = null;

        // Each pass is one attempt. A successful or cancelled attempt returns from inside the try.
        // The loop otherwise ends when the lesson is already downloaded, when three attempts have
        // failed, or when downloadList is empty.
        while (!lesson.isDownloaded() && retryCount < MAX_RETRY_COUNT && !isCancelled
                && AppInfo.downloadList.size() > 0) {

            // The start event is sent on every attempt, including retries.
            if (AppInfo.currentLessonView != null
                    && AppInfo.currentLessonView.lesson.getID().equals(lesson.getID())) {
                AppInfo.currentLessonView.downloadStarted();
            } else if (AppInfo.downloadManager != null) {
                AppInfo.downloadManager.downloadStarted();
            }

            try {

                // The URL is reused across retries. A failed attempt resets urlConnection to null,
                // which forces a reconnect on the next pass.
                if (url == null) {
                    url = new URL(lesson.getDownloadURL());
                }
                if (urlConnection == null) {

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", "android");
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // A non-200 reply counts as a failed attempt. The connection is dropped and
                    // nulled so the next pass reconnects.
                    if (urlConnection.getResponseCode()!= HttpURLConnection.HTTP_OK) {
                        Log.v("DT", "REPSONSE CODE NOT HTTP_OK!!!!");
                        urlConnection.disconnect();
                        urlConnection = null;
                        sleepBeforeRetry(retryCount++);
                        continue;
                    }
                }

                // The directory is resolved only once. If mkdirs fails, isDirectoryCreated stays
                // false, and every later attempt also takes the storage-error branch.
                if (dlLocation == null) {
                    dlLocation = new File(AppInfo.getVideoPath(context));

                    if (!dlLocation.exists()) {
                        isDirectoryCreated = dlLocation.mkdirs();
                    }
                }

                if (isDirectoryCreated
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                    downloadFile = new File(dlLocation, lesson.getFilename());
                    // Opening the stream truncates any partial file from an earlier attempt, so
                    // each attempt writes from byte zero.
                    fileOutput = new FileOutputStream(downloadFile);
                    inputStream = urlConnection.getInputStream();
                    totalSize = urlConnection.getContentLength();

                    // The server-reported length is written to the database only when it differs
                    // from the stored size.
                    if (lesson.getVideoSize() != totalSize) {

                        lesson.setVideoSize(totalSize);

                        if (lessonDao == null) {
                            lessonDao = dbHelper.getRuntimeExceptionDao(Lesson.class);
                        }
                        lessonDao.update(lesson);
                    }
                } else {

                    // Missing directory or unmounted storage is logged and counted as a failed
                    // attempt.
                    if (!isDirectoryCreated) {
                        Log.v(TAG, "DOWNLOAD ERROR: UNABLE TO CREATE DIRECTORY.");
                    } else {
                        Log.v(TAG, "WARNING: SD CARD IS NOT MOUNTED!!!!");
                    }
                    urlConnection.disconnect();
                    urlConnection = null;
                    sleepBeforeRetry(retryCount++);
                    continue;
                }

                // Reads 1 KB at a time until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                startTime = System.currentTimeMillis();

                while ( (bufferLength = inputStream.read(buffer)) > 0) {

                    // Rate and time left are recomputed at most every 500 ms. Because
                    // updateDelayStartTime starts at 0, the first chunk triggers a pass, but
                    // downloadedSize is still 0 then, so timeLeft keeps its old value.
                    if (System.currentTimeMillis() - updateDelayStartTime > 500) {

                        updateDelayStartTime = System.currentTimeMillis();
                        long totalTime = System.currentTimeMillis() - startTime;
                        if (totalTime != 0) {
                            // Bytes per millisecond, kept fractional: 700 bytes in 1000 ms gives a
                            // rate of 0.7.
                            float downloadRate = (float) downloadedSize / totalTime ;
                            if (downloadRate != 0) {
                                // timeLeft is in milliseconds: with totalSize 10000,
                                // downloadedSize 700 and rate 0.7, (10000 - 700) / 0.7 gives
                                // 13285.
                                timeLeft = (int)((totalSize - downloadedSize) / downloadRate);
                            }
                        }
                    }

                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    // Whole percent truncated: 2500 of 10000 bytes gives 25. Listeners are called
                    // only when this value changes from the stored one.
                    int currentProgress = (int) (((float)downloadedSize / totalSize) * 100);
                    Integer downloadingLessonFlag = AppInfo.downloadList.get(lesson.getFilename());

                    // A missing entry means something removed this filename from downloadList
                    // while the read was running.
                    if (downloadingLessonFlag != null) {
                        if (downloadingLessonFlag != currentProgress) {
                            AppInfo.downloadList.put(lesson.getFilename(), currentProgress);
                            if (AppInfo.currentLessonView != null
                                    && AppInfo.currentLessonView.lesson.getID().equals(lesson.getID()) ) {
                                AppInfo.currentLessonView.updateProgress(currentProgress, null,
                                        downloadedSize, totalSize, timeLeft);
                            } else if (AppInfo.downloadManager != null) {
                                AppInfo.downloadManager.updateProgress(currentProgress,
                                        lesson.getID(), downloadedSize, totalSize, timeLeft);
                            }

                        }
                    } else {

                        // Cancel path: deletes the partial file, reports the cancel and leaves the
                        // read loop. The streams are then closed and the method returns without
                        // marking the lesson downloaded.
                        downloadFile.delete();
                        isCancelled = true;

                        if (AppInfo.currentLessonView != null
                                && AppInfo.currentLessonView.lesson.getID().equals(lesson.getID())) {
                            AppInfo.currentLessonView.downloadCancelled();
                        } else if (AppInfo.downloadManager != null) {
                            AppInfo.downloadManager.downloadCancelled();
                        }
                        break;
                    }
                }
                // Removed on both completion and cancel, so downloadList holds only active
                // downloads.
                AppInfo.downloadList.remove(lesson.getFilename());

                if (!isCancelled) {
                    lesson.setDownloaded(true);
                    // downloadFinished drops the head of the queue and starts the next task, so
                    // this task must be the one at the head.
                    AppInfo.downloadTaskQueueManager.downloadFinished();

                    if (AppInfo.currentLessonView != null
                            && AppInfo.currentLessonView.lesson.getID().equals(lesson.getID())) {
                        AppInfo.currentLessonView.downloadCompleted(lesson.getID());
                    } else if (AppInfo.downloadManager != null) {
                        AppInfo.downloadManager.downloadCompleted(lesson.getID());
                    }

                    // Writes the downloaded flag to the database.
                    if (lessonDao == null) {
                        lessonDao = dbHelper.getRuntimeExceptionDao(Lesson.class);
                    }
                    lessonDao.update(lesson);
                }

                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();
                return null;
            } catch (Exception e) {
                e.printStackTrace();

                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }

                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    fileOutput = null;
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    inputStream = null;
                }

                sleepBeforeRetry(retryCount++);
            }
            // Reached only after the catch, because the continue statements skip it; this restarts
            // the byte count for the next attempt.
            downloadedSize = 0;
        }

        // Only exhausted retries report an error. An already-downloaded lesson or an empty
        // downloadList ends the task silently.
        if (retryCount == MAX_RETRY_COUNT) {
            downloadError(downloadFile, fileOutput, lesson);
        }
        return null;
    }

    /**
     * retryCount is the number of attempts already failed before this one. Values 0 and 1 sleep 60
     * s; 2 skips the wait because no attempt follows. An interrupt only logs and ends the wait
     * early.
     */
    private void sleepBeforeRetry(int retryCount) {

        if (retryCount + 1 < MAX_RETRY_COUNT) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Closes the output stream if one is still open and deletes any partial file. It then removes
     * the lesson from downloadList and the queue and reports the error.
     */
    private void downloadError(File downloadFile, FileOutputStream fileOutput, Lesson lesson) {

        if (fileOutput != null) {
            try {
                fileOutput.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (downloadFile != null) {
            downloadFile.delete();
        }

        AppInfo.downloadList.remove(lesson.getFilename());
        // unqueueDownload starts the next task when this lesson was at the head of the queue.
        AppInfo.downloadTaskQueueManager.unqueueDownload(lesson.getID());
        if (AppInfo.currentLessonView != null
                && AppInfo.currentLessonView.lesson.getID().equals(lesson.getID())) {
            AppInfo.currentLessonView.downloadError();
        } else if (AppInfo.downloadManager != null) {
            AppInfo.downloadManager.downloadError();
        }
    }
}
