package com.belvato;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "lesson_experts")
public class LessonExpert {
	@DatabaseField(generatedId = true)
	private int id;
	/**
	 * With uniqueCombo on both columns, the same lesson-expert pair cannot be stored twice.
	 */
	@DatabaseField(columnName = "lesson_id", uniqueCombo = true)
	private String lessonID;
	@DatabaseField(columnName = "expert_id", uniqueCombo = true)
	private String expertID;

	public LessonExpert() 
	{
	}

	/**
	 * The expert id comes first in the argument order, then the lesson id.
	 */
	public LessonExpert(String _expertID, String _lessonID) 
	{
		expertID = _expertID;
		lessonID = _lessonID;
	}

	public String getExpertID() 
	{
		return expertID;
	}
	
	

}
