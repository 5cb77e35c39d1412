/*
 * Activity that, on creation, loads every lesson from the Lesson DAO into two lists: favorited and
 * not favorited. If the first query throws SQLException, both lists stay null; if only the second
 * throws, just the favorited list is filled.
 */
package com.belvato;

import android.os.Bundle;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.List;

public class FavoritesManager extends OrmLiteBaseActivity<DatabaseHelper>{

	private List<Lesson> lessonsFavorited = null; //currently favorited
	private List<Lesson> lessonsNotFavorited = null; //not favorited

	    @Override
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//fill both favorites lists
			
        RuntimeExceptionDao<Lesson, String> lessonDao = getHelper().getRuntimeExceptionDao(Lesson.class);
        try {
        	lessonsFavorited = lessonDao.queryBuilder().where().eq("favorited", true).query();
        	lessonsNotFavorited = lessonDao.queryBuilder().where().eq("favorited", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
		} 
    }
}
