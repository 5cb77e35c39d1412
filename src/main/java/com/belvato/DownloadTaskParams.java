/*
 * Holds the context, database helper and lesson that a DownloadTask receives as its single
 * AsyncTask argument.
 */
package com.belvato;

import android.content.Context;

public class DownloadTaskParams {

    public Context context;
    public DatabaseHelper dbHelper;
    public Lesson lesson;

    public DownloadTaskParams(Context context, DatabaseHelper dbHelper, Lesson lesson) {
        this.context = context;
        this.dbHelper = dbHelper;
        this.lesson = lesson;
    }
}
