/*
 * ORMLite entity for the experts table, with an id, a name and an image URL. Equality and hashing
 * use only the id, so two Experts with the same id are equal whatever their name or image.
 * getImageUrl and getImageURL both return the same field.
 */
package com.belvato;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "experts")
public class Expert {
	
	@DatabaseField(id=true, columnName="id")
	private String id;
	
	@DatabaseField(columnName="name")
	private String name;
	
	@DatabaseField(columnName="image_url")
	private String imageURL;
	
	public Expert(){
		// ORMLite needs a no-arg constructor
	}
	
	public Expert(String id, String url, String name){
		this.id = id;
		this.imageURL = url;
		this.name = name;
	}
	
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return this.id.equals(((Expert)obj).id);
	}
	public String getName(){
		return name;
	}
	public String getImageUrl(){
		return imageURL;
	}
	public void setImageUrl(String url){
		imageURL = url;
	}
	public void setName(String name){
		this.name = name;
	}
	public String getID(){ return this.id; }
	public String getImageURL() { return this.imageURL; }	
	
}
