package com.valtavo.lyricsearch;

import android.os.Bundle;

/**
 * Bundle keys: "msg" for all types, "Status" for DATA_UPDATE, and "error" for DATA_ERROR.
 */
public interface WebScrapeListener {
	// Callback interface so that the worker class can communicate typed msgs
	// to the parent activity
	public static final int DATA_DEBUG = 0; // Debug Messages
	public static final int DATA_ERROR = 1; // Error Messages
	public static final int DATA_UPDATE = 2; // Status Message

	// Event callback function
	// MsgType options: DATA_DEBUG, DATA_ERROR, DATA_UPDATE
	// Status - the current status of the running thread
	// MSG - some free-form data
	public void onEvent(int MsgType, Bundle bundle);

	// The difference between DATA_UPDATE and DATA_DEBUG
	// is that the DEBUG is text for debugging, while
	// the update pings the current status of the scrape
}
