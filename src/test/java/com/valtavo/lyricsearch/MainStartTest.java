/*
 * Robolectric tests of MainActivity's start-up: the storage-permission request and its answer, the
 * folders and config file made under the external LyricSearch folder, the first-run preferences
 * and dialogs, and loading templates from the config. Before each test the shared static template
 * database is emptied and the update check is kept off any server, because that database outlives
 * a single activity.
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: permission and folders, first run, config load. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	@Before
	public void setUp() {
		MainActivity.mTemplateDatabase.empty();
		noUpdateServer();
	}

	@Test
	public void allowedStorageCreatesFoldersAndConfig() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The permission is not granted in advance here, so start-up stops at the request with
		// code 10 until the test answers it by hand.
		assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(10, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
		await(MainActivity.class, "myConfigThread");
		assertTrue(new File(dataDir(), "Lyrics").isDirectory());
		assertTrue(new File(dataDir(), "config.xml").isFile());
	}

	@Test
	public void deniedStorageToastsAndCloses() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.onRequestPermissionsResult(10, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(a.getString(R.string.app_permission_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// A denial finishes the screen before any folder is made, so the data folder is still
		// absent.
		assertFalse(dataDir().exists());
	}

	@Test
	public void firstRunPicksPlainTextThenHowToAndNeverAgain() throws Exception {
		MainActivity a = startMain().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("0", prefs.getString("prefLPSFileType", null));
		assertEquals(new File(dataDir(), "Lyrics").getAbsolutePath(), prefs.getString("prefLPSSavePath", null));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.firstrun_dialog_title), shadowOf(first).getTitle());
		assertTrue(shadowOf(first).getMessage().toString().endsWith(a.getString(R.string.firstrun_dialog_message_txt)));
		press(first, DialogInterface.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.howto_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Clearing the recorded dialogs lets the null check below show that a second start, with
		// first run already done, opens no dialog at all.
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstRunPicksLP3WhenInstalled() throws Exception {
		// With both companion packages present, the file type is "2", so LP3 wins over LP2.
		install("com.valtavo.lyricpad2.full");
		install("com.valtavo.lyricpad3");
		MainActivity a = startMain().get();
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(a).getString("prefLPSFileType", null));
	}

	@Test
	public void configLoadsTemplatesHidesButtonsAndOpensSearchEngine() throws Exception {
		MainActivity a = startMain().get();
		// Three templates come from the default config; the chord page check shows that a full
		// page URL is matched to its domain's template. No companion package is installed here,
		// and both companion buttons are expected to be invisible.
		assertEquals(3, MainActivity.mTemplateDatabase.mDataBase.size());
		assertNotNull(MainActivity.mTemplateDatabase.findDomainTemplate("https://www.chordie.com/chord.pere/x"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lp2Button).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lp3Button).getVisibility());
		assertEquals("http://www.google.com/", shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl());
	}

	@Test
	public void brokenConfigIsReinstalledAndLoads() throws Exception {
		dataDir().mkdirs();
		File config = new File(dataDir(), "config.xml");
		try (FileWriter w = new FileWriter(config)) {
			// The XML is left unclosed, so parsing fails and start-up has to write the default
			// config over it.
			w.write("<Templates><Template><SiteDomain>broken");
		}
		startMain();
		assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<SiteDomain>azlyrics.com</SiteDomain>"));
		assertEquals(3, MainActivity.mTemplateDatabase.mDataBase.size());
	}
}
