/*
 * Runs lesson download tasks one at a time, in the order they were queued. downloadTaskQueue and
 * lessonIDList are parallel lists: index i in each refers to the same lesson, and index 0 is the
 * task currently executing.
 */
package com.belvato;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;

public class DownloadTaskQueueManager {

    private LinkedList<DownloadTask> downloadTaskQueue = new LinkedList<DownloadTask>();
    private ArrayList<String> lessonIDList = new ArrayList<String>();
    private static final String TAG = "DownloadTaskQueueManager";

    public DownloadTaskQueueManager() {
    }

    public void queueDownload(Context context, DatabaseHelper dbHelper, Lesson lesson) {

        downloadTaskQueue.add(new DownloadTask(context, dbHelper, lesson));
        lessonIDList.add(lesson.getID());
        // A task starts only when the queue was empty; later tasks wait for downloadFinished or
        // for unqueueDownload of the head.
        if (downloadTaskQueue.size() == 1) {
            downloadTaskQueue.get(0).execute();
        }
    }

    public void unqueueDownload(String lessonID) {

        int index = lessonIDList.indexOf(lessonID);
        downloadTaskQueue.remove(index);
        lessonIDList.remove(index);

        // Removing a task behind the head starts nothing. Only removing the running head hands off
        // to the next task.
        if (index == 0 && downloadTaskQueue.size() > 0) {
            downloadTaskQueue.get(0).execute();
        }
    }

    public void clear() {

        // Empties both lists without cancelling a task that is already executing.
        downloadTaskQueue.clear();
        lessonIDList.clear();
    }

    public void downloadFinished() {

        // Assumes the finishing task is the head; removes index 0 from both lists to keep them
        // aligned.
        downloadTaskQueue.remove();
        lessonIDList.remove(0);
        if (downloadTaskQueue.size() > 0) {
            downloadTaskQueue.get(0).execute();
        }
    }
}
