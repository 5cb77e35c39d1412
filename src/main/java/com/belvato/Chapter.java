/*
 * Holds one chapter row for ORMLite. The no-argument constructor is what the library uses when it
 * builds objects from query results, while the eight-argument constructor fills every column from
 * plain values and turns the modified-date text into a Date. Getters read the columns back, and
 * setters change the editable ones before a DAO update. In this class's code, id and courseID have
 * no setter, so they are set only through the constructor or by ORMLite when it loads a row.
 */
package com.belvato;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the "chapters" table as mapped by ORMLite. The "id" column is the primary key and
 * "course_id" names the course the chapter belongs to.
 */
@DatabaseTable(tableName="chapters")
public class Chapter
{
    /**
     * The primary key, so a DAO's queryForId looks a chapter up by this string.
     */
    @DatabaseField(columnName="id", id = true)
    private String id;
    @DatabaseField(columnName="course_id")
    private String courseID;
    @DatabaseField(columnName="completed")
    private boolean completed;
    @DatabaseField(columnName="description")
    private String description;
    @DatabaseField(columnName="image_url")
    private String imageURL;
    @DatabaseField(columnName="modified_date")
    private Date modifiedDate;
    /**
     * "order" is also an SQL keyword; the column name is kept as it stands and ORMLite quotes it
     * in the SQL it generates.
     */
    @DatabaseField(columnName="order")
    private int order;
    @DatabaseField(columnName="title")
    private String title;

	/**
	 * Required by ORMLite, which creates an empty instance and then sets the annotated fields from
	 * each row.
	 */
	public Chapter()
	{
	}

	public Chapter (String _id,
			String _courseID,
			boolean _completed,
			String _description,
			String _imageURL,
			String _modifiedDate,
			int _order,
			String _title)
	{
		id = _id;
		courseID = _courseID;
		completed = _completed;
		description = _description;
		imageURL = _imageURL;
		// The yy field takes a two-digit year, which SimpleDateFormat places within 80 years
		// before and 20 years after the moment the format is created.
		try {
			// Same "yy-MM-dd HH:mm:ss" pattern as Lesson; on a parse failure modifiedDate stays null.
			modifiedDate = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(_modifiedDate);
		} catch (ParseException e) {
			// Only ParseException is caught here, so any other exception thrown by parse leaves
			// the constructor.
			e.printStackTrace();
		}
		order = _order;
		title = _title;
	}

	public String getID()
	{
		return id;
	}
	public String getCourseID()
	{
		return courseID;
	}
	public String getDescription()
	{
		return description;
	}
	public String getImageURL()
	{
		return imageURL;
	}
	public Date getModifiedDate()
	{
		return modifiedDate;
	}
	public int getOrder()
	{
		return order;
	}
	public String getTitle()
	{
		return title;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public void setImageURL(String imageURL)
	{
		this.imageURL = imageURL;
	}
	public void setModifiedDate(Date modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
}
