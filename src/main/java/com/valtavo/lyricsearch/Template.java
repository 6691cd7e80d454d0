/*
 * Holds one site's scraping settings: its domain, a bit mask of content kinds, lists of title,
 * artist and lyric templates, three filter lists and three flags. A template is filled through the
 * add and set methods and read through the getters. TemplateDataBase stores these templates and
 * looks them up by domain and content type.
 */
package com.valtavo.lyricsearch;

import java.util.ArrayList;

public class Template {
    private String siteDomain = "";
	/**
	 * Bit mask of CONTENT_* flags; a site can offer several kinds, so CONTENT_LYRICS |
	 * CONTENT_CHORDS is 3.
	 */
	private int contentType = 0x00000000;
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<String> artists = new ArrayList<String>();
	private ArrayList<String> lyrics = new ArrayList<String>();
    private ArrayList<String> chordFilter = new ArrayList<String>();
    private ArrayList<String> lineBreakFilter = new ArrayList<String>();
    private ArrayList<String> stripFilter = new ArrayList<String>();
	private boolean addLineBreaks = false;
	private boolean htmlDecode = false;
	private boolean removeDoubleSpaces = false;

	/**
	 * Each constant is a separate bit, so they can be combined with | and tested with
	 * isContentType.
	 */
	static final public int CONTENT_LYRICS = 0x00000001;
    static final public int CONTENT_CHORDS = 0x00000002;
    static final public int CONTENT_TAB = 0x00000004;
    static final public int CONTENT_BASSTAB = 0x00000008;

    Template() {
    }

    Template(String domain, int type) {
		siteDomain = domain;
        contentType = type;
    }

    public void setDomain( String domain ) {
		siteDomain = domain;
    }
    
    public void setContentType( int type ) {
		contentType = type;
	}

	public void addTitleTemplate( String title ) {
		titles.add(title);
	}

	public void addArtistTemplate( String artist ) {
		artists.add(artist);
	}

	public void addLyricTemplate( String lyric ) {
		lyrics.add(lyric);
	}

	public void addChordFilter( String filter ) {
		chordFilter.add(filter);
	}

	public void addLineBreakFilter( String filter ) {
		lineBreakFilter.add(filter);
	}

	public void addStripFilter( String filter ) {
		stripFilter.add(filter);
	}

	public void setHTMLDecode( boolean decode ) {
		htmlDecode = decode;
	}

	public void setAddLineBreaks( boolean add ) {
		addLineBreaks = add;
	}

	public void setRemoveDoubleSpaces( boolean remove ) {
		removeDoubleSpaces = remove;
	}
    
    public String getDomain() {
        return siteDomain;
    }

    /**
     * Returns true when type shares any bit with contentType. With contentType 3, type 2 gives 3 &
     * 2 = 2, so true; type 5 also matches because 3 & 5 = 1. A zero or negative type returns
     * false.
     */
    public boolean isContentType(int type) {
        if(type <= 0) {
            return false;
        }
        
        int test = contentType & type;
        if(test > 0) {
            return true;
        }
        
        return false;
    }
    
    public int getContentType() {
        return contentType;
    }
	
	/**
	 * Returns the stored list itself, not a copy, so a caller that adds to it changes this
	 * template; the other list getters behave the same way.
	 */
	public ArrayList<String> getTitleTemplates() {
		return titles;
	}

	public ArrayList<String> getArtistTemplates() {
		return artists;
	}

	public ArrayList<String> getLyricTemplates() {
		return lyrics;
	}

	public ArrayList<String> getChordFilter() {
		return chordFilter;
	}

	public ArrayList<String> getLineBreakFilter() {
		return lineBreakFilter;
	}
	
	public ArrayList<String> getStripFilter() {
		return stripFilter;
	}

	public boolean getHTMLDecode() {
		return htmlDecode;
	}

	public boolean getAddLineBreaks() {
		return addLineBreaks;
	}

	public boolean getRemoveDoubleSpaces() {
		return removeDoubleSpaces;
	}
}
