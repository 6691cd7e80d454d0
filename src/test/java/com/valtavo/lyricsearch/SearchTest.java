/*
 * Robolectric tests of MainActivity's search flow and its other buttons. Each test marks first run
 * as done and starts the activity. search() presses Search, fills in the title, the artist and the
 * tab spinner in the dialog, and presses OK. A search's result is checked through the last URL
 * loaded into the WebView. page() replays a page load to the activity's WebViewClient to see which
 * URLs start ScrapeActivity.
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-8: search, previous searches, browser hand-off, the main screen's other buttons. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * A search loads a javascript: URL that fills the search engine's query box and submits its
	 * form; the query text goes between JS1 and JS2.
	 */
	private static final String JS1 = "javascript:  var name_element = document.getElementById('lst-ib');name_element.value = '";
	private static final String JS2 = "';var form_element = document.getElementById('tsf');form_element.submit();";
	private static final String RESULTS = "https://www.google.com/search?q=blue";
	private static final String SONG = "https://www.chordie.com/chord.pere/blue-harbour";
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		// Setting prefLPSFirstTimeRun to false skips the first-run dialogs, so the latest dialog
		// after pressing Search is the search dialog.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefLPSFirstTimeRun", false).commit();
		a = startMain().get();
	}

	private WebView browser() {
		return (WebView) a.findViewById(R.id.browser);
	}

	/** Fills in and confirms the search dialog; returns it. */
	private Dialog search(String title, String artist, int type) {
		a.findViewById(R.id.searchButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.textTitle)).setText(title);
		((EditText) d.findViewById(R.id.textArtist)).setText(artist);
		((Spinner) d.findViewById(R.id.selectTab)).setSelection(type);
		d.findViewById(R.id.dialogButtonOK).performClick();
		return d;
	}

	private void page(String url) {
		WebViewClient client = shadowOf(browser()).getWebViewClient();
		// Both callbacks fire for one URL, as they would for a real page load.
		client.onPageStarted(browser(), url, null);
		client.onPageFinished(browser(), url);
	}

	@Test
	public void searchSendsTypeTitleArtistAndTemplateSites() {
		Dialog d = search("abc", "x", 2);
		// The title "abc" is refused with the no-title toast, and the dialog stays open.
		assertEquals(a.getString(R.string.dialog_error_no_title), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		d.findViewById(R.id.dialogButtonCancel).performClick();
		assertFalse(d.isShowing());

		d = search("Don't Stop", "The Night Owls", 2);
		assertFalse(d.isShowing());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app()).getInt("prefLPFLastSearchType", -1));
		assertEquals("Don't Stop", PreferenceManager.getDefaultSharedPreferences(app()).getString("prefLPS_SearchTitle_0", null));
		// Type 2 puts "Chords" in front and limits the query to the chord template sites, and the
		// apostrophe is escaped so it does not end the JavaScript string. The type and the title
		// are saved as the latest search.
		assertEquals(JS1 + "Chords Don\\'t Stop The Night Owls (site:chordie.com OR site:ultimate-guitar.com)" + JS2,
				shadowOf(browser()).getLastLoadedUrl());

		search("Blue Harbour", "", 0);
		// With an empty artist, two spaces sit between the title and the site list; type 0 puts
		// "Lyrics" in front and lists all three template sites.
		assertEquals(JS1 + "Lyrics Blue Harbour  (site:azlyrics.com OR site:chordie.com OR site:ultimate-guitar.com)" + JS2,
				shadowOf(browser()).getLastLoadedUrl());
	}

	@Test
	public void previousSearchesListLastTenNewestFirstWithoutRepeats() {
		for (int i = 0; i <= 10; i++) {
			search("Song " + i, "Band", 1);
		}
		// Eleven searches, then Song 5 again. The list keeps ten, newest first, so Song 0 is
		// dropped, and the repeated Song 5 is not added a second time; item 3 is therefore Song 7.
		search("Song 5", "Band", 1);
		a.findViewById(R.id.searchButton).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.prevButton).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(list).getItems();
		assertEquals(10, items.length);
		assertEquals("T:Song 10 A:Band", items[0].toString());
		assertEquals("T:Song 1 A:Band", items[9].toString());

		shadowOf(list).clickOnItem(3);
		assertEquals("Song 7", ((EditText) d.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("Band", ((EditText) d.findViewById(R.id.textArtist)).getText().toString());
	}

	@Test
	public void templatePageOpensScrapeAndReturnsToResultsOrSearchEngine() {
		search("Blue Harbour", "The Night Owls", 2);
		page(RESULTS);
		// A results page matches no template, so nothing is started.
		assertNull(shadowOf(a).getNextStartedActivity());

		page(SONG);
		Intent scrape = shadowOf(a).getNextStartedActivity();
		assertEquals(ScrapeActivity.class.getName(), scrape.getComponent().getClassName());
		assertEquals(SONG, scrape.getStringExtra("url"));
		assertEquals("Blue Harbour", scrape.getStringExtra("title"));
		assertEquals("The Night Owls", scrape.getStringExtra("artist"));
		page(SONG);
		// Loading the same song page again does not start a second scrape.
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(a).receiveResult(scrape, ScrapeActivity.RESULT_CANCEL, null);
		// RESULT_CANCEL takes the browser back to the last results page; RESULT_OK takes it to the
		// search engine's home page.
		assertEquals(RESULTS, shadowOf(browser()).getLastLoadedUrl());
		shadowOf(a).receiveResult(scrape, Activity.RESULT_OK, null);
		assertEquals("http://www.google.com/", shadowOf(browser()).getLastLoadedUrl());
	}

	@Test
	public void settingsAndCompanionButtonsAndDoubleBack() throws Exception {
		a.findViewById(R.id.prefsButton).performClick();
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen gets a version string, here "1.0".
		assertEquals("1.0", settings.getStringExtra("version"));

		a.onLP3ButtonClick(a.findViewById(R.id.lp3Button));
		// Before the companion apps are installed, the LP3 button starts nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
		installLauncher("com.valtavo.lyricpad2.full");
		installLauncher("com.valtavo.lyricpad3");
		a.findViewById(R.id.lp2Button).performClick();
		assertEquals("com.valtavo.lyricpad2.full", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
		a.findViewById(R.id.lp3Button).performClick();
		assertEquals("com.valtavo.lyricpad3", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());

		back();
		// The first Back only shows the quit toast; a second Back finishes the screen.
		assertEquals(a.getString(R.string.app_back_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back();
		assertTrue(a.isFinishing());
	}

	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Besides the package, a launcher ResolveInfo is registered, so that a launch intent for the
	 * package can be resolved.
	 */
	private static void installLauncher(String pkg) {
		install(pkg);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".MainActivity";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}
}
