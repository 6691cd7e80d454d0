/*
 * Robolectric tests of SettingsActivity and DirPickerActivity, driven through what a user would
 * trigger: clicks on headers and preference rows, preference change listeners, activity results
 * and the back key. The helpers build on each other: settings builds the activity and flushes
 * fragment commits, open clicks a header and returns the first fragment in the manager, and tap
 * finds a preference's row in that fragment's list and clicks it. Tests seed the default shared
 * preferences before opening a screen, so its summaries are read from them, and read them back
 * afterwards to see what the screen stored.
 */
package com.valtavo.lyricsearch;

import static com.valtavo.lyricsearch.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16-20: the settings screens and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Expected simple class names of the header fragments, in header order, so FRAGMENTS[i] is
	 * what open(i) should return.
	 */
	private static final String[] FRAGMENTS = {"GeneralPreferenceFragment", "PlainTextPreferenceFragment",
			"LP2PreferenceFragment", "LP3PreferenceFragment"};

	/**
	 * The same default preference file the screens read and write, so a value seeded here shows up
	 * in a summary and a value a screen stores can be read back.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	private static SettingsActivity settings(Intent in) {
		// setup() takes the activity through create, start and resume, so its header list exists
		// before any click.
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, in).setup().get();
		// Fragment commits are asynchronous; flushing them here lets callers inspect fragments
		// without idling the looper.
		a.getFragmentManager().executePendingTransactions();
		return a;
	}

	/** Opens header i the way a tap on it does: the activity switches to the header's fragment. */
	private static PreferenceFragment open(int header) {
		// The version extra is what the general screen appends to its version summary, which is
		// why the general test expects " 9.9".
		SettingsActivity a = settings(new Intent(app(), SettingsActivity.class).putExtra("version", "9.9"));
		// Position and id are both the header index, matching the order of FRAGMENTS.
		a.getListView().performItemClick(null, header, header);
		a.getFragmentManager().executePendingTransactions();
		// After the flush the first fragment in the manager is the clicked header's screen; the
		// cast fails if it is not a PreferenceFragment.
		return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
	}

	/** Taps a preference in its screen's list. */
	private static void tap(PreferenceFragment f, String key) {
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		// The root adapter's items are the Preference objects in row order, so a row's position is
		// found by matching keys rather than by counting.
		ListAdapter ad = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (key.equals(((Preference) ad.getItem(i)).getKey())) {
				// Every row whose key matches is clicked; with an unknown key nothing is clicked
				// and the caller's later dialog or intent check fails.
				lv.performItemClick(null, i, i);
			}
		}
		// Idling the main looper runs whatever the click posted before the caller inspects dialogs
		// or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void change(Preference p, String value) {
		// Calls the screen's own listener as the framework would on a choice, and stores the value
		// only when the listener returns true, so summary and stored value stay in step.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value)) {
			((ListPreference) p).setValue(value);
		}
	}

	@Test
	public void headersOpenTheirScreensAndUpGoesToMain() {
		for (int i = 0; i < FRAGMENTS.length; i++) {
			assertEquals(FRAGMENTS[i], open(i).getClass().getSimpleName());
		}
		// Built without the version extra; only the action bar and the Up item are checked.
		SettingsActivity a = settings(new Intent(app(), SettingsActivity.class));
		ActionBar bar = a.getSupportActionBar();
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Up goes through NavUtils to the manifest's parent; the host records no navigation up.
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(a).getComponent().getClassName());
		// A true result means the activity handled the home item itself.
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
	}

	@Test
	public void generalScreenSummariesDisclaimerAndReset() {
		// File type "1" must show as "LyricPad 2" on the general screen.
		prefs().edit().putString("prefLPSFileType", "1").putString("prefLPSSavePath", "/x").commit();
		PreferenceFragment f = open(0);
		Preference type = f.findPreference("prefLPSFileType");
		assertEquals("LyricPad 2", type.getSummary());
		// Changing to "0" through the listener switches the summary to "Plain Text".
		change(type, "0");
		assertEquals("Plain Text", type.getSummary());
		// The summary is the pref_version string, one space, then the intent's version extra, here
		// "9.9".
		assertEquals(f.getString(R.string.pref_version) + " 9.9", f.findPreference("prefLPSVersion").getSummary());

		tap(f, "prefLPSDisclaimer");
		// Only the title is compared, since getLatestAlertDialog returns whichever dialog was
		// shown last.
		assertEquals(f.getString(R.string.pref_dialog_disclaimer_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		tap(f, "prefLPSReset");
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.reset_dialog_title), shadowOf(reset).getTitle());
		// Confirming the reset must empty every preference, including the two seeded above, and
		// show the completion toast.
		press(reset, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(f.getString(R.string.reset_complete_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savePathOpensPickerAndStoresAWritablePick() {
		// A folder under Robolectric's external storage, created so the stored path exists.
		File lyrics = new File(Environment.getExternalStorageDirectory(), "Lyrics");
		lyrics.mkdirs();
		prefs().edit().putString("prefLPSSavePath", lyrics.getPath()).commit();
		PreferenceFragment f = open(1);
		Preference path = f.findPreference("prefLPSSavePath");
		// The summary shows the stored path as it is.
		assertEquals(lyrics.getPath(), path.getSummary());

		tap(f, "prefLPSSavePath");
		ShadowActivity screen = shadowOf(f.getActivity());
		// peekNext leaves the intent queued; it is reused below because receiveResult finds the
		// pending request by this intent.
		Intent picker = screen.peekNextStartedActivityForResult().intent;
		assertEquals(DirPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(lyrics.getPath(), picker.getStringExtra("file_path"));
		// The picker is asked to hide hidden entries, to list only .txt and .TXT files and to
		// highlight writable folders.
		assertFalse(picker.getBooleanExtra("show_hidden_files", true));
		assertEquals(List.of(".txt", ".TXT"), picker.getStringArrayListExtra("accepted_file_extensions"));
		assertTrue(picker.getBooleanExtra("highlight_writable", false));

		File pick = Environment.getExternalStorageDirectory();
		// A result naming the external storage root is stored, becomes the summary and is
		// confirmed by a toast of the success message, a space and the path.
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", pick.getPath()));
		assertEquals(pick.getPath(), prefs().getString("prefLPSSavePath", null));
		assertEquals(pick.getPath(), path.getSummary());
		assertEquals(f.getString(R.string.file_success_message) + " " + pick.getPath(), ShadowToast.getTextOfLatestToast());

		// A folder that does not exist raises the failure dialog and leaves the earlier pick
		// stored.
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", "/no/such/folder"));
		assertEquals(f.getString(R.string.file_fail_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(pick.getPath(), prefs().getString("prefLPSSavePath", null));
	}

	@Test
	public void plainTextScreenComesBackAfterTheProcessWasKilled() throws Exception {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Header 1 is the plain-text screen, whose fragment is then part of the saved state.
		c.get().getListView().performItemClick(null, 1, 1);
		c.get().getFragmentManager().executePendingTransactions();
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		// a new process: the static context is gone when the screen is restored
		java.lang.reflect.Field context = SettingsActivity.class.getDeclaredField("mContext");
		context.setAccessible(true);
		context.set(null, null);
		// setup(state) recreates the activity from the bundle, so the plain-text fragment comes
		// back without a header click.
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
		Preference path = ((PreferenceFragment) a.getFragmentManager().getFragments().get(0)).findPreference("prefLPSSavePath");
		// With no path stored, the summary falls back to the external storage root plus
		// "/LyricSearch/".
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/", path.getSummary());
	}

	@Test
	public void lp2FontSizeSummaryFollowsItsValue() {
		// The summary shows the raw value: "26" seeded, then "30" after the change, which setValue
		// in change also writes to preferences.
		prefs().edit().putString("prefLPSLP2FontSize", "26").commit();
		Preference size = open(2).findPreference("prefLPSLP2FontSize");
		assertEquals("26", size.getSummary());
		change(size, "30");
		assertEquals("30", size.getSummary());
		assertEquals("30", prefs().getString("prefLPSLP2FontSize", null));
	}

	@Test
	public void pickerListsParentFoldersThenTextFilesAndReturnsTheFolder() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "pick");
		// Mixed entries: two folders, a hidden folder, two text files with differently cased
		// extensions, a .doc file and a hidden text file.
		for (String d : new String[] {"beta", "Alpha", ".hidden"}) {
			new File(root, d).mkdirs();
		}
		for (String n : new String[] {"b.TXT", "a.txt", "c.doc", ".h.txt"}) {
			new File(root, n).createNewFile();
		}
		Intent in = new Intent(app(), DirPickerActivity.class).putExtra("file_path", root.getPath())
				.putExtra("show_hidden_files", false).putExtra("highlight_writable", true)
				.putStringArrayListExtra("accepted_file_extensions", new ArrayList<String>(List.of(".txt", ".TXT")));
		DirPickerActivity a = Robolectric.buildActivity(DirPickerActivity.class, in).setup().get();
		ListView lv = a.getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			// Each row's label is read by building the row's view from the adapter.
			shown.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.file_picker_text)).getText().toString());
		}
		// Expected rows: the parent entry with its path, the folders Alpha then beta, then the
		// accepted files a.txt then b.TXT; .hidden, .h.txt and c.doc are left out.
		assertEquals(List.of(".. (" + root.getParent() + ")", "Alpha", "beta", "a.txt", "b.TXT"), shown);
		// With highlighting on, the folder Alpha gets the green folder icon, while a file row gets
		// the plain file icon.
		assertEquals(R.drawable.folder_green, icon(lv, 1));
		assertEquals(R.drawable.file, icon(lv, 3));

		// Clicking Alpha enters it; being empty, it lists just the parent row, and back returns
		// RESULT_OK with Alpha as file_path rather than the start folder.
		lv.performItemClick(null, 1, 1);
		assertEquals(1, lv.getCount());
		a.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(new File(root, "Alpha").getPath(), shadowOf(a).getResultIntent().getStringExtra("file_path"));

		// The same intent with a start path that does not exist gives a first row drawn with the
		// red folder icon.
		in.putExtra("file_path", "/no/such/folder/sub");
		DirPickerActivity gone = Robolectric.buildActivity(DirPickerActivity.class, in).setup().get();
		assertEquals(R.drawable.folder_red, icon(gone.getListView(), 0));
	}

	/**
	 * Returns the drawable resource id the row's image was created from, read through
	 * Robolectric's shadow, so icons compare as R.drawable ids.
	 */
	private static int icon(ListView lv, int position) {
		View row = lv.getAdapter().getView(position, null, lv);
		return shadowOf(((ImageView) row.findViewById(R.id.file_picker_image)).getDrawable()).getCreatedFromResId();
	}
}
