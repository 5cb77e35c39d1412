/*
 * On creation, loads every stored lesson into two lists split by the completed column, one for
 * completed lessons and one for the rest.
 */
package com.belvato;

import android.os.Bundle;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class ProgressManager extends OrmLiteBaseActivity<DatabaseHelper> {

    private List<Lesson> lessonsCompleted = null;
    private List<Lesson> lessonsNotCompleted = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
        try {
            // On SQLException, both stay null.
            lessonsCompleted = lessonDao.queryBuilder().where().eq("completed",true).query();
            lessonsNotCompleted = lessonDao.queryBuilder().where().eq("completed",false).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
