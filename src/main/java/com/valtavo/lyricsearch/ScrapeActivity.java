/*
 * Downloads lyrics for a URL on a background thread, lets the user pick the title, artist and
 * lyric text from the scraped candidates, and saves the result as a plain text, LP2 or LP3 file.
 * onCreate stops any earlier scrape, empties the static result lists and starts ScrapeThread. When
 * the scrape succeeds, that thread's handler swaps in the full layout, builds the three-group
 * filter list and renders a preview. Child clicks change the mSelected* indices, which
 * getRenderString maps back to a scraped value, the search string or an empty string. The save
 * button can first run MusicbrainzThread to fill mDuration; SaveLyricFile then picks the writer
 * from the prefLPSFileType preference, and each writer resolves a folder, asks for a file name and
 * ends the activity through closeAfterSave.
 */
package com.valtavo.lyricsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The scrape results and the running scrape thread live in static fields, so they outlast a single
 * instance. Each new instance stops the old thread and clears the lists before it starts its own.
 */
public class ScrapeActivity extends AppCompatActivity {

    /**
     * RESULT_CANCEL (0) and RESULT_SAVED (1) are what the caller gets. RESULT_ERROR (-1) has the
     * same value as Activity.RESULT_OK, which closeAfterSave sends after a successful save.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_SAVED = 1;

    /**
     * The only progress dialog, created by startProgressDisplay. Every dismiss path sets it back
     * to null, and updateProgressDisplay relies on that null to know the dialog is gone.
     */
    private ProgressDialog pd;

    /**
     * Scraped lyric candidates, replaced as a whole by ScrapeThread. The LYRICS group lists one
     * child per entry and then a final "<Blank>" child at position searchLyric.size().
     */
    private static ArrayList<String> searchLyric = new ArrayList<String>();
    /**
     * Scraped title candidates. In the TITLE group, position searchTitle.size() is the
     * search-string child and the position after it is "<Blank>".
     */
    private static ArrayList<String> searchTitle = new ArrayList<String>();
    /**
     * Scraped artist candidates, laid out in the ARTIST group the same way as titles.
     */
    private static ArrayList<String> searchArtist = new ArrayList<String>();

    /**
     * Page to scrape, taken from the "url" extra. It stays empty when the extra is absent and is
     * handed unchanged to ScrapeThread.
     */
    String mURL = "";

    String mSearchTitle = ""; // title string if passed from external intent
    String mSearchArtist = ""; // artist string if passed from external intent

    ExpandableListView expandableListView;
    ExpandableListAdapter expandableListAdapter;
    List<String> expandableListTitle;
    HashMap<String, List<String>> expandableListDetail;

    /**
     * Set once updateUI has replaced the blank layout. It guards the one-time setContentView and
     * the ad resume in onResume.
     */
    private boolean UIComplete = false;

    /**
     * Created in updateUI and fed multi-touch events from the preview's touch listener.
     */
    ScaleGestureDetector scaleGD;

    private AdView mAdView;

    /**
     * LP3 save dialog, kept in a field so onDestroy can drop the reference.
     */
    AlertDialog mAlertDialog;

    // Title/Artist/Lyric Filtering
    int mSelectedTitle = -1;
    /**
     * Together with mSelectedTitle above, these hold the chosen child position in each group. They
     * stay -1 until updateFilterList sets best matches, and they change on each child click.
     */
    int mSelectedArtist = -1;
    int mSelectedLyrics = -1;

    // for Save Function
    private String saveLyrics = "";
    /**
     * saveLyrics above holds the text built when the save started, and the dialog callbacks write
     * it unchanged. mSavePath is the folder picked by the last save method. The callbacks run
     * after that method has returned, so the folder has to be set before the dialog is shown.
     */
    private String mSavePath = "";

    /**
     * Band name and data folder read from the LP3 settings file by readLP3ConfigXML. Both are null
     * until that method has run, and mLP3LyricsPath also stays null when the configured path is
     * not a directory.
     */
    String mLP3CurrBand = null;
    File mLP3LyricsPath = null;

    /**
     * Track length as "m:ss" or "h:mm:ss" text. "00:00" means unknown, and only a successful
     * MusicbrainzThread lookup replaces it.
     */
    String mDuration = "00:00";

    /**
     * Current scrape thread. A ScrapeThread compares itself with this field before publishing
     * results, so clearing the field cuts that thread off.
     */
    private static ScrapeThread myScrapeThread = null;

    /**
     * Reads the optional url, title and artist extras, each left empty when missing. It then
     * resets any dialog, thread and result lists left by an earlier instance and starts a fresh
     * scrape; the blank layout stays up until the scrape succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // retrieve url from Intent if arguments provided
        if (getIntent().hasExtra("url")) {
            mURL = getIntent().getStringExtra("url");
        }

        // retrieve search string data from Intent if arguments provided
        if (getIntent().hasExtra("title")) {
            mSearchTitle = getIntent().getStringExtra("title");
        }

        // retrieve search string data from Intent if arguments provided
        if (getIntent().hasExtra("artist")) {
            mSearchArtist = getIntent().getStringExtra("artist");
        }

        setContentView(R.layout.content_scrape_blank);

        // On a fresh instance pd is null, and dismissProgressDisplay swallows the resulting
        // exception.
        dismissProgressDisplay();

        // Must come before the lists are cleared. A thread still running from an earlier instance
        // is cut off here, so it cannot refill them.
        stopThread();

        clearScrapeData();

        // Shown before the thread starts, so the thread's first status message has a dialog to
        // update.
        startProgressDisplay("Downloading");

        // startThread only starts a thread when none is registered, and the stopThread calls above
        // make sure none is.
        startThread(mURL);
    }

    @Override
    public void onPause() {
        // mAdView stays null until updateUI has run, so ads are only paused once the result layout
        // exists.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before updateUI has run there is no ad view to resume.
        if (!UIComplete) return;
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        mAlertDialog = null;
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Back is tracked on its first press and repeats are ignored, so onKeyUp can act on the
     * release. All other keys go to the framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  Return true when the event has been handled.
        //  (Default) The framework will handle the normal behavior on the keydown.
        //  Returning true will block the framework from handling the event.

        //  Handle backButton press
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A tracked back release that was not cancelled stops the scrape, closes the progress dialog
     * and ends the activity with RESULT_CANCEL, the same as onBackButtonClick.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //  Return true when the event has been handled.
        //  (Default) The framework will handle the normal behavior on the keydown.
        //  Returning true will block the framework from handling the event.

        //  Handle backButton press
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {

            stopThread();

            dismissProgressDisplay();

            setResult(RESULT_CANCEL);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * onClick handler from the layout; it takes the same cancel path as the back key.
     */
    public void onBackButtonClick(View view) {

        stopThread();
        dismissProgressDisplay();
        setResult(RESULT_CANCEL);
        finish();
    }

