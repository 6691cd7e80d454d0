/*
 * Converts between text and numbers, times and zero-padded strings, title-cases text when a shared
 * preference allows it, loads string resources and collects files from folder trees.
 * forceTitleCase and getString(int) both use the Context held in mContext, so it must first be
 * supplied by the Context constructor or by getString(Context, int). The parse and format methods
 * print the stack trace of any exception and then rethrow it to the caller.
 */
package com.valtavo.lyricsearch;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class Helper {
	/**
	 * Set by the Context constructor and replaced by each getString(Context, int) call with a
	 * non-null context.
	 */
	private Context mContext = null;
	
	public Helper() {
	}
	
	public Helper(Context pref_context) {
		mContext = pref_context;
	}
	   
	/**
	 * Capitalises the first non-blank character at the start and after whitespace or '.', and
	 * lower-cases the rest. For example, "hELLO wORLD.foo" gives "Hello World.Foo". The preference
	 * is read before the null check and counts as enabled when unset.
	 */
	public String forceTitleCase(String str) {
		if ( !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("prefLP3DbaseSentanceCaseEnable", true) ) {
			// disabled, just return the string
			return str;
		}

		if ( str == null ) {
			return null;
		}
	    
		StringBuilder sb = new StringBuilder(str);
	    // This is true at the start and after whitespace or '.'. Leading or repeated whitespace
	    // keeps it true until a non-blank character is title-cased.
	    boolean upNext = true;
	    for( int i = 0, len = sb.length(); i < len; i++) {
	        char ch = sb.charAt(i);
	        if (upNext) {
	            if(!Character.isWhitespace(ch)) {
	                ch = Character.toTitleCase(ch);
	                sb.setCharAt(i, ch);
	                upNext = false;
	            }
	        } else if (Character.isWhitespace(ch) || ch == '.') {
	            upNext = true;
	        } else {
	            ch = Character.toLowerCase(ch);
	            sb.setCharAt(i, ch);
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * A null input gives "" rather than null, and any other string comes back trimmed.
	 */
	public String CleanString(String str) {
		try {
			if(str == null) {
				return "";
			}
			
			str = str.trim();
			return str;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Surrounding whitespace is trimmed before parsing. Null or non-numeric text throws, and the
	 * exception is printed and rethrown.
	 */
	public int StringToInt(String str) {
		try {
			int val = Integer.parseInt(str.trim());
			
			return val;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Trims and parses as StringToInt does, but into a long.
	 */
	public long StringToLong(String str) {
		try {
			long val = Long.parseLong(str.trim());
			
			return val;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Trims and parses as StringToInt does, but into a float.
	 */
	public float StringToFloat(String str) {
		try {
			float val = Float.parseFloat(str.trim());
			
			return val;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Left-pads with zeros to pad characters, so (7, 3) gives "007". A number whose text is
	 * already pad characters long or longer is returned unchanged.
	 */
	public String IntToString(int number, int pad) {
		try {
			String num = "" + number+ "";
			if(num.length() >= pad) {
				return num;
			}
			
			int keepGoing = pad - num.length();
			for(int i = 0; i < keepGoing; i++) {
				num = "0" + num;
			}
			
			return num;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * "m:ss" or "h:mm:ss" becomes total seconds, e.g. "3:25" gives 3*60+25 = 205 and "1:02:05"
	 * gives 3725. Without a ':' the whole string is taken as seconds.
	 */
	public int TimeStringToInt(String str) {
		try {
			int ret_num = 0;
			
			// Unlike StringToInt, the pieces are not trimmed, so spaces around a field make
			// parseInt throw.
			if(str.contains(":")) {
				for(String piece : str.split(":")) {
					ret_num = (ret_num*60) + Integer.parseInt(piece);
				}
			}
			else {
				ret_num = Integer.parseInt(str);
			}
			
			return ret_num;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
		
	/**
	 * Formats seconds as minutes and two-digit seconds, so 205 gives "3:25". Hours are never split
	 * out, so 3725 gives "62:05" rather than "1:02:05".
	 */
	public String IntToTimeString(int number) {
		try {
			String time_str = "";
			
			int mins = number / 60;
			int secs = number - (mins*60);
			time_str = String.valueOf(mins) + ":";
			if(secs < 10){
				time_str = time_str + "0" + String.valueOf(secs);
			}
			else {
				time_str = time_str + String.valueOf(secs);
			}
			
			return time_str;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Stores context in mContext before delegating, so later getString(int) and forceTitleCase
	 * calls use it. A null context returns "" and leaves mContext as it was.
	 */
	public String getString(Context context, int resource) {
		if(context == null) {
			return "";
		}

		mContext = context;
		return getString( resource );
	}
	
	public String getString(int resource) {
		if(mContext == null) {
			return "";
		}
		
		return mContext.getResources().getString(resource);
	}
	
	/**
	 * Walks depth-first, adding the contents of each subfolder in place of the folder itself, so
	 * only non-folder entries are returned. The filter applies at every level, so a folder it
	 * rejects is never entered.
	 */
	public ArrayList<File> scanDirectory(File dirPath, FileFilter filter) {
        ArrayList<File> fileList = new ArrayList<File>();
        // listFiles gives null for a folder that can't be read or a path that isn't a folder.
        File[] files = dirPath.listFiles(filter);
        if (files == null) return fileList;
        
        for (File file : files) {
            if (file.isDirectory()) {
            	fileList.addAll( scanDirectory(file, filter) );
            } else {
            	fileList.add(file);
            }
        }
        return fileList;
    }
	
	// allows '-', digits, letters, '_' and characters from U+00C0 upwards
	public boolean testFilename( String filename ) {
		// Stops at the first rejected character; an empty name returns true. Codes below 45
		// include space and the control characters.
		boolean pass = true;
		
		for ( int i = 0; i < filename.length(); i++ ) {
			char test = filename.charAt(i);
			if ( test < 45 ) {
				pass = false;
				break;
			} else if ( test > 45 && test < 48 ) {
				// . /
				pass = false;
				break;
			} else if ( test > 57 && test < 65 ) {
				// : ; < = > ? @
				pass = false;
				break;
			} else if ( test > 90 && test < 95 ) {
				// [ \ ] ^
				pass = false;
				break;
			} else if ( test > 95 && test < 97 ) {
				// `
				pass = false;
				break;
			} else if ( test > 122 && test < 192 ) {
				// { | } ~ and beyond
				pass = false;
				break;
			}
		}
		
		return pass;
	}
	
}
