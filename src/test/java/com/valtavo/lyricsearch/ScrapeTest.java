/*
 * Robolectric tests of ScrapeActivity and of WebScrape, run against pages a local HTTP server
 * serves under /site. The first set opens the scrape screen through an Intent with url, title and
 * artist extras and waits for the static myScrapeThread. It then reads and taps the expandable
 * list, whose groups are TITLE, ARTIST and LYRICS, and checks the preview text. The second set
 * calls WebScrape.Scrape directly with a template and collects DATA_ERROR bundles from its
 * listener, to check how the title, artist and lyric rules shape the text. Both templates use the
 * domain "localhost".
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Jobs 9, 10 and 14: scrape, choose and preview, cancel; then the scrape's filter rules. */
@RunWith(RobolectricTestRunner.class)
public class ScrapeTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		MainActivity.mTemplateDatabase.empty();
		MainActivity.mTemplateDatabase.addTemplate(lyricsTemplate());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * An h1 title, an h2 artist and a lyrics div, with double spaces removed; SaveTest uses it
	 * too.
	 */
	static Template lyricsTemplate() {
		Template t = new Template("localhost", Template.CONTENT_LYRICS);
		t.addTitleTemplate("//h1[@class='title']");
		t.addArtistTemplate("//h2[@class='artist']");
		t.addLyricTemplate("//div[@class='lyrics']");
		t.setRemoveDoubleSpaces(true);
		return t;
	}

	/**
	 * The tests below show what these do: chord spans are set inline, "[Verse]" is removed, "|"
	 * becomes a line break, and HTML entities are decoded.
	 */
	private static Template chordsTemplate() {
		Template t = new Template("localhost", Template.CONTENT_CHORDS);
		t.addTitleTemplate("//h1[@class='song-title']");
		t.addArtistTemplate("//div[@class='song-artist']");
		t.addLyricTemplate("//pre[@class='song']");
		t.addChordFilter("span");
		t.addStripFilter("[Verse]");
		t.addLineBreakFilter("|");
		t.setHTMLDecode(true);
		return t;
	}

	/** Opens the scrape screen the way MainActivity does and lets the scrape finish. */
	static ScrapeActivity scrape(String url, String title, String artist) throws Exception {
		Intent in = new Intent(app(), ScrapeActivity.class);
		in.putExtra("url", url);
		in.putExtra("title", title);
		in.putExtra("artist", artist);
		ScrapeActivity a = Robolectric.buildActivity(ScrapeActivity.class, in).setup().get();
		// await joins the thread in that static field and then idles the main looper, so the list
		// and preview are built by the time this returns.
		await(ScrapeActivity.class, "myScrapeThread");
		return a;
	}

	private static List<String> group(ScrapeActivity a, int g) {
		ExpandableListAdapter ad = ((ExpandableListView) a.findViewById(R.id.filterList)).getExpandableListAdapter();
		List<String> out = new ArrayList<String>();
		out.add((String) ad.getGroup(g));
		// The group label comes first and its children follow, so index 1 is the first candidate.
		for (int i = 0; i < ad.getChildrenCount(g); i++) {
			out.add((String) ad.getChild(g, i));
		}
		return out;
	}

	static void tap(ScrapeActivity a, int group, int child) {
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.filterList);
		lv.expandGroup(group);
		// performItemClick takes a flat position among the visible rows, so the group is expanded
		// first and the packed child position is converted.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		lv.performItemClick(null, flat, child);
	}

	private static String preview(ScrapeActivity a) {
		return ((TextView) a.findViewById(R.id.preview)).getText().toString();
	}

	@Test
	public void scrapeFillsCandidatesAndReportsProgress() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "night owls");
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd instanceof ProgressDialog);
		// The progress dialog is still the latest dialog but is closed, and its last message is
		// the completion text.
		assertFalse(pd.isShowing());
		assertEquals(a.getString(R.string.filter_status_complete), shadowOf((ProgressDialog) pd).getMessage());
		assertEquals("Blue Harbour", group(a, 0).get(1));
		assertEquals("The Night Owls", group(a, 1).get(1));
		assertTrue(group(a, 2).get(1).contains("Walking down to the harbour"));
	}

	@Test
	public void unreachablePageShowsErrorAndNoResults() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/missing.html"), "blue harbour", "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
		// A failed scrape puts no filter list in the view tree.
		assertNull(a.findViewById(R.id.filterList));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listOffersCandidatesSearchStringAndBlankWithBestMatchPreselected() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSFileType", "0").commit();
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		// Each group offers the search string (shown as <Blank> when the extra is empty) and a
		// <Blank> entry; selection index 0 is the scraped candidate.
		assertEquals(List.of("TITLE", "Blue Harbour", "<Search String>  ( blue harbour )", "<Blank>"), group(a, 0));
		assertEquals(List.of("ARTIST", "The Night Owls", "<Search String>  ( <Blank> )", "<Blank>"), group(a, 1));
		List<String> lyrics = group(a, 2);
		assertEquals("LYRICS", lyrics.get(0));
		assertEquals("<Blank>", lyrics.get(lyrics.size() - 1));
		assertEquals(0, a.mSelectedTitle);
		assertEquals(0, a.mSelectedArtist);
		assertTrue(preview(a).startsWith("Title: Blue Harbour\r\n\r\nArtist: The Night Owls\r\n\r\n\nWalking down"));
		// Both the list and the preview's parent must have been laid out with some height.
		assertTrue(a.findViewById(R.id.filterList).getHeight() > 0);
		assertTrue(((View) a.findViewById(R.id.preview).getParent()).getHeight() > 0);

		tap(a, 1, 2); // the artist's <Blank>
		assertEquals(0, a.mSelectedTitle);
		// Picking the artist's <Blank> puts "Unknown" in the header, while the title choice stays
		// at 0.
		assertTrue(preview(a).startsWith("Title: Blue Harbour\r\n\r\nArtist: Unknown\r\n\r\n"));
	}

	@Test
	public void previewHeaderFollowsFileType() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		// The file type is read again on each tap, so a tap after changing preferences rebuilds
		// the preview: "1" gives LP2 tags plus the font lines, and "2" gives the lyrics alone.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSFileType", "1")
				.putBoolean("prefLPSLP2ForceMonospaceFont", true).putBoolean("prefLPSLP2SetFontSize", true).commit();
		tap(a, 0, 0);
		assertTrue(preview(a).startsWith("@!title Blue Harbour\r\n@!artist The Night Owls\r\n@!font monospace\r\n@!lfont22\r\n\r\n\nWalking"));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSFileType", "2").commit();
		tap(a, 0, 0);
		assertTrue(preview(a).startsWith("\nWalking down to the harbour"));
	}

	@Test
	public void aDroppedScrapeThreadLeavesTheNewScreensResults() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		// an earlier screen's thread, dropped by this one's start, finishing only now
		java.lang.reflect.Constructor<?> old = Class.forName(ScrapeActivity.class.getName() + "$ScrapeThread")
				.getDeclaredConstructor(ScrapeActivity.class, String.class);
		old.setAccessible(true);
		// A second ScrapeThread, built by reflection with this activity as its outer instance,
		// scrapes the chords page. After it finishes, the lyrics results must still be the ones
		// shown.
		Thread t = (Thread) old.newInstance(a, server.url("/site/blue-harbour-chords.html"));
		t.start();
		t.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		tap(a, 2, 0);
		assertTrue(preview(a), preview(a).contains("\nWalking down to the harbour"));
	}

	@Test
	public void pinchOutGrowsPreviewTextAndStoresIt() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		TextView p = (TextView) a.findViewById(R.id.preview);
		// The size starts at 12. Two moves that widen the finger span from 100 to 500 raise it to
		// 14, and 14 is also stored as prefLPSTextSize.
		assertEquals(12f, p.getTextSize(), 0.01);
		pinch(p, MotionEvent.ACTION_DOWN, 100);
		pinch(p, MotionEvent.ACTION_MOVE, 300);
		pinch(p, MotionEvent.ACTION_MOVE, 500);
		assertEquals(14f, p.getTextSize(), 0.01);
		assertEquals(14f, PreferenceManager.getDefaultSharedPreferences(app()).getFloat("prefLPSTextSize", 0), 0.01);
	}

	private static void pinch(TextView v, int action, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit on either side of x = 400, so their distance equals span; span
			// 300, for example, puts them at 250 and 550.
			coords[i].x = 400 + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = 400;
		}
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void backButtonAndBackKeyCancel() throws Exception {
		ScrapeActivity a = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		a.onBackButtonClick(a.findViewById(R.id.backButton));
		assertTrue(a.isFinishing());
		// The Back button and a Back key press (down, then up) both finish with RESULT_CANCEL,
		// which SearchTest shows MainActivity answering by returning to the results page.
		assertEquals(ScrapeActivity.RESULT_CANCEL, shadowOf(a).getResultCode());

		ScrapeActivity b = scrape(server.url("/site/blue-harbour-lyrics.html"), "blue harbour", "");
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
		assertEquals(ScrapeActivity.RESULT_CANCEL, shadowOf(b).getResultCode());
	}

	// ---- the scrape's filter rules, through WebScrape as ScrapeThread drives it ----

	private WebScrape.ScrapeData run(Template t, String page, List<Bundle> errors) {
		WebScrape ws = new WebScrape(app());
		ws.setURL(server.url(page));
		ws.setTemplate(t);
		// Only DATA_ERROR events are kept; other event types are ignored.
		ws.setOnEventListener((type, b) -> {
			if (type == WebScrapeListener.DATA_ERROR) errors.add(b);
		});
		// Scrape runs on the test thread here, and it returns null when the fetch fails.
		return ws.Scrape();
	}

	@Test
	public void titleAndArtistDropLabelWords() {
		WebScrape.ScrapeData d = run(chordsTemplate(), "/site/blue-harbour-chords.html", new ArrayList<Bundle>());
		assertEquals("Blue Harbour", d.title.get(0)); // "Chords" dropped
		assertEquals("The Night Owls", d.artist.get(0)); // first line only
		d = run(lyricsTemplate(), "/site/blue-harbour-lyrics.html", new ArrayList<Bundle>());
		assertEquals("Blue Harbour", d.title.get(0)); // quotes and "Lyrics" dropped, title case
		assertEquals("The Night Owls", d.artist.get(0)); // "Lyrics" dropped
	}

	@Test
	public void lyricFiltersFlattenChordsStripAndBreakLines() {
		String l = run(chordsTemplate(), "/site/blue-harbour-chords.html", new ArrayList<Bundle>()).content.get(0);
		// Each chord name appears inline, padded by spaces, just before its syllable, and lines
		// end in CRLF.
		assertTrue(l, l.startsWith("  G Walking down to the  C harbour\r\nThe water is  D cold"));
		assertFalse(l.contains("[Verse]"));
		assertFalse(l.contains("and"));
		assertTrue(l, l.contains("Under the  bright ")); // a flattened word keeps its "br"
	}

	@Test
	public void textResultsOfATemplateAllReachTheLyric() {
		Template t = lyricsTemplate();
		// A text() path gives several text nodes instead of one element, and the lyric must join
		// all of them, both the first part and the "Second take" part.
		t.getLyricTemplates().set(0, "//div[@class='lyrics']/text()");
		String l = run(t, "/site/blue-harbour-lyrics.html", new ArrayList<Bundle>()).content.get(0);
		assertTrue(l, l.contains("Walking down to the harbour") && l.contains("Second take"));
	}

	@Test
	public void decodeAndDoubleSpaceRulesApplyOnlyWhenSet() {
		Template plain = lyricsTemplate();
		plain.setRemoveDoubleSpaces(false);
		String raw = run(plain, "/site/blue-harbour-lyrics.html", new ArrayList<Bundle>()).content.get(0);
		// Without either rule the entity stays encoded and the blank lines keep their doubled
		// newlines. With both set, the entity is decoded and no "\n\n" is left.
		assertTrue(raw.contains("cold &amp; blue\r\n\n\r\n\n\r\n\nI'll wait"));
		Template both = lyricsTemplate();
		both.setHTMLDecode(true);
		String clean = run(both, "/site/blue-harbour-lyrics.html", new ArrayList<Bundle>()).content.get(0);
		assertTrue(clean, clean.contains("cold & blue\r\n"));
		assertFalse(clean.contains("\n\n"));
	}

	@Test
	public void failedFetchSendsUnknownErrorAndNoData() {
		List<Bundle> errors = new ArrayList<Bundle>();
		// A missing page gives a null result and exactly one DATA_ERROR bundle whose "error" int
		// is ERROR_UNKNOWN.
		assertNull(run(lyricsTemplate(), "/site/missing.html", errors));
		assertEquals(1, errors.size());
		assertEquals(WebScrape.ERROR_UNKNOWN, errors.get(0).getInt("error"));
	}
}
