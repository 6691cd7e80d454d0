package com.valtavo.lyricsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mContext and mVersion are static. They are set in onCreate and read by the static fragments and
 * dialogs, so they always refer to the most recently created activity.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
	private static String mVersion = "Unknown";
	private static Context mContext = null;

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null. Returning true below lets the new value be stored.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits. XLARGE is the largest size constant, so the test means xlarge
		// or bigger.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			Intent in = getIntent();
			// mVersion is replaced only when the extra is present. Otherwise the earlier static
			// value stays, which is "Unknown" before any launch supplies one.
			if(in.hasExtra("version")) {
				mVersion = in.getStringExtra("version");
			}
			
			// The fragments and dialogs below reach the activity only through this field.
			mContext = this;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Runs even when the block above threw.
		setupActionBar();
	}

	/**
	 * Set up the action bar, if there is one.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	/**
	 * This method stops fragment injection in malicious applications.
	 * Make sure to deny any unknown fragments here.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only these fragment classes may be loaded by name. A new preference fragment has to be
		// listed here before it can be opened.
		return PreferenceFragment.class.getName().equals(fragmentName)
				|| GeneralPreferenceFragment.class.getName()
						.equals(fragmentName)
				|| LP2PreferenceFragment.class.getName().equals(fragmentName)
				|| LP3PreferenceFragment.class.getName().equals(fragmentName)
				|| PlainTextPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This fragment shows general preferences only.
	 */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);

			// Bind the summary of the file type preference to its value.

			bindPreferenceSummaryToValue(findPreference("prefLPSFileType"));

            // The click listeners return false, so the preference's own click handling still runs
            // after the dialog is shown.
            Preference pref_disclaimer = findPreference("prefLPSDisclaimer");
            pref_disclaimer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference p) {
					disclaimerDialog();
                    return false;
                }
            });

            Preference pref_version = findPreference("prefLPSVersion");
            // mVersion is read when the fragment is created, so it shows whatever value the
            // activity last stored.
            String str = getResources().getString(R.string.pref_version) + " " + mVersion;
            pref_version.setSummary(str);

            Preference pref_prefs = findPreference("prefLPSReset");
            pref_prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference p) {
					resetDialog();
                    return false;
                }
            });

		}

		private static void resetDialog() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.reset_dialog_title);
                builder.setMessage(R.string.reset_dialog_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.dialog_OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
							// Clears every key in the default shared preferences, not only those
							// on this screen.
							resetPrefsClose();
                            dialog.cancel();
                        }
                    }
                );
                builder.setNegativeButton(R.string.dialog_Cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }
                );
                builder.show();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
      	}

		private static void disclaimerDialog() {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.pref_dialog_disclaimer_title);
				builder.setMessage(R.string.pref_dialog_disclaimer_message);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.dialog_OK, 
					new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.cancel();
						}
					}
				);

				builder.show();	
			}
			catch(Exception e) {
                e.printStackTrace();
			}
		}
	}

	/**
	 * Removes all default shared preferences. The completion toast is shown even if clearing
	 * threw.
	 */
	protected static void resetPrefsClose() {
        try {
        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        	SharedPreferences.Editor editor = pref.edit();
        	editor.clear();
        	editor.commit();	
		}
		catch(Exception e) {
            e.printStackTrace();
		}

		Toast toast = Toast.makeText(mContext, R.string.reset_complete_message, Toast.LENGTH_LONG);
        toast.show();
	}
	
	/**
	 * This fragment shows plain text preferences only.
	 */
	public static class PlainTextPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_plainttext);
			setHasOptionsMenu(true);

			// getActivity, not mContext: a fragment restored in the activity's super.onCreate runs
			// before mContext is set.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// Summary fallback when no save path has been stored yet.
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/";
			filePath = preferences.getString("prefLPSSavePath", filePath);
			Preference pref_path = findPreference("prefLPSSavePath");
		    pref_path.setSummary(filePath);
		    pref_path.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent( mContext, DirPickerActivity.class);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			
					// The picker starts at the stored save path. When none is stored it starts in
					// LyricSearch/Lyrics under external storage.
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LyricSearch/Lyrics";
					filePath = preferences.getString("prefLPSSavePath", filePath);
					intent.putExtra( DirPickerActivity.EXTRA_FILE_PATH, filePath );

					intent.putExtra( DirPickerActivity.EXTRA_SHOW_HIDDEN_FILES, false );

					// Both letter cases are passed as separate entries.
					ArrayList<String> acceptedExtensions = new ArrayList<String>();
					acceptedExtensions.add(".txt");
					acceptedExtensions.add(".TXT");
					intent.putExtra( DirPickerActivity.EXTRA_ACCEPTED_FILE_EXTENSIONS, acceptedExtensions );

					intent.putExtra( DirPickerActivity.EXTRA_HIGHLIGHT_WRITABLE, true );

					// 10 is the request code checked in onActivityResult.
					startActivityForResult(intent, 10);

					return true;
				}
			});
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			String new_path = null;

			// Only a successful result for request code 10, the code used when the directory
			// picker is launched, is handled.
			if( (resultCode == RESULT_OK) && (requestCode == 10) ) {
				if(data.hasExtra( DirPickerActivity.EXTRA_FILE_PATH )) {
					try {
						new_path = data.getStringExtra(DirPickerActivity.EXTRA_FILE_PATH);
						
						//test the path if it is writeable
						File test_path = new File( new_path );
						// A path that cannot be written is rejected with a dialog, and the stored
						// save path is left unchanged.
						if( !test_path.canWrite() ) {
							//gracefully degrade and let the user know there is a problem
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				            builder.setTitle(R.string.file_fail_title);
				            builder.setMessage(R.string.file_fail_message);
				            AlertDialog alertDialog = builder.create();
				            alertDialog.show();
				            return;
						}
						
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.putString("prefLPSSavePath", new_path);

                        String str = getResources().getString(R.string.file_success_message) + " " + new_path;
                        Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
                        toast.show();
                        // commit() writes synchronously, so the new path is stored before the
                        // summary below is updated.
                        editor.commit();
                        
                        Preference pref = findPreference("prefLPSSavePath");
                		pref.setSummary( new_path );
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			}

			return;
		}
	}
    
	/**
	 * This fragment shows LP2 preferences only.
	 */
	public static class LP2PreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_lp2);
			setHasOptionsMenu(true);

			// Shows the current font size as the summary and keeps it in step with later changes.
			bindPreferenceSummaryToValue(findPreference("prefLPSLP2FontSize"));
		}
	}
    
	/**
	 * This fragment shows LP3 preferences only.
	 */
	public static class LP3PreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_lp3);
			setHasOptionsMenu(true);
		}
	}
}
