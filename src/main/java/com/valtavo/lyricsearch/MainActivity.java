/*
 * Runs a lyric search screen. The user fills a dialog with a title, an artist and a content type,
 * and the code builds a query of "site:" filters from the shared template database. It types that
 * query into an embedded web search page by injected JavaScript. Each page the WebView starts or
 * finishes loading goes through processPage, and the first page whose URL matches a domain
 * template is handed to ScrapeActivity. The browser and buttons are only set up after a background
 * thread has loaded config.xml from external storage, so storage permission and init() must come
 * first; the same thread may then offer a template update, which runs on a second thread.
 */
package com.valtavo.lyricsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

	// ---------------------------------------------------------------
	// Constants
	//
	private static final int REQUEST_RETURN_SCRAPE = 10;
	/**
	 * Request code for SettingsActivity; onActivityResult returns at once for it, since only
	 * REQUEST_RETURN_SCRAPE is handled.
	 */
	private static final int REQUEST_RETURN_SETTINGS = 20;

	// ---------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------
	// Ads
	private AdView mAdView;

	// Data Templates
	protected static final TemplateDataBase mTemplateDatabase = new TemplateDataBase();

	// Variables
	private String searchEngine = "http://www.google.com/";
	/**
	 * Filled from the config key SearchCheck by loadConfigVariables; the Google test in
	 * processPage matches the literal "google.com" and does not use this value.
	 */
	private String searchCheck = "google";
	/**
	 * JavaScript prefix for a javascript: URL: it finds the search box by id and opens a quoted
	 * string into which initSearch puts the escaped query; SearchJavaScript1 in config replaces
	 * it.
	 */
	private String searchJavaScript1 = "javascript:  var name_element = document.getElementById('lst-ib');name_element.value = '";
	/**
	 * Closes the string opened by searchJavaScript1 and submits the search form by id, so the two
	 * parts only work as a pair around the escaped query.
	 */
	private String searchJavaScript2 = "';var form_element = document.getElementById('tsf');form_element.submit();";

	/**
	 * Has the same value as REQUEST_RETURN_SCRAPE, but permission results come through
	 * onRequestPermissionsResult and activity results through onActivityResult, so the two never
	 * meet in one switch.
	 */
	final int MY_PERMISSIONS_REQUEST_STORAGE = REQUEST_RETURN_SCRAPE;
	private ProgressDialog pd;					// Progress Dialog
	private WebView mWebView;						// Browser Window
	/**
	 * Time of the last back press that showed the quit toast; 0 at start, so the first press is
	 * always treated as the first of a pair.
	 */
	private long mSecondBack = 0;
	private long backPressTime = 2000;			// (ms) Back button "DOUBLE" press timeout
	private Dialog mSearchDialog = null;		// Search Dialog
	private Dialog mErrorDialog = null;			// Error Dialog
	/**
	 * Title and artist of the latest search, passed as extras to ScrapeActivity when a template
	 * page is found.
	 */
	private String lastTitle = "", lastArtist = "";
	private int lastDataType = 0;
	/**
	 * Set by initSearch just before the query script runs; processPage clears it on the next
	 * Google page and stores that URL as the results page to come back to.
	 */
	private boolean initSearch = false;
	private long mPageTimer = 0;	// time of the last page that passed the page block timer
	private long mBlockTimer = 0;
	private final static int sTimer = 2000;  // (ms) after a page is processed, further pages are ignored for this time
	private final static int sBlockReturnTimer = 3000;  // After returning from scrape, this is the timer block
	/**
	 * URL last passed through the timer gate in processPage; a page with the same URL is not
	 * processed again until a different URL replaces it.
	 */
	private String mLastScrape = "";
	/**
	 * Results page that onActivityResult reloads when the scrape screen returns without RESULT_OK.
	 */
	private String mLastGoogle = "http://www.google.com/";
	/**
	 * URL last sent to ScrapeActivity; processPage checks it against mBlockTimer so a reload right
	 * after return does not open the scrape screen again.
	 */
	private String mLastResult = "";
	/**
	 * Written by ConfigCheckThread when an update is available and read later by
	 * ConfigUpdateThread, which only starts after the user confirms the update dialog.
	 */
	private String mUpdateURL = "";

	// Threads

	private static ConfigCheckThread myConfigThread = null;
	private static ConfigUpdateThread myUpdateThread = null;

	// ---------------------------------------------------------------
	// Class Definitions
	// ---------------------------------------------------------------
	private class SearchLyricRecordData {
		/**
		 * Plain holder for one recent-search slot; both fields start as "" so empty slots read the
		 * same as empty stored values.
		 */
		public String title;
		public String artist;

		public SearchLyricRecordData () {
			title = "";
			artist = "";
		}
	}

	/**
	 * Loads the banner ad, then calls init() straight away if external storage write permission is
	 * already granted; if not, it asks for it, and init() runs later from
	 * onRequestPermissionsResult only when the user grants it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adr = new AdRequest.Builder().build();
		mAdView.loadAd(adr);

		try {
			String[] permissionStr={ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
			int permissionCheck = ContextCompat.checkSelfPermission(this, permissionStr[0]);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissionStr, MY_PERMISSIONS_REQUEST_STORAGE);
			} else {
				init();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Pauses the ad before the superclass pause; onResume resumes it after the superclass resume,
	 * so the ad only runs while the activity is in front.
	 */
	@Override
	public void onPause() {
		if (mAdView != null) {mAdView.pause(); }
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (mAdView != null) {mAdView.destroy(); }
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mAdView != null) {mAdView.resume(); }
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_STORAGE: {
				// An empty grantResults array (an interrupted request) counts as a denial, so the
				// toast shows and the activity closes.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					init();
				} else {
					Toast.makeText(getBaseContext(), R.string.app_permission_fail, Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}
		}
	}

	/**
	 * Creates the LyricSearch folder on external storage, copies the bundled config.xml there if
	 * it is missing and adds a Lyrics subfolder. It then shows the first-run dialog once and
	 * starts the config thread.
	 */
	private void init() {
		// DNA Directory
		try {
			String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch";
			// If the base folder cannot be found or created, init returns here, so the first-run
			// dialog and checkConfig are skipped and the browser is never set up.
			if (!initPath(new File(dataDir))) {return;}
			if (!new File(dataDir, "config.xml").exists()) {createFileFromRaw(dataDir, R.raw.config, "config.xml");}
			initPath(new File(dataDir + "/Lyrics"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// first run
		try {
			// first start?
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The preference defaults to true, so a fresh install runs initFirstRun, which sets
			// the flag to false.
			if (sharedPrefs.getBoolean("prefLPSFirstTimeRun", true) == true) {
				initFirstRun();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even if the folder steps above threw, because their exceptions are caught; the
		// config thread then handles a missing or broken file itself.
		checkConfig();
	}

	/**
	 * Returns true when the folder already exists or mkdirs creates it, including any missing
	 * parent folders; it returns false when creation fails or throws.
	 */
	private boolean initPath(File mFile) {
		try {
			if (mFile.exists() == true) return true;
			return mFile.mkdirs();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Called from the config thread's handler (message 100) after config values are loaded, so
	 * searchEngine is already the configured start page when it is loaded here.
	 */
	private void initButtonsAndBrowser() {
		try {
		// LP2 Button
			ImageButton lp2Button = (ImageButton) findViewById(R.id.lp2Button);
			// Each companion-app button stays in the layout but is made invisible when its package
			// is not installed, so the layout does not shift.
			if (appInstalledOrNot("com.valtavo.lyricpad2.full") == false) {
				lp2Button.setVisibility(View.INVISIBLE);
			}
		// LP3 Button
			ImageButton lp3Button = (ImageButton) findViewById(R.id.lp3Button);
			if (appInstalledOrNot("com.valtavo.lyricpad3") == false) {
				lp3Button.setVisibility(View.INVISIBLE);
			}

			initWebBrowser();
			mWebView.loadUrl(searchEngine);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Opens settings with the app's versionName as an extra; if the version lookup fails, settings
	 * still opens without it.
	 */
	public void onPrefsButtonClick (View v) {

		Intent settingsIntent = new Intent(getBaseContext(), SettingsActivity.class);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			settingsIntent.putExtra("version", version);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		startActivityForResult(settingsIntent, REQUEST_RETURN_SETTINGS);
	}
	
	public void onLP2ButtonClick (View v) {
		openApp(getBaseContext(), "com.valtavo.lyricpad2.full");
	}
	
	public void onLP3ButtonClick (View v) {
		openApp(getBaseContext(), "com.valtavo.lyricpad3");
	}	
	

	/**
	 * Consumes the first down event of Back and starts tracking it, so onKeyUp gets a tracked
	 * event and the default Back action never runs.
	 */
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)  {
	// Trap double click of Back button, to exit app
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		long currentTime = System.currentTimeMillis();

		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isTracking() && !event.isCanceled()) {
			// Two presses count as a double only if the second comes within backPressTime.
			// Example: first press at t=10000 sets mSecondBack=10000; a press at 11500 fails 10000
			// < 9500 and finishes; a press at 12500 passes 10000 < 10500 and is treated as a new
			// first press.
			if (mSecondBack < (currentTime - backPressTime)) {
				//action on back pressed for the first time
				mSecondBack = currentTime;
				Toast.makeText(getBaseContext(), R.string.app_back_quit, Toast.LENGTH_LONG).show();
				return true;
	        } else {
				//action on double back button pressed
				finish();
	            return true;
	        }
		}
		return super.onKeyUp(keyCode, event);
	} 
	
	/**
	 * Sets up the WebView once; the null check makes repeat calls from onCreate paths, the dialog,
	 * search and result handling harmless. JavaScript must be on for the injected search script to
	 * run.
	 */
	private void initWebBrowser() {
		if (mWebView != null) {
			return;
		}
		mWebView = (WebView) findViewById(R.id.browser);
		// MyBrowser routes every page start and finish into processPage, which is where scraping
		// is triggered.
		mWebView.setWebViewClient(new MyBrowser());

		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// A fixed desktop browser user agent, so search and lyric sites serve their desktop pages,
		// which the templates are presumably written against.
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:25.0) Gecko/20100101 Firefox/25.0");
	}
	
	/**
	 * Stops any load and goes back to the start page; does nothing if the WebView has not been
	 * created yet.
	 */
	private void resetWebBrowser() {
		try {
			if (mWebView == null) {
				return;
					
			}
			mWebView.stopLoading();
			mWebView.loadUrl(searchEngine);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onSearchButtonClick (View v) {
		openSearchDialog(v.getContext());
	}
	
	/**
	 * Shows the search dialog at most once at a time: mSearchDialog stays non-null while it is
	 * open, and the Cancel and OK handlers reset it to null.
	 */
	private void openSearchDialog(Context context) {
		try {
			MainActivity myContext = this;

			if (mSearchDialog != null) {
				return;
			}
			initWebBrowser();
			// Reloads the start page while the user types, so the search form that the injected
			// script looks up by id is present when OK is pressed.
			mWebView.loadUrl(searchEngine);

			mSearchDialog = new Dialog(context);
			mSearchDialog.setContentView(R.layout.search_dialog);

			// set the custom dialog components - text, image and button
			mSearchDialog.setTitle(R.string.dialog_window_title);

			// get preferences for screen settings
			int selectTabStart = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("prefLPFLastSearchType", 2);

			// Starts on the content type from the last search; the default index 2 is used before
			// any search has been saved.
			Spinner selectTab = (Spinner) mSearchDialog.findViewById(R.id.selectTab);
			selectTab.setSelection(selectTabStart);

			Button prevButton = (Button) mSearchDialog.findViewById(R.id.prevButton);
			prevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// get data
					CharSequence itemList[] = searchLyrics_getItemList();
					// define dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
					builder.setTitle(R.string.dialog_prev_search);
					builder.setItems(itemList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Rereads the ten stored slots, so list position item maps to the same
							// slot index as the labels from searchLyrics_getItemList; picking an
							// empty slot fills both fields with "".
							ArrayList<SearchLyricRecordData> lastSearches = searchLyrics_getPrevSearchList();
							EditText titleText = (EditText) mSearchDialog.findViewById(R.id.textTitle);
							EditText artistText = (EditText) mSearchDialog.findViewById(R.id.textArtist);
							titleText.setText(lastSearches.get(item).title);
							artistText.setText(lastSearches.get(item).artist);
							dialog.dismiss();
						}
					});
					// show selector
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			Button cancelDialog = (Button) mSearchDialog.findViewById(R.id.dialogButtonCancel);
			cancelDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the field lets the next search button press build a new dialog.
					mSearchDialog.dismiss();
					mSearchDialog = null;
				}
			});

			Button okDialog = (Button) mSearchDialog.findViewById(R.id.dialogButtonOK);
			okDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// get text entry
					EditText titleText = (EditText) mSearchDialog.findViewById(R.id.textTitle);
					String item = titleText.getText().toString().trim();

					// The trimmed title must be longer than three characters: "abc" is rejected
					// with a toast and the dialog stays open, while "abcd" goes ahead. The artist
					// may be empty.
					if (item.isEmpty() || item.length() <= 3) {
						Toast.makeText(getBaseContext(), R.string.dialog_error_no_title, Toast.LENGTH_LONG).show();
						return;
					}

					EditText artistText = (EditText) mSearchDialog.findViewById(R.id.textArtist);
					String artist = artistText.getText().toString().trim();

					int mode = 0;
					Spinner selectTab = (Spinner) mSearchDialog.findViewById(R.id.selectTab);
					// The spinner position is the mode; it chooses the query prefix and the
					// template mask in initSearch.
					mode = selectTab.getSelectedItemPosition();

					initSearch(mode, item, artist);
					mSearchDialog.dismiss();
					mSearchDialog = null;
				}
			});

			mSearchDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ---------------------------------------------------------------
	// Search Implementation
	// ---------------------------------------------------------------
	private void initSearch(int mode, String title, String artist) {
		// Saves the mode first, so the next dialog starts on it even if building the query fails
		// later.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
    	// save preference data, so it is quick to bring back on next search.
    	sharedPrefsEdit.putInt("prefLPFLastSearchType", mode);
		sharedPrefsEdit.commit();

		// Recorded before the query is built; an exact title-and-artist match already in the list
		// leaves the list unchanged.
		searchLyrics_addNewRecord(title, artist);

		String searchItem = "";

		try {

			lastTitle = title;
			lastArtist = artist;
			lastDataType = mode;
			// Mode 0 uses the word "Lyrics"; other modes use the label at the same index of
			// tab_content_array.
			if (mode > 0) {
				searchItem = getResources().getStringArray(R.array.tab_content_array)[mode];
			}
			else {
				searchItem = "Lyrics";
			}

			searchItem += " ";
			searchItem += title;
			searchItem += " ";
			searchItem += artist;
			searchItem += " ";

			// The mask picks which domains from the template database go into the site filter.
			int mask = getContentBitMask(mode);

			ArrayList<String> domainList = mTemplateDatabase.getDomainList(mask);

			// Joins the domains into one bracketed OR group. Example: mode 0, title "Song", artist
			// "Band", domains a.com and b.com gives "Lyrics Song Band (site:a.com OR site:b.com)";
			// with no domains the query ends with a trailing space and no brackets.
			for (int i=0;i<domainList.size();i++) {
				if (i==0) {
					searchItem += "(";
				} else {
					searchItem += " OR ";
				}

				searchItem += "site:";
				searchItem += domainList.get(i);

			}
			if (domainList.size() > 0) {
				searchItem += ")";
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// search command
		try {
			initWebBrowser();
			// Set before loading, so the first Google page processPage sees after submission is
			// stored as mLastGoogle.
			initSearch = true;
			mWebView.stopLoading();
			// escape the search text so it stays inside the script's string literal
			String escapedItem = searchItem.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
			// Backslashes are doubled before quotes are escaped, otherwise the backslashes added
			// for the quotes would be doubled too. Example: it's becomes it\'s inside the script
			// string.
			mWebView.loadUrl(searchJavaScript1 + escapedItem + searchJavaScript2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ---------------------------------------------------------------
	// On Return With Lyrics
	// ---------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if the selection came from the scrape screen
    	if (requestCode != REQUEST_RETURN_SCRAPE) {
    		// Only returns from ScrapeActivity are handled; the settings request code and any
    		// others end here.
    		return;
    	}

		try {
			initWebBrowser();
			
			// RESULT_OK goes back to the start page for a new search. Any other result reloads the
			// last results page and starts the return block timer, so reopening the same page
			// within sBlockReturnTimer does not launch the scrape again.
			if (resultCode == RESULT_OK) {
				mWebView.loadUrl(searchEngine);
			} else {
				setBlockReturnTimer();
				mWebView.stopLoading();
				mWebView.loadUrl(mLastGoogle);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}		
     }
	// ---------------------------------------------------------------
	// Browser Page Load Start Code
	// ---------------------------------------------------------------
	private void onPageLoaded(String url) {
		// Both load callbacks go to processPage; the page timer and mLastScrape stop one
		// navigation from being handed on twice.
		processPage(url);
	}

	private void onPageStart(String url) {
		processPage(url);
	}

	/**
	 * Timestamps compared in processPage against sTimer and sBlockReturnTimer.
	 */
	private void setPageBlockTimer() {
		mPageTimer = System.currentTimeMillis();
	}

	private void setBlockReturnTimer() {
		mBlockTimer = System.currentTimeMillis();
	}

	/**
	 * Passes a URL through gates in order: blank pages; Google pages with no template, which also
	 * record the results page after a search; a sTimer window after the last accepted page; a
	 * repeat of mLastScrape; and the last scrape target during the return block. It then stops
	 * loading and starts ScrapeActivity only if a domain template matches.
	 */
	private void processPage(String url) {
		Log.d("URL - FIRST", url);
		// check for blank
		if (url.contentEquals("") == true
		||	url.contentEquals("about:blank") == true
		||	url.isEmpty() == true
		||	url == null) {
			return;
		}
		Log.d("URL - STEP", "POS 1  "+url);
		// check for google search pages to update execute link
		if (url.contains("google.com") && mTemplateDatabase.findDomainTemplate(url) == null) {
			// reset flag
			if (initSearch == true) {
				// Only the first Google page after a search is stored, so later Google pages such
				// as further result pages do not replace it.
				initSearch = false;
				mLastGoogle = url;
			}
			return;
		}
		Log.d("URL - STEP", "POS 2  "+url);

		Log.d("URL - TIMER", "mPageTimer = "+mPageTimer+"    Current Time = "+System.currentTimeMillis());
		// Example: a page accepted at t=5000 blocks any page before t=7000. The timer is set
		// below, before the duplicate and template checks, so even a page with no template opens a
		// new 2-second window.
		if ((mPageTimer + sTimer) > System.currentTimeMillis() ) {
			// block any pages for timer sTimer time after last execution
			return;
		}
		Log.d("URL - STEP", "POS 3  "+url);
		// ok we have a last execution time, reset it so no other pages will execute (except for the current page)
		setPageBlockTimer();
		Log.d("URL - TIMER", "Timer Block Set = "+mPageTimer);

		// check for same page processed already
		if (mLastScrape.contentEquals(url)) {
			return;
		}
		// make sure this page is not processed again
		mLastScrape = url;
		Log.d("URL - STEP", "POS 4  "+url);

		// check if just returned from scrape, so don't kickoff it so fast
		if (url.contentEquals(mLastResult) && (mBlockTimer + sBlockReturnTimer) > System.currentTimeMillis()) {
			// Only the page just scraped is held back, and only within sBlockReturnTimer of
			// onActivityResult; other URLs go on.
			return;
		}

		Log.d("URL - STEP", "POS 5  "+url);
		Log.d("URL - FINAL", url);

		// check for matching template
		if (mTemplateDatabase.findDomainTemplate(url) == null) {
			// A page with no matching template just stays shown in the browser; nothing is
			// launched.
			Context myContext = null;
			if (mWebView != null) {
				myContext = mWebView.getContext();
			}

			if (myContext == null) {
				getApplicationContext();
			}
			return;
		}
		Log.d("URL - STEP", "POS 6  "+url);

		// Stopping the load keeps the page from firing more callbacks while the scrape screen
		// opens.
		if (mWebView != null) {mWebView.stopLoading();}

		// Remembered so the return-block check above can spot this page when the results page is
		// reloaded.
		mLastResult = url;
		Intent lpScrape = new Intent(getBaseContext(), ScrapeActivity.class);
		lpScrape.putExtra("url", url);
		lpScrape.putExtra("title", lastTitle);
		lpScrape.putExtra("artist", lastArtist);
		// The URL plus the last title and artist go to ScrapeActivity; its result code decides in
		// onActivityResult what the browser shows next.
		startActivityForResult(lpScrape, REQUEST_RETURN_SCRAPE);
	}
	// ---------------------------------------------------------------
	// Browser Client Code
	// ---------------------------------------------------------------
	private class MyBrowser extends WebViewClient {
		/**
		 * Every link loads inside this WebView rather than an outside browser, so each navigation
		 * reaches the page callbacks and processPage.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			onPageLoaded(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			onPageStart(url);
		}
	}



	// =========================================================================================================
	// Configure Processing
	// =========================================================================================================
	private void loadConfigVariables(ConfigFile config) {
		// Called from the background config threads; the four fields are read on the main thread
		// by the set-up and search code, which run after the messages these threads send.
		try {
			searchEngine = config.getStringData("SearchEngine");
			searchCheck = config.getStringData("SearchCheck");
			searchJavaScript1 = config.getStringData("SearchJavaScript1");
			searchJavaScript2 = config.getStringData("SearchJavaScript2");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// =========================================================================================================
	// Individual Template Updating Processing
	// =========================================================================================================
	private void postTemplateUpdate() {

	}


	// =========================================================================================================
	// Whole Template Updating Processing
	// =========================================================================================================
	private void checkConfig() {
		// Replaces the static thread field with a new thread on each call; the Handler field of
		// ConfigCheckThread is created while the constructor runs on this main thread, so its
		// messages are handled on the main thread.
		myConfigThread = new ConfigCheckThread();
		myConfigThread.start();
	}

	/**
	 * Loads config.xml into the shared template database, falling back to a fresh copy of the
	 * bundled file. It then checks for a template update and reports each step to the main thread
	 * by message code.
	 */
	private class ConfigCheckThread extends Thread {
		public ConfigCheckThread () {

		}

		@Override
		public void run() {
			ConfigFile config = new ConfigFile(getBaseContext());
			config.setTemplateData(mTemplateDatabase);
			// check file exists and no error during load
			if (config.loadData() == true) {
				// config loaded; its variables are set before the browser set-up reads them
				loadConfigVariables(config);
				handler.sendEmptyMessage(100);
			} else {
				// A missing or unreadable file is deleted and rewritten from the bundled raw
				// resource, and loading is tried once more.
				try {
					// delete config file, re-install
					String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/";
					File file = new File(dataDir + "config.xml");
					file.delete();
					createFileFromRaw(dataDir, R.raw.config, "config.xml");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// test file loads
				if (config.loadData() == false) {
					// Code 1000 does nothing in the handler, so when both loads fail the browser
					// and buttons are never set up.
					handler.sendEmptyMessage(1000);
					return;
				}

				// success load of initial config file
				loadConfigVariables(config);
				handler.sendEmptyMessage(100);
			}

			// When an update is available, the URL is stored before the prompt is raised.
			if (config.checkTemplate(mTemplateDatabase.mUpdated) == ConfigFile.SUCCESS_UPDATEDAVAILABLE) {
				// update available
				mUpdateURL = config.getUpdateURL();
				handler.sendEmptyMessage(10);
			}


			// last continue message
			handler.sendEmptyMessage(1);
		}

		/**
		 * Messages are handled in the order sent: 100 sets up the browser before 10 shows the
		 * update prompt, and the final code 1 matches no case and is ignored.
		 */
		private Handler handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case 1001:
							// download config failure
							break;
						case 1000:
							// initial config xml load error
							break;
						case 100:
							// set up buttons and browser
							initButtonsAndBrowser();
							break;
						case 10:
							requestTemplateUpdate();
							break;
					}
				} catch (Exception ex) {
				}
			}
		};
	}

	/**
	 * Asks whether to download updated templates; confirming shows a progress dialog that cannot
	 * be cancelled and starts ConfigUpdateThread, while cancelling only shows a toast.
	 */
	private void requestTemplateUpdate() {
		try {
			// build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.updater_dialog_title);
			builder.setMessage(R.string.updater_dialog_message);
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// start progress dialog
					startProgressDisplay(getResources().getString(R.string.updater_progress_title));
					// start update
					myUpdateThread = new ConfigUpdateThread();
					// Built in this click handler on the main thread, so its Handler also handles
					// messages on the main thread.
					myUpdateThread.start();
				}
			});
			builder.setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Toast.makeText(getBaseContext(), R.string.updater_optout_message, Toast.LENGTH_LONG).show();
				}
			});

			// show dialog
			builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Downloads the config from mUpdateURL, parses it into the shared template database, writes it
	 * to the config file and reports success or failure so the main thread can close the progress
	 * dialog.
	 */
	private class ConfigUpdateThread extends Thread {
		public ConfigUpdateThread () {

		}

		@Override
		public void run() {
			try {
				ConfigFile config = new ConfigFile(getBaseContext());
				config.setTemplateData(mTemplateDatabase);
				config.setUpdateURL(mUpdateURL);
				// The download result is compared with ConfigFile.SUCCESS_DATA; the downloaded XML
				// is read back through getXMLData.
				int downloaded = config.downloadXML();
				// Any download result but SUCCESS_DATA, a parse failure or an exception reports 1002,
				// which shows the error toast and closes the progress dialog.
				if (downloaded != ConfigFile.SUCCESS_DATA) {
					handler.sendEmptyMessage(1002);
				} else {
					// process new xml
					if (config.loadStrData(config.getXMLData()) == true) {
						// ok
						loadConfigVariables(config);
						// Written only after a successful parse, so a bad download leaves the
						// stored config.xml as it was.
						config.write();
						handler.sendEmptyMessage(101);
					} else {
						handler.sendEmptyMessage(1002);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				handler.sendEmptyMessage(1002);
			}

			// last continue message
			handler.sendEmptyMessage(1);
		}

		/**
		 * Codes 1002 and 101 both close the progress dialog; 1001 does too but this thread never
		 * sends it, and the final code 1 is ignored.
		 */
		private Handler handler = new Handler () {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
						case 1001:
							// download config failure
							Toast.makeText(getBaseContext(), R.string.updater_optout_message, Toast.LENGTH_LONG).show();
							dismissProgressDisplay();
							break;
						case 1002:
							Toast.makeText(getBaseContext(), R.string.updater_update_error, Toast.LENGTH_LONG).show();
							dismissProgressDisplay();
							break;
						case 1000:
							// initial config xml load error
							break;
						case 101:
							Toast.makeText(getBaseContext(), R.string.updater_templates_updated, Toast.LENGTH_LONG).show();
							postTemplateUpdate();
							dismissProgressDisplay();
							break;
					}
				} catch (Exception ex){}
			}
		};



	}

	// *********************************************************************************************************
	// First Run Code
	// *********************************************************************************************************
	private void initFirstRun() {
		// Chooses a file type by which companion app is installed, checking the lyricpad3 package
		// before lyricpad2.full: "2", "1", or "0" when neither is there. The save path is the
		// Lyrics folder made by init.
		try {
			// dialog box with what to do
			// build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.firstrun_dialog_title);
			String msg = getResources().getString(R.string.firstrun_dialog_message);
			// get preferences for screen settings
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String saveName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/Lyrics";
			if (appInstalledOrNot("com.valtavo.lyricpad3") == true) {
				msg += getResources().getString(R.string.firstrun_dialog_message_lp3);

				try {
					SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
					prefsEdit.putString("prefLPSFileType", "2");
					prefsEdit.putString("prefLPSSavePath", saveName);
					prefsEdit.commit();

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else if (appInstalledOrNot("com.valtavo.lyricpad2.full") == true) {
				msg += getResources().getString(R.string.firstrun_dialog_message_lp2);
				try {
					SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
					prefsEdit.putString("prefLPSFileType", "1");
					prefsEdit.putString("prefLPSSavePath", saveName);
					prefsEdit.commit();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
				prefsEdit.putString("prefLPSFileType", "0");
				prefsEdit.putString("prefLPSSavePath", saveName);
				prefsEdit.commit();
				msg += getResources().getString(R.string.firstrun_dialog_message_txt);
			}


			builder.setMessage(msg);
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					howTo();
				}
			});
			builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The first-run flag is cleared after the try block, so a failure while building the
		// dialog still stops it from showing again.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
		prefsEdit.putBoolean("prefLPSFirstTimeRun", false);
		prefsEdit.commit();


	}

	/**
	 * Help dialog shown after the first-run dialog is confirmed; it cannot be cancelled by Back or
	 * an outside tap, only closed by its button.
	 */
	private void howTo() {
		try {
			// build dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.howto_dialog_title);
			builder.setMessage(R.string.howto_dialog_message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// show dialog
			builder.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}






	/**
	 * Copies a raw text resource into dirPath line by line and returns false on any exception; the
	 * folder must already exist, which init and the config thread make sure of.
	 */
	private boolean createFileFromRaw(String dirPath, int raw, String fileName) {
		try {
			InputStream inputStream = getResources().openRawResource(raw);
			InputStreamReader inputreader = new InputStreamReader(inputStream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			// copy the raw resource line by line into the target file
				File dataDir = new File(dirPath);
				String str;
				File file = new File(dataDir, fileName);
				FileOutputStream fOut = new FileOutputStream(file);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);				
				while (( str = buffreader.readLine()) != null) {
					// Every line, the last one included, ends in CRLF whatever line endings the
					// resource had.
					str += "\r\n";
					myOutWriter.write(str);                	
				}    
				myOutWriter.flush();
				myOutWriter.close();		
				buffreader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	// =========================================================================================================
	// Progress Dialog
	// =========================================================================================================
	private void startProgressDisplay(String mText) {
		// Closes any open progress dialog first; when pd is null the dismiss call throws and the
		// empty catch skips ahead, so only one dialog is shown at a time.
		try {
			pd.dismiss(); 
			pd = null;
		} catch (Exception ex) {
		}
		try {
			pd = ProgressDialog.show(this, "", mText);
			pd.setCancelable(false);			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Changes the message of the current progress dialog and shows it again; without a dialog it
	 * does nothing.
	 */
	private void updateProgressDisplay(String mText) {
		try {
			if (pd == null) {return;}
			pd.setMessage(mText);
			pd.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Closing an absent dialog throws inside the try and is ignored, so this can be called more
	 * than once.
	 */
	private void dismissProgressDisplay() {
		try {
			pd.dismiss(); 
			pd = null;
		} catch (Exception ex) {
		}
	}	
	
	// =========================================================================================================
	// Basic Alert Dialog
	// =========================================================================================================
	private void displayErrorDialog(Context mCon, int msgID, int titleID) {
		// Looks up both strings by resource id and passes them to the String version.
		String mMsg = getResources().getString(msgID);
		String mTitle = getResources().getString(titleID);
		displayErrorDialog(mCon, mMsg, mTitle);
	}

	private void displayErrorDialog(Context mCon, String mMsg, String mTitle) {
		try {
			// Only one error dialog at a time: further calls return until OK resets mErrorDialog
			// to null.
			if (mErrorDialog != null) {
				return;
			}

			mErrorDialog = new AlertDialog.Builder(mCon)
			.setTitle(mTitle)
			.setMessage(mMsg)
			.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						if (mErrorDialog != null) {
							mErrorDialog.dismiss();
						}
						mErrorDialog = null;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	// =========================================================================================================
	// Last Search List Code
	// =========================================================================================================
	private ArrayList<SearchLyricRecordData> searchLyrics_getPrevSearchList() {
		// Always reads ten slots, 0 to 9; slots never saved come back as "" for both fields, so
		// callers can index 0 to 9 without a size check.
		ArrayList<SearchLyricRecordData> list = new ArrayList<SearchLyricRecordData>();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		try {
			for (int i=0;i<10;i++) {
				
				String title = prefs.getString("prefLPS_SearchTitle_" + i, "");
				String artist = prefs.getString("prefLPS_SearchArtist_" + i, "");
				
				SearchLyricRecordData r = new SearchLyricRecordData();
				r.title = title;
				r.artist = artist;
				list.add(i, r);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Callers use the result without a null check, so a failure here turns into an
			// exception in them.
			return null;
		}
		
		return list;
	}
	
	/**
	 * Keeps the ten most recent searches, newest at slot 0. Example: adding C to [B, A, empty,
	 * ...] gives [C, B, A, ...]; slot 9's old entry is lost.
	 */
	private boolean searchLyrics_addNewRecord(String title, String artist) {
		try {
			ArrayList<SearchLyricRecordData> list = searchLyrics_getPrevSearchList();
	
			// A repeat search returns true without changing the order.
			if (searchLyrics_searchExist(title, artist)) {
				return true;
			}
			// shift entries 0..8 down one place, dropping the last one
			for (int i=8;i>=0;i--) {
				list.set(i+1, list.get(i));
			}
			// put new record at 0 position
			SearchLyricRecordData r = new SearchLyricRecordData();
			r.title = title;
			r.artist = artist;
			// All ten slots are written back below, so the stored list always holds exactly ten
			// entries.
			list.set(0, r);
			// save back
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor edit = prefs.edit();
		
			for (int i=0;i<10;i++) {
				edit.putString("prefLPS_SearchTitle_" + i, list.get(i).title);
				edit.putString("prefLPS_SearchArtist_" + i, list.get(i).artist);
			}
		
			edit.commit();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Exact comparison over all ten slots: case and spacing must match, so "song" and "Song" count
	 * as different searches.
	 */
	private boolean searchLyrics_searchExist(String title, String artist) {
		ArrayList<SearchLyricRecordData> list = searchLyrics_getPrevSearchList();
		
		for (int i=0;i<10;i++) {
			if (list.get(i).title.contentEquals(title)	&& list.get(i).artist.contentEquals(artist)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Labels are built in slot order, so list position i matches slot i in the prev-search click
	 * handler; empty slots show as "T: A:".
	 */
	private CharSequence[] searchLyrics_getItemList() {
		
		ArrayList<SearchLyricRecordData> list = searchLyrics_getPrevSearchList();
		CharSequence items[] = new CharSequence [10];
		
		for (int i=0;i<10;i++) {
			items[i] = "T:" + list.get(i).title + " A:"+list.get(i).artist;
		}
		return items;
	}

	// =========================================================================================================
	// Utility
	// =========================================================================================================
    public static boolean openApp(Context context, String packageName) {
        // Static so it can work from any Context; returns false when the package has no launcher
        // intent, which is also the case when it is not installed.
        PackageManager manager = context.getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
            return true;
		} catch (Exception ex) {
            ex.printStackTrace();
            return false;
		}
    }

	private boolean appInstalledOrNot(String packageName) {
		PackageManager manager = getPackageManager();
		try {
			// Used only as a presence test: NameNotFoundException means not installed; any other
			// exception is not caught here.
			manager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}
	}

	// ---------------------------------------------------------------
	// Content Bit Map Code
	// ---------------------------------------------------------------
	private int getContentBitMask(int mode) {
		// Mode 0 uses the literal mask 15, modes 1 to 4 each use one Template content constant,
		// and any other mode gives 0; the mask goes to getDomainList in initSearch.
		int mask = 0;

		switch (mode) {
			case 0:
				mask = 15;
				break;
			case 1:
				mask = Template.CONTENT_LYRICS;
				break;
			case 2:
				mask = Template.CONTENT_CHORDS;
				break;
			case 3:
				mask = Template.CONTENT_TAB;
				break;
			case 4:
				mask = Template.CONTENT_BASSTAB;
				break;
		}

		return mask;
	}
	
}
