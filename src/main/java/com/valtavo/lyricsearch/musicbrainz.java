/*
 * Looks up one recording on the MusicBrainz web service by title and optional artist, and reads
 * its length in whole seconds. doTrackSearch checks connectivity, builds the query URL, fetches
 * the XML and stores it in mXML. getDuration then parses mXML, so it returns 0 until a search has
 * returned data. mResponse holds the outcome of the last search for getErrorCode.
 */
package com.valtavo.lyricsearch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class musicbrainz {
	public static final int		RESPONSE_EMPTY			= -1;						// Response from server is empty
	public static final int		SUCCESS_DATA			= 0;						// Connected and got data
	public static final int		SUCCESS_NODATA			= 1;						// Connected and didn't get data
	public static final int		ERROR_NO_NETWORK		= 10;						// No network when attempting to connect
	public static final int		ERROR_INVALID_QUERY_MODE= 11;
	public static final int		ERROR_INVALID_QUERY		= 12;
	public static final int		ERROR_URL_INVALID		= 13;
	public static final int		ERROR_HTTP_PROTOCOL		= 14;
	public static final int		ERROR_CONNECTION		= 15;
	public static final int		ERROR_UNKNOWN			= 16;						// An exception error somewhere
	
	private static String mSearchURL = "https://musicbrainz.org/ws/2/recording/?query=";
	private String mArtist = "";
	private String mTitle = "";
	/**
	 * Reset to RESPONSE_EMPTY at the start of every search, then set to one result code.
	 */
	private int mResponse = RESPONSE_EMPTY;
	private String mXML = "";
	
	Context	mContext;

	public musicbrainz (Context _con) {
		mContext = _con;
	}
	
	public musicbrainz (Context _con, String _track, String _artist){
		mContext = _con;
		mTitle = _track;
		mArtist = _artist;
	}

	public void setTrackName(String _name){
		mTitle = _name;
	}
	
	public void setArtist(String _artist){
		mArtist = _artist;
	}

	
	public int getErrorCode(){
		return mResponse;
	}
	
	/**
	 * Returns true only when the response body is non-empty; on failure mXML is replaced with "".
	 */
	public boolean doTrackSearch(){
		mXML = querySearch();
		return (mXML.length()>0);
	}
	
	/**
	 * Reads the first length element, in milliseconds, and rounds it to seconds. Example: 215500
	 * gives 215.5, which rounds to 216.
	 */
	public int getDuration(){
		int tempDuration = 0;
		
		if(mXML.length()<=0){
			return 0;
		}
		Pattern pattern = Pattern.compile("<length\\>([0-9]*)</length>");
		Matcher matcher = pattern.matcher(mXML);
		int i = 0;
		// The i<=0 check stops after the first match, so only the first recording counts.
		while(matcher.find()&&i<=0){
			i++;
			// The offsets 8 and 9 are the lengths of "<length>" and "</length>", which leaves just
			// the digits.
			tempDuration = Integer.parseInt(mXML.substring(matcher.start()+8, matcher.end()-9));
			tempDuration = Math.round(tempDuration/1000f);
		}
		
		return tempDuration;
	}

	
	private boolean isConnected(){
		ConnectivityManager	mgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if( mgr.getActiveNetworkInfo() != null ){
            return mgr.getActiveNetworkInfo().isConnectedOrConnecting(); 
        }
        else {
        		return false;	
        }
	}

	private String querySearch(){
		URL			url;
		String		data		= "";
		String		urlString	= null;
		HttpURLConnection urlConnection = null;
		InputStream in = null; 
		StringBuilder builder = null;
		PackageInfo		info = null;
		
		mResponse = RESPONSE_EMPTY;
		
		// With no active network the request is never made and ERROR_NO_NETWORK is reported.
		if( !isConnected() ){
			mResponse = ERROR_NO_NETWORK;
			return "";
		}

		// Get the url to query against
		urlString = getURLString();
		try{
			// Now get the custom user agent string from the package manager
			info = mContext.getPackageManager().getPackageInfo(
					   mContext.getPackageName(), 0 );
			url				= new URL( urlString );
			urlConnection = (HttpURLConnection) url.openConnection();
			// The User-Agent carries the app's version name from the package manager.
			urlConnection.setRequestProperty("User-Agent", "LyricPad3/"+info.versionName );
			
			in = new BufferedInputStream(urlConnection.getInputStream());
			
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line = "";
			builder = new StringBuilder(); 
			while((line = r.readLine()) != null) {
			    builder.append(line+"\r\n");
			}
			in.close();
			data = builder.toString();				
		}catch(IllegalArgumentException e) {
			mResponse = ERROR_URL_INVALID;
			return "";
		}catch(IOException e) {
			mResponse = ERROR_CONNECTION;
			return "";
		}catch(Exception e) {
			e.printStackTrace();
			mResponse = ERROR_UNKNOWN;
			return "";
		}finally{
		    if (urlConnection != null) urlConnection.disconnect();
		}
		
		// Process the response
		if(data.length()<=0){
			mResponse = SUCCESS_NODATA;
		}else{
			mResponse = SUCCESS_DATA;
		}

		return data;
	}
	
	private String getURLString(){
		String tempTrack = "";
		String tempArtist = "";

		// Title and artist are percent-encoded, so '&', '#' and '+' can't split the URL, and a quote
		// mark is escaped so that it can't end the search phrase. Example: "Hey Jude" and "The
		// Beatles" give query=%22Hey%20Jude%22%20AND%20artist:%22The%20Beatles%22&limit=1.
		tempTrack = Uri.encode(mTitle.replace("\"", "\\\""));
		tempArtist = Uri.encode(mArtist.replace("\"", "\\\""));

		StringBuilder builder = new StringBuilder();
		// The system property lyricsearch.musicbrainz.url points the lookup at another server.
		builder.append( System.getProperty("lyricsearch.musicbrainz.url", mSearchURL));
		builder.append("%22"+tempTrack+"%22");
		// With an empty artist the query searches the title phrase alone.
		if(tempArtist.length()>0){
			builder.append("%20AND%20artist:%22"+tempArtist+"%22");
		}
		// Only one recording is requested, matching getDuration's use of the first match.
		builder.append( "&limit=1");
		
		return builder.toString();
	}
	
}