    /**
     * With the LP2 or LP3 format and that format's get-duration preference on, a progress dialog
     * is shown and MusicbrainzThread looks up the length; its handler then saves. Otherwise the
     * save starts at once without a duration. Example: prefLPSFileType "2" with
     * prefLPSLP3GetDuration false saves straight away.
     */
    public void onSaveButtonClick(View view) {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            // The preference is stored as a string. A non-numeric value throws here, and the catch
            // below drops the save.
            int filetype = Integer.parseInt(prefs.getString("prefLPSFileType", "1")); // 0=txt; 1=lp2; 2=lp3
            boolean filterLP2Duration = prefs.getBoolean("prefLPSLP2GetDuration", true);
            boolean filterLP3Duration = prefs.getBoolean("prefLPSLP3GetDuration", true);

            if ((filterLP2Duration)&&(filetype == 1)) {

                startProgressDisplay(getResources().getString(R.string.save_duration_data));
                new MusicbrainzThread().start();

            } else if ((filterLP3Duration)&&(filetype == 2)) {

                startProgressDisplay(getResources().getString(R.string.save_duration_data));
                new MusicbrainzThread().start();

            } else {
                SaveLyricFile(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the selected title and artist off the main thread and hands control back through
     * its handler. Whichever message arrives, the handler closes the progress dialog and calls
     * SaveLyricFile.
     */
    private class MusicbrainzThread extends Thread {
        public MusicbrainzThread() {
        }

        public void run() {
            try {
                // Title and artist are read once when the lookup starts, so a later change to the
                // selection does not affect it.
                String trackname = getRenderString(0);
                String artist = getRenderString(1);

                int duration = 0;

                boolean found = false;

                musicbrainz musicBrainz = new musicbrainz(getBaseContext());
                musicBrainz.setTrackName(trackname);
                musicBrainz.setArtist(artist);

                // doTrackSearch blocks this thread. found only decides whether getDuration is
                // read; the error code decides which message is sent.
                found = musicBrainz.doTrackSearch();

                if (found) {
                    duration = musicBrainz.getDuration();
                }

                // Any code but SUCCESS_DATA posts what 1, which still saves, just without
                // duration. A failed lookup never blocks saving.
                if (musicBrainz.getErrorCode() != musicbrainz.SUCCESS_DATA) {
                    handler.sendEmptyMessage(1);
                    return;
                }

                // Example: 225 seconds becomes "3:45" and 3725 becomes "1:02:05".
                String durationString = IntToTimeString(duration);

                // Written before the message is sent, so the handler's save sees the new value.
                mDuration = durationString;

                handler.sendEmptyMessage(0);

            } catch (Exception e) {

            }
        }
        /**
         * Created by the field initializer while onSaveButtonClick runs on the main thread. The
         * no-argument Handler therefore binds to the main looper, and the save and its dialogs run
         * on the UI thread.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {

                    if (pd != null) {
                        try {
                            pd.dismiss();
                        } catch (Exception e) {
                        }
                        pd = null;
                    }

                    // what 1 means the lookup failed or returned no data; 0 means mDuration was
                    // just set and the LP2 header may include it.
                    if (msg.what == 1) {
                        SaveLyricFile(false);
                    } else {
                        SaveLyricFile(true);
                    }

                } catch (Exception e) {

                }
            }
        };
    }

    /**
     * Runs WebScrape for one URL, forwards its progress events as messages, and publishes the
     * three result lists only while it is still the registered thread.
     */
    private class ScrapeThread extends Thread {

        /**
         * Shadows the activity's mURL; set from the constructor argument.
         */
        String mURL = "";

        public ScrapeThread(String url) {
            mURL = url;
        }

        public void run() {
            try {

                WebScrape ws = new WebScrape(getBaseContext());
                ws.setURL(mURL);
                // The scrape template is looked up by the URL's domain in MainActivity's shared
                // template database.
                ws.setTemplate(MainActivity.mTemplateDatabase.findDomainTemplate(mURL));

                // Set result listener
                ws.setOnEventListener(new WebScrapeListener() {
                    // Runs on the scrape thread. It turns listener codes into message codes 100
                    // (progress), 101 (error) and 102 (status), each carrying the listener's
                    // Bundle for the handler.
                    @Override
                    public void onEvent(int code, Bundle b) {

                        Message msg = new Message();

                        // Download Progress
                        if (code == WebScrapeListener.DATA_DEBUG) {
                            msg.what = 100;
                            msg.setData(b);
                        }

                        // Download Error
                        if (code == WebScrapeListener.DATA_ERROR) {
                            msg.what = 101;
                            msg.setData(b);
                        }

                        // Download Status
                        if (code == WebScrapeListener.DATA_UPDATE) {
                            msg.what = 102;
                            msg.setData(b);
                        }

                        handler.sendMessage(msg);
                    }
                });

                // Blocking call. A null result means failure, and the code from getErrorResult
                // becomes the message code; unless it equals one of the named codes, the handler's
                // last branch only closes the dialog.
                WebScrape.ScrapeData data = ws.Scrape();

                if (data == null) {
                    int errorResult = ws.getErrorResult();
                    handler.sendEmptyMessage(errorResult);
                    return;
                }

                // A thread that a newer instance has dropped keeps its results to itself.
                if (myScrapeThread != this) return;

                // The lists are replaced rather than filled in, so the lists cleared in onCreate
                // are simply dropped.
                searchLyric = data.content;
                searchTitle = data.title;
                searchArtist = data.artist;

                // Sent only after all three lists are assigned, so updateUI and the render see the
                // new data.
                handler.sendEmptyMessage(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Bound to the main looper because startThread builds the thread from onCreate on the main
         * thread. All UI work for the scrape happens here.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Scrape finished
                if (msg.what == 0) {
                    // Success: close the dialog, build the result layout and filter list, and
                    // render the preview with the best-match selections.
                    if (pd != null) {
                        try {pd.dismiss();} catch (Exception e) { } pd = null;
                    }

                    updateUI();
                    renderScrapeResults();

                } else if (msg.what == 101) {

                    if (pd != null) {
                        try {pd.dismiss();} catch (Exception e) { } pd = null;
                    }
                    // The error text is read from the "msg" key of the listener's Bundle; if the
                    // key is missing, the toast reads "Error: null".
                    String appendString = msg.getData().getString("msg");
                    Toast.makeText(getBaseContext(), "Error: " + appendString, Toast.LENGTH_LONG).show();

                } else if (msg.what == 100) {

                    // Download Progress: keep displaying initial progress message

                } else if (msg.what == 102) {
                    // Status text replaces the progress dialog message; updateProgressDisplay
                    // ignores it once pd is null.
                    String appendString = msg.getData().getString("msg");
                    updateProgressDisplay(appendString);

                } else {

                    if (pd != null) {
                        try {pd.dismiss();} catch (Exception e) { } pd = null;
                    }
                }
            }
        };
    }

    /**
     * Called after each successful scrape. It swaps in the result layout on first use only,
     * restores the saved text size, wires pinch zoom, loads the banner ad and rebuilds the filter
     * list. Any exception is printed and can leave these steps half done.
     */
    private void updateUI() {

        try {

            if (!UIComplete) setContentView(R.layout.content_scrape);
            UIComplete = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Stored in pixels, matching the COMPLEX_UNIT_PX used here and when onScale saves the
            // value; the default is 12.
            Float fontsize = prefs.getFloat("prefLPSTextSize", 12);

            final TextView preview = (TextView)findViewById(R.id.preview);
            preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);

            scaleGD = new ScaleGestureDetector(this,new simpleOnScaleGestureListener());
            // The listener returns true for every event, so it consumes all touches on the
            // preview, and single-finger touches do nothing. With two or more pointers, down and
            // move events go to the scale detector and the parent is told not to intercept until
            // an up event.
            preview.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getPointerCount() == 1) {
                        // if one finger touches the screen

                    } else {

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:

                                // Disallow ScrollView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);

                                // send touch events to ScaleGestureDetector
                                scaleGD.onTouchEvent(event);
                                break;

                            case MotionEvent.ACTION_UP:

                                // Allow ScrollView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;

                            case MotionEvent.ACTION_MOVE:

                                // Disallow ScrollView to intercept touch events.
                                v.getParent().requestDisallowInterceptTouchEvent(true);

                                // send touch events to ScaleGestureDetector
                                scaleGD.onTouchEvent(event);
                                break;

                        }
                    }

                    return true;


                }
            });


            // =============================================================================
            // = Start Admob
            // =============================================================================

            mAdView = (AdView)findViewById(R.id.adView);
            AdRequest adRequest;
            adRequest = new AdRequest.Builder().build();
            // findViewById only finds adView after content_scrape has been set above, and from
            // then on onPause, onResume and onDestroy can reach mAdView.
            mAdView.loadAd(adRequest);

            // =============================================================================
            // = End Admob
            // =============================================================================

            updateFilterList();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the preview size by a fixed 2 pixels per scale callback, however far the fingers
     * moved, and stores the new size under prefLPSTextSize for the next updateUI. Example: a 24 px
     * preview with a scale factor of 1.08 becomes 26 px; a factor of exactly 1 leaves 24 px but
     * still saves it.
     */
    public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch (Resize text on pinch)
            int step = 2;

            TextView preview = (TextView)findViewById(R.id.preview);
            float fontsize = preview.getTextSize();
            float scalefactor = detector.getScaleFactor();
            if (scalefactor > 1) {
                // Out
                fontsize = fontsize + step;
            } else if (scalefactor < 1) {
                // In
                fontsize = fontsize - step;
            }

            preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);

