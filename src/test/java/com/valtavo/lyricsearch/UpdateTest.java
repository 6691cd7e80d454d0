/*
 * Robolectric tests of the template update prompt that MainActivity shows at start, run against an
 * in-process StubServer that the lyricsearch.update.url system property points to. Each test
 * starts the main screen, takes the latest alert dialog (checked by its title), presses a button
 * and waits for the update thread. It then checks the toast, the in-memory TemplateDataBase and
 * config.xml in the data directory. Each test sets the property and starts a fresh server;
 * tearDown clears the property and stops the server.
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/** Job 4: the template update from the update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Created on port 0, so the system picks a free port; url() builds addresses with the port
	 * actually bound.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(0);
		System.setProperty("lyricsearch.update.url", server.url("/search/currentsearch.php"));
	}

	@After
	public void tearDown() {
		System.clearProperty("lyricsearch.update.url");
		server.stop();
	}

	/**
	 * Checking the title makes a test fail at once if some other dialog was the last one shown.
	 */
	private static AlertDialog updateDialog(MainActivity a) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.updater_dialog_title), shadowOf(d).getTitle());
		return d;
	}

	/** Answers the update dialog and waits for the update it may start. */
	private static void answer(AlertDialog d, int button) throws Exception {
		press(d, button);
		await(MainActivity.class, "myUpdateThread");
	}

	@Test
	public void okDownloadsLoadsAndRewritesTemplates() throws Exception {
		MainActivity a = startMain().get();
		answer(updateDialog(a), DialogInterface.BUTTON_POSITIVE);
		// The stub's config holds four templates with Updated 2, replacing the start state of
		// three templates with mUpdated 1 that the other tests see.
		assertEquals(a.getString(R.string.updater_templates_updated), ShadowToast.getTextOfLatestToast());
		TemplateDataBase db = MainActivity.mTemplateDatabase;
		assertEquals(4, db.mDataBase.size());
		assertNotNull(db.findDomainTemplate(server.url("/site/blue-harbour-lyrics.html")));
		assertEquals(2, db.mUpdated);

		// Loading the rewritten config.xml into a fresh database checks that the rewrite reads
		// back the same: Updated, search engine, template count and every template field, compared
		// by position.
		TemplateDataBase reread = new TemplateDataBase();
		ConfigFile config = new ConfigFile(a);
		config.setTemplateData(reread);
		assertTrue(config.loadData());
		assertEquals("2", config.getStringData("Updated"));
		assertEquals("http://www.google.com/", config.getStringData("SearchEngine"));
		assertEquals(db.mDataBase.size(), reread.mDataBase.size());
		for (int i = 0; i < db.mDataBase.size(); i++) {
			Template w = db.mDataBase.get(i), r = reread.mDataBase.get(i);
			assertEquals(w.getDomain(), r.getDomain());
			assertEquals(w.getContentType(), r.getContentType());
			assertEquals(w.getTitleTemplates(), r.getTitleTemplates());
			assertEquals(w.getArtistTemplates(), r.getArtistTemplates());
			assertEquals(w.getLyricTemplates(), r.getLyricTemplates());
			assertEquals(w.getChordFilter(), r.getChordFilter());
			assertEquals(w.getLineBreakFilter(), r.getLineBreakFilter());
			assertEquals(w.getStripFilter(), r.getStripFilter());
			assertEquals(w.getHTMLDecode(), r.getHTMLDecode());
			assertEquals(w.getAddLineBreaks(), r.getAddLineBreaks());
			assertEquals(w.getRemoveDoubleSpaces(), r.getRemoveDoubleSpaces());
		}
	}

	@Test
	public void cancelKeepsTheTemplates() throws Exception {
		MainActivity a = startMain().get();
		// The file is read before the answer, so the test can show that a cancel leaves config.xml
		// unchanged.
		String before = new String(Files.readAllBytes(new File(dataDir(), "config.xml").toPath()));
		answer(updateDialog(a), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(a.getString(R.string.updater_optout_message), ShadowToast.getTextOfLatestToast());
		assertEquals(3, MainActivity.mTemplateDatabase.mDataBase.size());
		assertEquals(before, new String(Files.readAllBytes(new File(dataDir(), "config.xml").toPath())));
	}

	@Test
	public void failedDownloadShowsErrorAndKeepsTheTemplates() throws Exception {
		MainActivity a = startMain().get();
		AlertDialog d = updateDialog(a);
		// Stopping the server after the dialog is up makes the download fail, so the error toast
		// shows and the count stays at 3 and mUpdated at 1.
		server.stop();
		answer(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.updater_update_error), ShadowToast.getTextOfLatestToast());
		assertEquals(3, MainActivity.mTemplateDatabase.mDataBase.size());
		assertEquals(1, MainActivity.mTemplateDatabase.mUpdated);
	}

	@Test
	public void sameVersionOrErrorReplyShowsNoDialog() throws Exception {
		dataDir().mkdirs();
		// The app gets the same config the server offers, so its Updated value matches, and
		// first-run is marked done before start-up.
		Files.copy(Paths.get("stubs/search/config.xml"), new File(dataDir(), "config.xml").toPath());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefLPSFirstTimeRun", false).commit();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A folder with no config.xml makes the stub answer ERROR; with the local config deleted
		// as well, start-up still shows no dialog.
		System.setProperty("lyricsearch.update.url", server.url("/none/currentsearch.php"));
		new File(dataDir(), "config.xml").delete();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
