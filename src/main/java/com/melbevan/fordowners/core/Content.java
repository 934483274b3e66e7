/*
 * Holds a letter, name, id and keyword array for one item, with setters only for letter and name.
 */
package com.melbevan.fordowners.core;

public  class Content{
	
	private String letter;
	private String  name;
	private String id;
	
	private String[] keywords;
	
	public Content(String letter, String name, String id, String[] keywords) {
		super();
		this.letter = letter;
		this.name = name;
		this.id = id;
		this.keywords = keywords;
	}

	public String getLetter() {
		return letter;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Returns the stored array itself, so changes made through it alter this object.
	 */
	public String[] getKeywords() {
		return keywords;
	}
	
	public void setLetter(String letter) {
		this.letter = letter;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