            try {
                // Pauses the calling UI thread for 200 ms after each step, which spaces out
                // successive 2-pixel changes during one pinch.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat("prefLPSTextSize", fontsize);
            // commit writes synchronously, and this value is what updateUI reads back.
            editor.commit();

            return true;
        }
    }

    /**
     * Builds the TITLE, ARTIST and LYRICS groups in that insertion order, because the listeners
     * use group positions 0, 1 and 2. It then chooses a starting child in each group. Example: two
     * scraped titles give the TITLE children [t0, t1, "<Search String>  ( x )", "<Blank>"], so
     * index 2 means the search string and 3 means no title.
     */
    private void updateFilterList() {
        try {
            // LinkedHashMap keeps the key order, which becomes the group order through keySet
            // below.
            expandableListDetail = new LinkedHashMap<String, List<String>>();
            List<String> data = new ArrayList<String>();

            for (int i = 0; i < searchTitle.size(); i++) {
                String s = searchTitle.get(i);
                if (s.length() > 0) {
                    data.add(s);
                } else {
                    // An empty scraped value keeps its slot, so child positions still equal list
                    // indexes.
                    data.add("<Blank>");
                }
            }
            String searchString = mSearchTitle;
            if (searchString.length() <= 0) {
                searchString = "<Blank>";
            }
            // Position searchTitle.size(): getRenderString returns mSearchTitle for it.
            data.add("<Search String>  ( " + searchString + " )");
            // Last position: getRenderString returns an empty string for it.
            data.add("<Blank>");
            expandableListDetail.put("TITLE", data);

            data = new ArrayList<String>();
            for (int i = 0; i < searchArtist.size(); i++) {
                String s = searchArtist.get(i);
                if (s.length() > 0) {
                    data.add(s);
                } else {
                    data.add("<Blank>");
                }
            }
            searchString = mSearchArtist;
            if (searchString.length() <= 0) {
                searchString = "<Blank>";
            }
            data.add("<Search String>  ( " + searchString + " )");
            data.add("<Blank>");
            expandableListDetail.put("ARTIST", data);

            data = new ArrayList<String>();
            for (int i = 0; i < searchLyric.size(); i++) {
                // Each lyric candidate is previewed by its first ten lines plus a separator line,
                // while searchLyric keeps the full text. Example: a 3-line text shows all 3 lines
                // and then the separator.
                String[] lyricArray = searchLyric.get(i).split("\n");
                int limit = 10;
                String temp = "";
                if (lyricArray.length < 10) {
                    limit = lyricArray.length;
                }
                for (int k = 0; k < limit; k++) {
                    temp = temp + lyricArray[k] + "\n";
                }
                temp = temp + "<-------------------------->" + "\n";
                // Always true because of the separator, so every candidate gets a child and child
                // positions match searchLyric indexes.
                if (temp.length() > 0) {
                    data.add(temp);
                }
            }
            data.add("<Blank>");
            expandableListDetail.put("LYRICS", data);

            // Title and artist prefer the first entry that contains every word of the search
            // string; lyrics take the longest text.
            mSelectedTitle = getBestMatch(searchTitle, mSearchTitle);
            mSelectedArtist = getBestMatch(searchArtist, mSearchArtist);
            mSelectedLyrics = getBestMatch(searchLyric);

            // default to <blank> item if no 'best matches' found
            if (mSelectedTitle < 0) mSelectedTitle = expandableListDetail.get("TITLE").size()-1;
            // A -1 result means no usable entry, and the selection then falls back to the last
            // child of the group, "<Blank>", which renders as empty.
            if (mSelectedArtist < 0) mSelectedArtist = expandableListDetail.get("ARTIST").size()-1;
            if (mSelectedLyrics < 0) mSelectedLyrics = expandableListDetail.get("LYRICS").size()-1;

            expandableListView = (ExpandableListView) findViewById(R.id.filterList);
            // Copy of the key set in insertion order: TITLE, ARTIST, LYRICS.
            expandableListTitle = new ArrayList<String>(expandableListDetail.keySet());
            expandableListAdapter = new SelectorExpandableListAdapter(this, expandableListTitle, expandableListDetail);
            expandableListView.setAdapter(expandableListAdapter);
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {
                    // keep only the expanded group open
                    for(int i=0; i < 3; i++){
                        // Three matches the number of groups built above.
                        if(i != groupPosition)
                            expandableListView.collapseGroup(i);
                    }
                }
            });

            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                @Override
                public void onGroupCollapse(int groupPosition) {

                }
            });
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // get selected data item
                    switch (groupPosition) {
                        // Group positions follow the map's insertion order.
                        case 0: // Title
                            mSelectedTitle = childPosition;
                            break;
                        case 1: // Artist
                            mSelectedArtist = childPosition;
                            break;
                        case 2: // Lyrics
                            mSelectedLyrics = childPosition;
                            break;
                    }

                    onListItemSelected(groupPosition, childPosition);

                    // Returning false leaves the default child-click handling in place.
                    return false;
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the preview from the mSelected* fields, which onChildClick has already updated.
     */
    private void onListItemSelected(int groupPosition, int childPosition) {
        // Redraw Preview
        renderScrapeResults();
    }

    /**
     * Splits the target on single spaces and returns the first entry that contains every piece,
     * comparing trimmed, lower-cased text. It falls back to the longest entry when nothing matches
     * or the match is one character or shorter. Example: target "hey jude" against ["Jude", "Hey
     * Jude (Live)"] picks index 1. An empty target splits into one empty piece that every entry
     * contains, so index 0 wins unless it is that short. Matching is by substring, so the piece
     * "he" also matches "the".
     */
    private int getBestMatch(ArrayList<String> datasource, String target) {
        int result = -1;

        try {

            // first entry containing every word of the target, else the longest entry

            String[] targetArray = target.split(" ");
            boolean match;

            for (int i = 0; i < datasource.size(); i++) {

                String schstring = datasource.get(i);
                schstring = schstring.trim();
                schstring = schstring.toLowerCase();

                match = true;

                // check each 'word' in the string

                for (String s : targetArray) {

                    s = s.trim();
                    s = s.toLowerCase();

                    if (!schstring.contains(s)) {
                        match = false;
                    }
                }

                if (match) {
                    result = i;
                    break;
                }
            }

            // -1 also covers an empty list, for which the fallback returns -1 as well.
            if (result == -1) {
                result = getBestMatch(datasource);
            } else if (datasource.get(result).length() <= 1) {
                result = getBestMatch(datasource);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the index of the longest entry. Ties keep the earlier entry because the comparison
     * is strict, and empty entries never win, so an empty list or a list of only empty strings
     * gives -1.
     */
    private int getBestMatch(ArrayList<String> datasource) {

        int winner = -1;
        int runnerup = 0;

        try {
            for (int i = 0; i < datasource.size(); i++) {
                String temp = datasource.get(i);
                if (temp.length() > runnerup) {
                    runnerup = temp.length();
                    winner = i;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return winner;
    }

    /**
     * Maps a selection index back to text: control 0 is title, 1 artist, 2 lyrics. For title and
     * artist, an index below the list size gives the scraped value, an index equal to the size
     * gives the search string, and a higher index (the "<Blank>" child) gives an empty string. For
     * lyrics, any index at or past the size gives empty. A -1 selection makes get throw, and the
     * catch returns empty; any other control value also returns empty.
     */
    private String getRenderString(int control) {
        String result = "";

        try {

            switch (control) {

                case 0: // title

                    if (mSelectedTitle < searchTitle.size()) {

                        // retrieve selected title from list
                        result = searchTitle.get(mSelectedTitle);

                    } else if (mSelectedTitle == searchTitle.size()) {

                        // retrieve selected title from search bar
                        result = mSearchTitle;
                    }

                    break;

                case 1: // artist

                    if (mSelectedArtist < searchArtist.size()) {

                        // retrieve selected artist from list
                        result = searchArtist.get(mSelectedArtist);

                    } else if (mSelectedArtist == searchArtist.size()) {

                        // retrieve selected artist from search bar
                        result = mSearchArtist;
                    }

                    break;

                case 2: // lyrics

                    if (mSelectedLyrics < searchLyric.size()) {
                        result = searchLyric.get(mSelectedLyrics);
                    }

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds the preview as a header plus the full lyric text, using the same builders the
     * savers use. The LP2 preview shows "Unknown" for a missing title or artist and has no
     * duration line, which only a save can add. LP3 shows no header.
     */
    private void renderScrapeResults() {

        String render = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Unlike SaveLyricFile, a value other than 0, 1 or 2 gives no header here.
        int filetype = Integer.parseInt(prefs.getString("prefLPSFileType", "1")); // 0=txt; 1=lp2; 2=lp3

        switch (filetype) {
            case 0: // TXT
                render = render + getPlainTextHeaderString();
                break;
            case 1: // LP2
                render = render + getLP2HeaderString(false,true);
                break;
            case 2: // LP3
                //lp3 saves lyrics and raw data separately so...nothing is done here
                break;
        }

        render = render + getLyricsString();

        TextView preview = (TextView)findViewById(R.id.preview);
        preview.setText(render);

    }

    /**
     * Builds optional "Title:" and "Artist:" lines, each followed by a blank line, with "Unknown"
     * for an empty value. Example with both enabled: "Title: Hey Jude\r\n\r\nArtist:
     * Unknown\r\n\r\n".
     */
    private String getPlainTextHeaderString() {

        String result = "";

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            boolean incTitle = prefs.getBoolean("prefLPSTxtIncTitle", true);
            boolean incArtist = prefs.getBoolean("prefLPSTxtIncArtist", true);

            // Title/Artist
            if (incTitle) {

                String s = getRenderString(0);

                if (s.length() <= 0) {
                    result = result + "Title: " + "Unknown" + "\r\n";
                } else {
                    result = result + "Title: " + s + "\r\n";
                }

                result = result + "\r\n";
            }

            if (incArtist) {

                String s = getRenderString(1);

                if (s.length() <= 0) {
                    result = result + "Artist: " + "Unknown" + "\r\n";
                } else {
                    result = result + "Artist: " + s + "\r\n";
                }

                result = result + "\r\n";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Builds the @! directive lines that head an LP2 lyric file and ends them with one empty line.
     * With showNoData (preview) an empty title or artist is written as "Unknown"; without it
     * (save) the line is left out. A duration line needs both the inclduration argument and the
     * prefLPSLP2GetDuration preference. Example for a save: "@!title Hey Jude\r\n@!artist The
     * Beatles\r\n@!duration 7:11\r\n\r\n".
     */
    private String getLP2HeaderString(boolean inclduration, boolean showNoData) {

        String result = "";

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            boolean incTitle = prefs.getBoolean("prefLPSLP2IncTitle",true);
            boolean incArtist = prefs.getBoolean("prefLPSLP2IncArtist",true);
            boolean forceMonospace = prefs.getBoolean("prefLPSLP2ForceMonospaceFont", false);
            boolean setFontSize = prefs.getBoolean("prefLPSLP2SetFontSize",false);
            boolean getDuration = prefs.getBoolean("prefLPSLP2GetDuration",true);

            // Parsed even when setFontSize is off. A non-numeric value throws before any line is
            // added, so the catch returns an empty header.
            int fontsize = Integer.parseInt(prefs.getString("prefLPSLP2FontSize", "22"));

            // title, artist, duration, font(monospace), lfont(size)

            //title
            if (incTitle) {

                String s = getRenderString(0);

                if ((s.length() <= 0)&&(showNoData)){
                    result = result + "@!title " + "Unknown" + "\r\n";
                } else if (s.length() > 0) {
                    result = result + "@!title " + s + "\r\n";
                }
            }

            //artist
            if (incArtist) {

                String s = getRenderString(1);

                if ((s.length() <= 0)&&(showNoData)){
                    result = result + "@!artist " + "Unknown" + "\r\n";
                } else if (s.length() > 0) {
                    result = result + "@!artist " + s + "\r\n";
                }
            }

            // duration is only written when requested and known
            if ((inclduration)&&(getDuration)) {
                String s = mDuration;
                // mDuration starts as "00:00", and a track not found gives "0:00"; both count as
                // no duration.
                if (!s.contentEquals("00:00") && !s.contentEquals("0:00")) {
                    result = result + "@!duration " + s + "\r\n";
                }
            }

            //monospace
            if (forceMonospace) {
                result = result + "@!font monospace" + "\r\n";
            }

            if (setFontSize) {
                // Example: font size 22 produces the line "@!lfont22".
                result = result + "@!lfont" + String.valueOf(fontsize) + "\r\n";
            }

            result = result + "\r\n";

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Full text of the selected lyric plus CRLF. An unselected or "<Blank>" lyric yields just
     * "\r\n".
     */
    private String getLyricsString()  {

        try {
            return getRenderString(2) + "\r\n";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    //return LP2 data path
    private String readLP2ConfigXML() {

        // Pull-parses LyricPad/LP2SharedPrefs.xml on external storage for the first element named
        // prefLP2LyricPath. Its text is returned as an absolute path when it names an existing
        // directory. A missing or unreadable file, no such element, a value that is not a
        // directory and a parse error all return null, which sends the callers on to the LP2
        // package preferences.
        String xmlPrefPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad/";
        String xmlPrefName = "LP2SharedPrefs.xml";
        File LP2xmlFile = new File(xmlPrefPath + xmlPrefName);
        String value = null;

        if (!LP2xmlFile.exists()) return value;
        if (!LP2xmlFile.canRead()) return value;

        try {

            XmlPullParserFactory p = XmlPullParserFactory.newInstance();
            XmlPullParser parser = p.newPullParser();
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(LP2xmlFile));

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        name = parser.getName();

                        // Only the first such element counts. The stream is closed and the method
                        // returns even when the path is not a directory.
                        if (name.equals("prefLP2LyricPath")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            File f = new File(parser.nextText());
                            if (f.isDirectory()) {
                                value = f.getAbsolutePath();
                            }
                            is.close();
                            return value;
                        }
                        break;
                }

                event = parser.next();

            }
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        return null;
    }

    //return LP3 base dir
    private String readLP3ConfigXML() {
        // Reads LyricPad3/LP3SharedPrefs.xml through the whole document. prefLP3DataPath sets
        // mLP3LyricsPath and the return value when it names a directory, and prefLP3UserBand sets
        // mLP3CurrBand; a later element of the same name overwrites an earlier one. The method
        // returns null when the file is missing, unreadable or fails to parse, and an empty string
        // when it parses without a usable data path. Fields set before a parse error stay set.
        String xmlPrefPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad3/";
        String xmlPrefName = "LP3SharedPrefs.xml";
        File LP3xmlFile = new File(xmlPrefPath + xmlPrefName);
        String value = "";

        if (!LP3xmlFile.exists()) return null;
        if (!LP3xmlFile.canRead()) return null;

        try {

            XmlPullParserFactory p = XmlPullParserFactory.newInstance();
            XmlPullParser parser = p.newPullParser();
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(LP3xmlFile));

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:

                        name = parser.getName();

                        switch(name) {
                            case "prefLP3DataPath":
                                File f = new File(parser.nextText());
                                if (f.isDirectory()) {
                                    mLP3LyricsPath = f;
                                    value = f.getAbsolutePath();
                                }
                                break;
                            case "prefLP3UserBand":
                                mLP3CurrBand = parser.nextText();
                                break;
                        }

                        break;
                }

                event = parser.next();

            }

            is.close();
            return value;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Dispatches on prefLPSFileType: 1 is LP2, 2 is LP3, and 0 or any other number is plain text.
     * includeduration is true only after a successful duration lookup.
     */
    private void SaveLyricFile(boolean includeduration) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        int filetype = Integer.parseInt(prefs.getString("prefLPSFileType", "1")); // 0=txt; 1=lp2; 2=lp3

        switch (filetype) {
            default: // get plaintext
                savePlainTXTFile(includeduration);
                break;
            case 1: // get lp2
                saveLP2File(includeduration);
                break;
            case 2: // get lp3
                saveLP3File(includeduration);
                break;
        }
    }

    /**
     * Puts the LP2 text (a header without "Unknown" placeholders, plus the lyrics) into
     * saveLyrics, picks a folder, then asks for a file name. The folder comes from the LP2
     * settings file, then the LP2 app's own preferences, and finally prefLPSSavePath, which
     * defaults to LyricSearch/Lyrics on external storage. An LP2 folder that is missing or
     * read-only only shows a toast, and the default is kept.
     */
    private void saveLP2File(boolean includeduration) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String savePath = prefs.getString("prefLPSSavePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/Lyrics");

        saveLyrics = getLP2HeaderString(includeduration,false) + getLyricsString();

        try {

            File saveFile;

            String lyricPath = readLP2ConfigXML();

            if (lyricPath == null) {

                // Throws NameNotFoundException when that package is not installed; the catch then
                // keeps the default savePath.
                Context LP2context = createPackageContext("com.valtavo.lyricpad2.full", 0);

                SharedPreferences mSharedPreferences = LP2context.getSharedPreferences("LyricPad2Prefs", Context.MODE_WORLD_WRITEABLE);

                // With no path stored by LP2, the user's save path comes back and is checked like
                // any other.
                lyricPath = mSharedPreferences.getString("prefLP2LyricPath", savePath);
            }

            saveFile = new File(lyricPath);

            if ((saveFile.exists()) && (saveFile.canWrite())) {
                savePath = lyricPath;
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_lp2), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Final check on whichever folder was chosen; if it fails, a toast appears and no dialog
        // is shown.
        File saveFile = new File(savePath);

        if ((saveFile.exists()) && (saveFile.canWrite())) {

            // Kept in a field because the dialog callbacks run after this method has returned.
            mSavePath = savePath;

           AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.save_dialog_title);
            alert.setMessage(R.string.save_dialog_message);

            final EditText input = new EditText(this);

            // The name starts as the selected title, and ".txt" is appended on OK, so "Hey Jude"
            // becomes Hey Jude.txt.
            input.setText(getRenderString(0));

            alert.setView(input);
            final ScrapeActivity context = this;

            alert.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        String prevalue = input.getText().toString();
                        String value = prevalue + ".txt";

                        File saveFolder = new File(mSavePath);
                        final File lyricFile = new File(saveFolder, value);

                        // prevent saving if no filename
                        if (prevalue.contentEquals("")) {
                            // An empty name closes the dialog without saving or finishing the
                            // activity.
                            return;
                        }

                        // An existing file needs a second confirmation. No closes it, leaves the
                        // file untouched and keeps the activity open.
                        if (lyricFile.exists()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);

                            alert.setTitle(R.string.save_dialog_exists_title);
                            alert.setMessage(R.string.save_dialog_exists_message);
                            alert.setPositiveButton(R.string.dialog_YES, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {

                                        FileOutputStream outputStream = new FileOutputStream(lyricFile);

                                        OutputStreamWriter out = new OutputStreamWriter(outputStream);
                                        out.write(saveLyrics);
                                        out.flush();
                                        out.close();

                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                                        // Sets the LP2 app's refresh flag after the write.
                                        addNewSong(lyricFile);

                                        closeAfterSave();

                                    } catch (Exception e) {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            alert.setNegativeButton(R.string.dialog_NO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // ignored
                                }
                            });

                            alert.show();

                        } else {
                            // New files are written as UTF-8.
                            FileOutputStream outputStream = new FileOutputStream(lyricFile);

                            OutputStreamWriter out = new OutputStreamWriter(outputStream, "utf8");
                            out.write(saveLyrics);
                            out.flush();
                            out.close();

                            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                            addNewSong(lyricFile);

                            closeAfterSave();
                        }

                    } catch (Exception e) {

                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();

                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();

        } else {

            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_path), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Puts only the lyric text into saveLyrics, since LP3 keeps title, artist and duration in a
     * separate .lp3 data file. It then picks a folder and shows a custom dialog with a file name
     * field and a band spinner. The LP3 candidate is the configured data path plus /Lyrics/ and
     * the current band; if that is missing or read-only, a toast appears and prefLPSSavePath is
     * checked instead.
     */
    private void saveLP3File(boolean includeduration) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        String savePath = prefs.getString("prefLPSSavePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/Lyrics");

        saveLyrics = getLyricsString();

        try {

            File saveFile;

            // readLP3ConfigXML also fills mLP3LyricsPath and mLP3CurrBand, which the spinner and
            // the Save button read later, so it has to run first.
            String lyricPath = readLP3ConfigXML() + "/Lyrics/";

            // A non-empty current band adds its sub-folder, for example <data path>/Lyrics/Rock/.
            if ((mLP3CurrBand != null) && (!mLP3CurrBand.contentEquals(""))) {
                lyricPath = lyricPath + mLP3CurrBand + "/";
            }

            saveFile = new File(lyricPath);
            if ((saveFile.exists()) && (saveFile.canWrite())) {
                savePath = lyricPath;
            } else {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_lp3), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        File saveFile = new File(savePath);

        if ((saveFile.exists()) && (saveFile.canWrite())) {

            mSavePath = savePath;

            try {

                AlertDialog.Builder popDialog = new AlertDialog.Builder(this);
                popDialog.setTitle(R.string.save_dialog_title);
                popDialog.setIcon(R.drawable.icon);
                popDialog.setCancelable(true);
                // The dialog is created before its buttons and view are set; AlertDialog accepts
                // setButton and setView until it is shown.
                mAlertDialog = popDialog.create();

                LinearLayout layout = new LinearLayout(this);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layout.setLayoutParams(lp);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(20,20,20,20);

                // Label: Enter File Name
                final TextView textViewNameLabel = new TextView(this);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewNameLabel.setLayoutParams(lp);
                textViewNameLabel.setText(R.string.save_dialog_message);
                layout.addView(textViewNameLabel);

                // EditText: Save Lyrics Name
                final EditText input = new EditText(this);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(lp);
                input.setText(getRenderString(0));
                layout.addView(input);

                // Label: Select Band
                final TextView textViewBandLabel = new TextView(this);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewBandLabel.setLayoutParams(lp);
                textViewBandLabel.setText("Band Library:");
                textViewBandLabel.setPadding(0,20,0,0);
                layout.addView(textViewBandLabel);

                // Spinner: Select Band
                final Spinner bandSpinner = new Spinner(this);
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bandSpinner.setLayoutParams(lp);

                // "<Blank>" plus the band sub-folders of the LP3 Lyrics folder, sorted.
                final ArrayList<String> list = getLP3FullBandList();
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                bandSpinner.setAdapter(spinnerArrayAdapter);

                // Preselect LP3's current band when it has one and it is listed, otherwise entry 0.
                int selectIndex = 0;
                if ((mLP3CurrBand != null) && (!mLP3CurrBand.contentEquals(""))) {
                    selectIndex = Math.max(0, list.indexOf(mLP3CurrBand));
                }

                bandSpinner.setSelection(selectIndex);

                layout.addView(bandSpinner);

                // Not cancelable, so only the Save and Cancel buttons close it.
                mAlertDialog.setCancelable(false);

                final ScrapeActivity context = this;

                mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {

                            String prevalue = input.getText().toString();
                            String value = prevalue + ".txt";

                            String bandName = (String) bandSpinner.getSelectedItem();

                            // "<Blank>" means no band sub-folder.
                            if (bandName.contentEquals("<Blank>")) {
                                bandName = "";
                            }

                            // The target folder comes from mLP3LyricsPath, which readLP3ConfigXML
                            // set, plus the chosen band. Without an LP3 data path it is mSavePath,
                            // the save folder checked above.
                            File baseLyricFolder = (mLP3LyricsPath != null) ? new File(mLP3LyricsPath, "Lyrics") : new File(mSavePath);
                            File saveFolder = new File(baseLyricFolder, bandName);
                            final File lyricFile = new File(saveFolder, value);

                            Helper helper = new Helper();

                            // Converted from the mDuration text by Helper; the data file gets a
                            // Duration element only when the result is greater than zero.
                            int duration = helper.TimeStringToInt(mDuration);

                            String title = getRenderString(0);
                            String artist = getRenderString(1);

                            // prevent saving if no filename
                            if (prevalue.contentEquals("")) {
                                return;
                            }

                            // When overwriting, the data file and the song-list entry are written
                            // before the lyrics. saveLP3DataFile returns -6 and leaves an existing
                            // _TXT.lp3 file alone, so only the lyric text changes.
                            if (lyricFile.exists()) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                                alert.setTitle(R.string.save_dialog_exists_title);
                                alert.setMessage(R.string.save_dialog_exists_message);
                                alert.setPositiveButton(R.string.dialog_YES, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {

                                            saveLP3DataFile(saveFolder, prevalue, duration, title, artist);
                                            addNewLP3Song(lyricFile);

                                            FileOutputStream outputStream = new FileOutputStream(lyricFile);
                                            OutputStreamWriter out = new OutputStreamWriter(outputStream);
                                            out.write(saveLyrics);
                                            out.flush();
                                            out.close();

                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                                            closeAfterSave();

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });

                                alert.setNegativeButton(R.string.dialog_NO, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // ignored
                                    }
                                });

                                alert.show();

                            } else {

                                // New file: the lyrics are written as UTF-8 first, then the data
                                // file and the song-list entry.
                                FileOutputStream outputStream = new FileOutputStream(lyricFile);

                                OutputStreamWriter out = new OutputStreamWriter(outputStream, "utf8");
                                out.write(saveLyrics);
                                out.flush();
                                out.close();

                                Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                                saveLP3DataFile(saveFolder, prevalue, duration, title, artist);
                                addNewLP3Song(lyricFile);

                                closeAfterSave();
                            }

                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                mAlertDialog.setView(layout);
                mAlertDialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_path), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Writes name_TXT.lp3 next to the lyric file as XML with Title, an optional Titleb, Artist and
     * Duration elements, each text passed through Helper.CleanString. It returns -6 without
     * writing if the file exists, -1 to -4 for the caught exception types, and -5 when the write
     * succeeds. Example: the title "The Weight" writes Title "The Weight" and Titleb "Weight".
     */
    private int saveLP3DataFile(File baseFolder, String name, int duration, String title, String artist) {

        File outputFile;

        String btitle = null;

        // Drops the article and the space after it, so "The Weight" gives Titleb "Weight".
        if ((title.startsWith("The "))||(title.startsWith("the "))||(title.startsWith("THE "))) {
            btitle = title.substring(4,title.length());
        }

        // Open Handle to File
        outputFile = new File(baseFolder, name + "_TXT" + ".lp3");

        if (outputFile.exists()) {
            return -6;
        }

        // Saving Data to File
        Helper helper = new Helper();

        try {

            FileOutputStream outstream = new FileOutputStream(outputFile);

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // The serializer writes into a StringWriter, and the bytes reach the file only after
            // endDocument. If serializing fails, the file opened above stays empty, and a later
            // call then gets -6.
            serializer.startDocument("UTF-8", true);

            if (title != null) {
                serializer.startTag(null, "Title");
                serializer.text(helper.CleanString(title));
                serializer.endTag(null, "Title");
            }

            if (btitle != null) {
                serializer.startTag(null, "Titleb");
                serializer.text(helper.CleanString(btitle));
                serializer.endTag(null, "Titleb");
            }

            if (artist != null) {
                serializer.startTag(null, "Artist");
                serializer.text(helper.CleanString(artist));
                serializer.endTag(null, "Artist");
            }

            // A duration of zero means unknown and writes no Duration element.
            if (duration > 0) {
                serializer.startTag(null, "Duration");
                serializer.text(helper.IntToTimeString(duration));
                serializer.endTag(null, "Duration");
            }

            serializer.endDocument();
            serializer.flush();

            outstream.write(writer.toString().getBytes());
            outstream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return -2;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -3;
        } catch (IOException e) {
            e.printStackTrace();
            return -4;
        }

        return -5; // lp3 saved normally


    }

    /**
     * Plain text save: an optional Title/Artist header plus the lyrics go into saveLyrics,
     * followed by the same name dialog and overwrite confirmation as saveLP2File. The folder is
     * prefLPSSavePath, unless the LP2 format is set and prefLPSLP2UseLP2Path is on; then the LP2
     * folder lookup is tried first.
     */
    private void savePlainTXTFile(boolean includeduration) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        int filetype = Integer.parseInt(prefs.getString("prefLPSFileType", "1")); // 0=txt; 1=lp2; 2=lp3

        boolean useLP2Path = prefs.getBoolean("prefLPSLP2UseLP2Path", true);

        String savePath = prefs.getString("prefLPSSavePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/Lyrics");

        saveLyrics = getPlainTextHeaderString() + getLyricsString();

        try {

            // If the LP2 format is selected and the LP2 path option is on, check if the
            // LP2 data files location is available and set this as default save path
            // (if writeable). If not, keep the standard/user selected location

            if (filetype == 1) { // if lp2 format is selected

                if (useLP2Path) {

                    String lyricPath = readLP2ConfigXML();

                    if (lyricPath == null) {

                        Context LP2context = createPackageContext("com.valtavo.lyricpad2.full", 0);

                        SharedPreferences mSharedPreferences = LP2context.getSharedPreferences("LyricPad2Prefs", Context.MODE_WORLD_WRITEABLE);

                        lyricPath = mSharedPreferences.getString("prefLP2LyricPath", savePath);
                    }

                    File saveFile = new File(lyricPath);

                    if ((saveFile.exists()) && (saveFile.canWrite())) {
                        savePath = lyricPath;
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_lp2), Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the chosen folder is missing or read-only, a toast appears and no dialog is shown.
        File saveFile = new File(savePath);

        if ((saveFile.exists()) && (saveFile.canWrite())) {

            mSavePath = savePath;

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.save_dialog_title);
            alert.setMessage(R.string.save_dialog_message);

            final EditText input = new EditText(this);

            input.setText(getRenderString(0));

            alert.setView(input);
            final ScrapeActivity context = this;

            alert.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {

                        String prevalue = input.getText().toString();
                        String value = prevalue + ".txt";

                        File saveFolder = new File(mSavePath);
                        final File lyricFile = new File(saveFolder, value);

                        // prevent saving if no filename
                        if (prevalue.contentEquals("")) {
                            return;
                        }

                        if (lyricFile.exists()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);

                            alert.setTitle(R.string.save_dialog_exists_title);
                            alert.setMessage(R.string.save_dialog_exists_message);
                            alert.setPositiveButton(R.string.dialog_YES, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {

                                        FileOutputStream outputStream = new FileOutputStream(lyricFile);

                                        OutputStreamWriter out = new OutputStreamWriter(outputStream);
                                        out.write(saveLyrics);
                                        out.flush();
                                        out.close();

                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                                        // The LP2 refresh flag is set for a plain text save as
                                        // well.
                                        addNewSong(lyricFile);

                                        closeAfterSave();

                                    } catch (Exception e) {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            alert.setNegativeButton(R.string.dialog_NO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // ignored
                                }
                            });

                            alert.show();

                        } else {
                            FileOutputStream outputStream = new FileOutputStream(lyricFile);

                            OutputStreamWriter out = new OutputStreamWriter(outputStream, "utf8");
                            out.write(saveLyrics);
                            out.flush();
                            out.close();

                            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_success), Toast.LENGTH_LONG).show();

                            addNewSong(lyricFile);

                            closeAfterSave();
                        }

                    } catch (Exception e) {

                        Toast.makeText(getBaseContext(), getResources().getString(R.string.save_dialog_fail), Toast.LENGTH_LONG).show();

                    }
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();

        } else {

            Toast.makeText(getBaseContext(), getResources().getString(R.string.save_error_path), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Used after every successful save. It ends the activity with RESULT_OK.
     */
    private void closeAfterSave() {
        stopThread();
        dismissProgressDisplay();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Empties the static lists in place, so anything still holding them sees them empty, and stops
     * the thread so it cannot refill them.
     */
    private void clearScrapeData() {
        searchLyric.clear();
        searchTitle.clear();
        searchArtist.clear();

        stopThread();
    }


    /**
     * Does nothing while a thread is registered. The new thread is registered before it starts, so
     * its own identity check in run passes.
     */
    public synchronized void startThread(String url){
        if(myScrapeThread == null){
            myScrapeThread = new ScrapeThread(url);
            myScrapeThread.start();
        }

    }

    /**
     * Clearing the field before interrupting lets startThread start a new thread straight away.
     * interrupt only sets the thread's flag. The dropped thread runs to the end, but no longer
     * being myScrapeThread, it leaves the shared lists alone and does not report them ready.
     */
    public synchronized void stopThread(){
        if(myScrapeThread != null){
            Thread moribund = myScrapeThread;
            myScrapeThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Replaces any open progress dialog; the try swallows the NullPointerException when pd is
     * null. The dialog is cancelable, so the back key closes only the dialog and leaves the scrape
     * or lookup running.
     */
    private void startProgressDisplay(String msg) {
        try { pd.dismiss(); pd = null; } catch (Exception e) { }

        try {
            pd = ProgressDialog.show(this, "", msg);
            pd.setCancelable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once a dismiss has cleared pd.
     */
    private void updateProgressDisplay(String msg) {

        try {if (pd == null) {return;}} catch (Exception e) { return; }

        try {

            pd.setMessage(msg);
            pd.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes and clears pd. When pd is already null the exception is swallowed, so callers need no
     * null check.
     */
    private void dismissProgressDisplay() {
        try { pd.dismiss(); pd = null; } catch (Exception e) { }
    }

    /**
     * Converts seconds to text and adds hours only from 3600 up. Example: 225 gives "3:45", 3725
     * gives "1:02:05" and 0 gives "0:00".
     */
    public String IntToTimeString(int time) {
        try {
            if (time >= 3600) {
                return IntToTimeString(time, "h:mm:ss");
            } else {
                return IntToTimeString(time, "m:ss");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Splits the seconds into hours, minutes and seconds. "hh" and "mm" in the format zero-pad
     * those parts, seconds always get two digits, and an h or m anywhere in the format includes
     * that part. Example: 3725 with "h:mm:ss" is 1 hour with 125 seconds left, then 2 minutes and
     * 5 seconds, giving "1:02:05"; 225 with "m:ss" gives "3:45".
     */
    public String IntToTimeString(int time, String format) {
        try {
            // format: [h]:mm:ss

            int hrs;
            int mins;
            int secs;

            int remainingSecs;

            String timeString = "";

            hrs = time / (60 * 60);

            remainingSecs = time - (hrs * (60 * 60));

            mins = remainingSecs / 60;

            secs = remainingSecs - (mins * 60);

            // build timeString

            String hrsStr = String.valueOf(hrs);
            if (format.contains("hh")) {
                if (hrs < 10) {
                    hrsStr = "0" + hrsStr;
                }
            }
            String minsStr = String.valueOf(mins);
            if (format.contains("mm")) {
                if (mins < 10) {
                    minsStr = "0" + minsStr;
                }
            }
            String secsStr = String.valueOf(secs);
            if (secs < 10) {
                secsStr = "0" + secsStr;
            }

            if (format.contains("h")) {
                timeString = hrsStr + ":";
            }

            if (format.contains("m")) {
                timeString = timeString + minsStr + ":" + secsStr;
            } else {
                timeString = timeString + secsStr;
            }

            return timeString;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets prefLP2RefreshDatabase to true in the LP2 app's preferences through its package
     * context. Every failure, including a missing package, is printed and ignored, so the save
     * still counts as done.
     */
    private void addNewSong(File file) {
        try {

            // connect to LP2 package
            Context LP2context = getApplicationContext().createPackageContext("com.valtavo.lyricpad2.full", Context.CONTEXT_IGNORE_SECURITY);

            // connect to LP2 shared prefs and update setting
            SharedPreferences mSharedPreferences = LP2context.getSharedPreferences("LyricPad2Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("prefLP2RefreshDatabase", true);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the saved lyric path to LyricPad3/LyricSearchNewFiles.txt by reading every existing
     * line and rewriting the file with one path per line. Example: a file holding two paths
     * becomes three lines, each ending in "\n". It returns false on any of the caught I/O errors
     * and true otherwise.
     */
    private boolean addNewLP3Song(File newfile) {

        boolean result = true;

        String lp3path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricPad3/";
        File dataFile = new File(lp3path + "LyricSearchNewFiles.txt");

        try {

            String tempStr = "";
            String datastr = "";

            ArrayList<String> dataArrayList = new ArrayList<>();

            if (dataFile.exists()) {

                FileReader fr = new FileReader(dataFile);
                BufferedReader br = new BufferedReader(fr);

                while ((tempStr = br.readLine()) != null) {
                    dataArrayList.add(tempStr);
                }
                br.close();
                fr.close();
            }

            dataArrayList.add(newfile.getAbsolutePath());

            for (String s : dataArrayList) {
                datastr = datastr + s + "\n";
            }

            FileOutputStream outputStream = new FileOutputStream(dataFile);
            OutputStreamWriter out = new OutputStreamWriter(outputStream);
            out.write(datastr);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Returns "<Blank>" plus the name of each sub-folder of mLP3LyricsPath/Lyrics, sorted
     * case-insensitively; with no such folder the list holds only "<Blank>". '<' sorts after
     * digits but before letters, so "<Blank>" comes first unless a band name starts with a digit
     * or another character that sorts below it.
     */
    public ArrayList<String> getLP3FullBandList() {

        ArrayList<String> temp = new ArrayList<>();

        try {

            File lyricsPath = new File(mLP3LyricsPath, "Lyrics");

            temp.add("<Blank>");

            if (lyricsPath.isDirectory()) {

                // each band library is a sub directory of the lyrics folder
                File[] theFiles = lyricsPath.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {

                        if (pathname.isDirectory()) {
                            return true;
                        }

                        return false;
                    }
                });

                for (File f : theFiles) {

                    if (f.isDirectory()) {
                        temp.add(f.getName());
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.sort(temp, new Comparator<String>() {
            @Override
            public int compare(final String s1, final String s2) {
                return s1.toLowerCase().compareTo(s2.toLowerCase());
            }
        });

        return temp;
    }

}
