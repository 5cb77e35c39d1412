/*
 * ORMLite entity for a lesson row in the "lessons" table, keyed by a string id and tied to a
 * chapter through chapter_id. The full constructor builds a lesson from raw values and parses the
 * modified date from text. ORMLite uses the no-argument constructor when it loads rows. The rest
 * of the class is plain getters and setters, plus getFilename, which takes the video file name
 * from the download URL.
 */
package com.belvato;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName="lessons") 
public class Lesson
{
    @DatabaseField(columnName="chapter_id")
    private String chapterID;
    @DatabaseField(columnName="completed")
    private boolean completed;
    @DatabaseField(columnName="description")
    private String description;
    @DatabaseField(columnName="download_url")
    private String downloadURL;
    @DatabaseField(columnName="downloaded")
    private boolean downloaded;
    @DatabaseField(columnName="favorited")
    private boolean favorited;
    /**
     * The string id is the primary key, so a second lesson with the same id maps to the same row.
     */
    @DatabaseField(columnName="id", id = true) 
    private String id;
    @DatabaseField(columnName="image_url")
    private String imageURL;
    @DatabaseField(columnName="unlocked")
    private boolean unlocked;
    @DatabaseField(columnName="modified_date")
    private Date modifiedDate;
    /**
     * LessonScrollView sorts a chapter's lessons ascending by this column.
     */
    @DatabaseField(columnName="order")
    private int order;
    /**
     * This field has no column, so it is never stored. Both constructors set it to null, and no
     * setter exists, so getExperts returns null.
     */
    private Expert[] experts;
    @DatabaseField(columnName="text")
    private String text;
    @DatabaseField(columnName="title")
    private String title;
    @DatabaseField(columnName="youtube_id")
    private String youtubeID;
    @DatabaseField(columnName="video_size")
    private int videoSize;
    
	/**
	 * Required by ORMLite to build instances before it fills in the column values. videoSize stays
	 * 0 here unless the column supplies a value.
	 */
	public Lesson() 
	{
		experts = null;
	}
	public Lesson (String _id,
			String _chapterID,
			boolean _completed, 
			String _description, 
			String _downloadURL, 
			boolean _downloaded, 
			boolean _favorited, 
			String _imageURL, 
			String _modifiedDate, 
			int _order, 
			String _text, 
			String _title, 
			String _youtubeID,
            boolean _unlocked)
	{

		id = _id;
		chapterID = _chapterID;
	    title = _title;
		completed = _completed;
		description = _description;
        downloadURL = _downloadURL;
		downloaded = _downloaded;
		favorited = _favorited;
	    imageURL = _imageURL;
	    unlocked = _unlocked;
		try {
			// The pattern expects a two-digit year, then month and day separated by dashes, then a
			// 24-hour time. If parsing fails, the stack trace is printed and modifiedDate stays
			// null.
			modifiedDate = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(_modifiedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		order = _order;
	    text = _text;
	    youtubeID = _youtubeID;
	    experts = null;
	    
	    // Stays -1 until setVideoSize assigns a value.
	    videoSize = -1;
		
	}
	
	public boolean isDownloaded()
	{
		return downloaded;
	}
	
	public void setDownloaded(boolean val)
	{
		downloaded = val;
	}
	
	public boolean isFavorited()
	{
		return favorited;
	}
	
	public void setFavorited(boolean val)
	{
		favorited = val;
	}
	
	public boolean isCompleted()
	{
		return completed;
	}
	
	public void setCompleted(boolean val)
	{
		completed = val;
	}
	public String getTitle()
	{
		return title;
	}
	public Expert[] getExperts()
	{
		return experts;
	}
	public String getImageURL()
	{
		return imageURL;
	}
	public String getDescription()
	{
		return description;
	}
	public String getDownloadURL()
	{
		return downloadURL;
	}
	public String getYoutubeID()
	{
		return youtubeID;
	}
	public String getText()
	{
		return text;
	}
	
	/**
	 * Returns the text after the last "/": ".../videos/intro.mp4" gives "intro.mp4". A URL with no
	 * slash is returned whole, because -1 + 1 = 0. A null downloadURL throws NullPointerException.
	 * LessonScrollView matches this name against the files in the videos folder.
	 */
	public String getFilename()
	{
		return downloadURL.substring(downloadURL.lastIndexOf("/")+1);
	}
	
	public int getOrder()
	{
		return order;
	}
	public String getChapterID()
	{
		return chapterID;
	}
	public Date getModifiedDate()
	{
		return modifiedDate;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setDownloadURL(String downloadURL)
	{
		this.downloadURL = downloadURL;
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
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setYoutubeID(String youtubeID)
	{
		this.youtubeID = youtubeID;
	}
	
	public String getID()
	{
		return id;
	}
	
	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}
	
	public int getVideoSize()
	{
		return videoSize;
	}
    public void setUnlocked(boolean unlocked)
    {
        this.unlocked = unlocked;
    }
    public boolean isUnlocked()
    {
        return unlocked;
    }
}
