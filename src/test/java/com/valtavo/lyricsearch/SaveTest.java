/*
 * Robolectric tests of ScrapeActivity's save step for the three file types held in prefLPSFileType
 * ("0" plain text, "1" LP2, "2" LP3), and of the musicbrainz duration lookup. Each test starts its
 * own local HTTP server, points the lookup's URL property at it and loads one lyrics template. It
 * then scrapes a page from that server, with a Songs folder set as the save path. save() presses
 * Save and polls the main looper until a dialog other than a progress dialog appears, because the
 * duration lookup runs off the main thread.
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Jobs 11-13 and 15: saving as plain text, for LP2 and for LP3, and the duration lookup. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	/**
	 * The lyric body as the lyrics template pulls it from the page, with its leading newline and
	 * CRLF ending; every format is expected to put this text right after its header.
	 */
	private static final String LYRICS = "\nWalking down to the harbour\r\n";
	private StubServer server;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server, stopped in tearDown; page addresses and the lookup
		// address are both built with its url().
		server = new StubServer(0);
		System.setProperty("lyricsearch.musicbrainz.url", server.url("/ws/2/recording/?query="));
		MainActivity.mTemplateDatabase.empty();
		MainActivity.mTemplateDatabase.addTemplate(ScrapeTest.lyricsTemplate());
		folder = new File(Environment.getExternalStorageDirectory(), "Songs");
		folder.mkdirs();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSSavePath", folder.getPath()).commit();
	}

	@After
	public void tearDown() {
		// The property is cleared so that later tests do not send lookups to a stopped server.
		System.clearProperty("lyricsearch.musicbrainz.url");
		server.stop();
	}

	private ScrapeActivity scrapeAs(String fileType) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSFileType", fileType).commit();
		// The search title is "The Lighthouse" and the artist is empty; the scraped "Blue Harbour"
		// is preselected, which is why the default file names below use it.
		return ScrapeTest.scrape(server.url("/site/blue-harbour-lyrics.html"), "The Lighthouse", "");
	}

	/** Presses Save and waits, through any duration lookup, for the file-name dialog. */
	private static AlertDialog save(ScrapeActivity a) throws Exception {
		ShadowAlertDialog.reset();
		a.onSaveButtonClick(a.findViewById(R.id.saveButton));
		// Up to 400 rounds of 25 ms, about ten seconds, while there is no dialog or only the
		// lookup's progress dialog. It returns null if nothing else appears, which the bad-path
		// check below relies on.
		for (int i = 0; i < 400 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void plainTextSaveWritesHeaderAndLyricsThenCloses() throws Exception {
		ScrapeActivity a = scrapeAs("0");
		AlertDialog d = save(a);
		assertEquals("Blue Harbour", ((EditText) shadowOf(d).getView()).getText().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		String text = read(new File(folder, "Blue Harbour.txt"));
		// Plain text gets a "Title:" line and an "Artist:" line, each followed by a blank line,
		// and then the lyrics.
		assertTrue(text, text.startsWith("Title: Blue Harbour\r\n\r\nArtist: The Night Owls\r\n\r\n" + LYRICS));
		assertEquals(a.getString(R.string.save_dialog_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void plainTextSaveSkipsEmptyNameAsksBeforeReplacingAndChecksPath() throws Exception {
		ScrapeActivity a = scrapeAs("0");
		AlertDialog d = save(a);
		((EditText) shadowOf(d).getView()).setText("");
		// With the name emptied, OK writes nothing and leaves the screen open.
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, folder.list().length);
		assertFalse(a.isFinishing());

		File old = new File(folder, "Blue Harbour.txt");
		Files.write(old.toPath(), "old".getBytes());
		// An existing file brings up a confirmation. Negative keeps the old content; Positive on a
		// second try replaces it.
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.save_dialog_exists_message), shadowOf(ask).getMessage());
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("old", read(old));
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(read(old).startsWith("Title: Blue Harbour"));

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("prefLPSSavePath", "/no/such/folder").commit();
		// If the save folder does not exist, save stops with a path error toast and shows no name
		// dialog, so save() returns null.
		assertNull(save(scrapeAs("0")));
		assertEquals(a.getString(R.string.save_error_path), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lp2SaveLooksUpDurationAndUsesLP2LyricPath() throws Exception {
		install("com.valtavo.lyricpad2.full");
		File lp2 = new File(Environment.getExternalStorageDirectory(), "LP2Lyrics");
		lp2.mkdirs();
		File export = new File(Environment.getExternalStorageDirectory(), "LyricPad/LP2SharedPrefs.xml");
		export.getParentFile().mkdirs();
		// A minimal LP2 shared-preferences export naming its lyric folder; the LP2 save writes
		// there instead of to prefLPSSavePath.
		Files.write(export.toPath(), ("<map><prefLP2LyricPath>" + lp2.getPath() + "</prefLP2LyricPath></map>").getBytes());
		ScrapeActivity a = scrapeAs("1");
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		// The lookup gives 245 seconds for this recording, written as 4:05 (245 = 4 × 60 + 5).
		assertTrue(read(new File(lp2, "Blue Harbour.txt")).startsWith(
				"@!title Blue Harbour\r\n@!artist The Night Owls\r\n@!duration 4:05\r\n\r\n" + LYRICS));
		Context lp2Context = app().createPackageContext("com.valtavo.lyricpad2.full", Context.CONTEXT_IGNORE_SECURITY);
		// The save also sets prefLP2RefreshDatabase in LP2's LyricPad2Prefs, read here through a
		// package context for LP2.
		assertTrue(lp2Context.getSharedPreferences("LyricPad2Prefs", Context.MODE_PRIVATE).getBoolean("prefLP2RefreshDatabase", false));
	}

	@Test
	public void lp2SaveWithoutDurationWhenLookupFails() throws Exception {
		ScrapeActivity a = scrapeAs("1");
		// Stopping the server after the scrape makes only the duration lookup fail, so the LP2
		// header is written without a duration line.
		server.stop();
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		assertTrue(read(new File(folder, "Blue Harbour.txt")).startsWith("@!title Blue Harbour\r\n@!artist The Night Owls\r\n\r\n" + LYRICS));
	}

	@Test
	public void lp3SaveWritesLyricsDataFileAndNewFilesEntryInChosenBand() throws Exception {
		File data = new File(Environment.getExternalStorageDirectory(), "LP3Data");
		new File(data, "Lyrics/Owls").mkdirs();
		new File(data, "Lyrics/Other").mkdirs();
		File export = new File(Environment.getExternalStorageDirectory(), "LyricPad3/LP3SharedPrefs.xml");
		export.getParentFile().mkdirs();
		Files.write(export.toPath(), ("<map><prefLP3DataPath>" + data.getPath()
				+ "</prefLP3DataPath><prefLP3UserBand>Owls</prefLP3UserBand></map>").getBytes());
		ScrapeActivity a = scrapeAs("2");
		ScrapeTest.tap(a, 0, 1); // the search string, "The Lighthouse"
		AlertDialog d = save(a);
		ViewGroup form = (ViewGroup) shadowOf(d).getView();
		// The band spinner is the form's fourth child. It lists <Blank> and the two folders under
		// LP3Data/Lyrics, with the exported user band, Owls, preselected.
		Spinner band = (Spinner) form.getChildAt(3);
		assertEquals(3, band.getCount());
		assertEquals("<Blank>", band.getItemAtPosition(0));
		assertEquals("Owls", band.getSelectedItem());
		press(d, DialogInterface.BUTTON_POSITIVE);

		File lyrics = new File(data, "Lyrics/Owls/The Lighthouse.txt");
		assertTrue(read(lyrics).startsWith(LYRICS));
		String lp3 = read(new File(data, "Lyrics/Owls/The Lighthouse_TXT.lp3"));
		// Titleb is the title without its leading "The"; 3:18 is 198 seconds (3 × 60 + 18) for
		// this recording.
		assertTrue(lp3, lp3.contains("<Title>The Lighthouse</Title><Titleb>Lighthouse</Titleb>"
				+ "<Artist>The Night Owls</Artist><Duration>3:18</Duration>"));
		// The saved lyric's absolute path, followed by one newline, is written to LP3's list of
		// new files.
		assertEquals(lyrics.getAbsolutePath() + "\n",
				read(new File(Environment.getExternalStorageDirectory(), "LyricPad3/LyricSearchNewFiles.txt")));

		// A recording of an hour or more (3725 s, kept as "1:02:05") is written in minutes.
		a = ScrapeTest.scrape(server.url("/site/blue-harbour-lyrics.html"), "The Long Watch", "");
		ScrapeTest.tap(a, 0, 1);
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		lp3 = read(new File(data, "Lyrics/Owls/The Long Watch_TXT.lp3"));
		// 3725 s = 62 × 60 + 5, so the hour is folded into 62 minutes.
		assertTrue(lp3, lp3.contains("<Duration>62:05</Duration>"));
	}

	@Test
	public void lp3SaveWithoutLP3SettingsGoesToTheSaveFolder() throws Exception {
		ScrapeActivity a = scrapeAs("2");
		press(save(a), DialogInterface.BUTTON_POSITIVE);
		// Without an LP3 export file, both the lyrics and the _TXT.lp3 data file go to
		// prefLPSSavePath.
		assertTrue(read(new File(folder, "Blue Harbour.txt")).startsWith(LYRICS));
		assertTrue(new File(folder, "Blue Harbour_TXT.lp3").exists());
		assertEquals(a.getString(R.string.save_dialog_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void durationLookupGivesSecondsForAKnownRecording() {
		musicbrainz mb = new musicbrainz(app(), "Blue Harbour", "The Night Owls");
		assertTrue(mb.doTrackSearch());
		// 245 seconds for this title and artist. A title that holds &, quotes and # still gets a
		// match, of 200 seconds.
		assertEquals(245, mb.getDuration());
		mb = new musicbrainz(app(), "Salt & \"Pepper\" #2", "The Night Owls");
		assertTrue(mb.doTrackSearch());
		assertEquals(200, mb.getDuration());
	}

	@Test
	public void durationLookupErrors() {
		musicbrainz mb = new musicbrainz(app(), "Unknown Song", "Nobody");
		assertTrue(mb.doTrackSearch());
		// A reply with no matching recording is a success with duration 0, not an error.
		assertEquals(0, mb.getDuration());
		assertEquals(musicbrainz.SUCCESS_DATA, mb.getErrorCode());

		server.stop();
		// With the server down the error is a connection failure; with no active network the
		// lookup reports no network instead.
		assertFalse(mb.doTrackSearch());
		assertEquals(musicbrainz.ERROR_CONNECTION, mb.getErrorCode());

		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(mb.doTrackSearch());
		assertEquals(musicbrainz.ERROR_NO_NETWORK, mb.getErrorCode());
	}
}
