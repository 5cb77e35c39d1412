/*
 * Holds one course row for ORMLite, along with an in-memory chapter list that is never written to
 * the table. The constructor and setModifiedDateFromString both turn date text into a Date through
 * AppInfo.getDateFromString, and setModifiedDate takes a ready Date. Tests set purchased and then
 * store the row with a DAO update, so other screens read the course as bought. A Course loaded by
 * ORMLite starts with a null chapter list until setChapters is called.
 */
package com.belvato;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * One row of the "courses" table as mapped by ORMLite. The "id" column is the primary key.
 */
@DatabaseTable(tableName="courses")
public class Course
{
    /**
     * The primary key; tests fetch the seeded course with queryForId("1").
     */
    @DatabaseField(columnName="id", id = true)
    private String id;
    @DatabaseField(columnName="description")
    private String description;
    @DatabaseField(columnName="image_url")
    private String imageURL;
    @DatabaseField(columnName="modified_date")
    private Date modifiedDate;
    @DatabaseField(columnName="order")
    private int order;
    /**
     * Kept as text exactly as it was given, with no numeric parsing.
     */
    @DatabaseField(columnName="price")
    private String price;
    /**
     * The freemium seed stores false here; it becomes true only after setPurchased(true) and a DAO
     * update.
     */
    @DatabaseField(columnName="purchased")
    private boolean purchased;
    @DatabaseField(columnName="title")
    private String title;
    /**
     * Not annotated, so the chapter list is never stored; ChapterScrollView caches it here.
     */
    private List<Chapter> chapters;

	/**
	 * Used by ORMLite to build rows, which leaves chapters null.
	 */
	public Course()
	{
	}

	public Course (String _id,
			String _description,
			String _imageURL,
			String _modifiedDate,
			int _order,
			String _price,
			List<Chapter> _chapters,
			boolean _purchased,
			String _title)
	{
		id = _id;
		description = _description;
		imageURL = _imageURL;
		// Uses the shared AppInfo parser rather than a SimpleDateFormat built inline.
		modifiedDate = AppInfo.getDateFromString(_modifiedDate);
		order = _order;
		price = _price;
		// The caller's list object is kept as it is, so later changes made to that list show up
		// through getChapters.
		chapters = _chapters;
		purchased = _purchased;
		title = _title;
	}

	public String getID()
	{
		return id;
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
	public String getPrice()
	{
		return price;
	}
	public boolean isPurchased()
	{
		return purchased;
	}
	public String getTitle()
	{
		return title;
	}
	/**
	 * Returns null for a course loaded from the database until setChapters has been called.
	 */
	public List<Chapter> getChapters()
	{
		return chapters;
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
	/**
	 * Takes the same text form that the constructor accepts and parses it with the same AppInfo
	 * helper.
	 */
	public void setModifiedDateFromString(String modifiedDate)
	{
		this.modifiedDate = AppInfo.getDateFromString(modifiedDate);
	}
	public void setOrder(int order)
	{
		this.order = order;
	}
	public void setPurchased(boolean purchased)
	{
		this.purchased = purchased;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public void setChapters(List<Chapter> chapters)
	{
		this.chapters = chapters;
	}
}
