/*
 * Shows a browsable list of the folders and files inside one directory and returns the chosen
 * directory path to the caller. onCreate reads the start path, hidden-file flag, accepted
 * extensions and writable highlighting from the launching intent. refreshFilesList rebuilds the
 * shared mFiles list, which the adapter draws. Row 0 always holds the parent folder, or null at
 * the root. Tapping a folder moves into it and relists. Back always ends with RESULT_OK and the
 * current path.
 */
package com.valtavo.lyricsearch;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DirPickerActivity extends ListActivity {

	private static final String DEFAULT_INITIAL_DIRECTORY = "/";
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
	public static final String EXTRA_HIGHLIGHT_WRITABLE = "highlight_writable";

	protected File mDirectory;
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	protected boolean mHighlightWritable = false;
	protected String[] acceptedFileExtensions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View emptyView = factory.inflate(R.layout.file_picker_empty_view, null);
		ViewGroup vg = (ViewGroup) getListView().getParent();
		vg.addView(emptyView);
		getListView().setEmptyView(emptyView);
		mDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(this, mFiles);
		setListAdapter(mAdapter);
		// An empty array makes ExtensionFilenameFilter accept every file, so all files show unless
		// the intent supplies extensions.
		acceptedFileExtensions = new String[0];

		if (getIntent().hasExtra(EXTRA_FILE_PATH)) {
			mDirectory = new File(getIntent().getStringExtra(EXTRA_FILE_PATH));
		}
		if (getIntent().hasExtra(EXTRA_SHOW_HIDDEN_FILES)) {
			mShowHiddenFiles = getIntent().getBooleanExtra(
					EXTRA_SHOW_HIDDEN_FILES, false);
		}
		if (getIntent().hasExtra(EXTRA_ACCEPTED_FILE_EXTENSIONS)) {
			ArrayList<String> collection = getIntent().getStringArrayListExtra(
					EXTRA_ACCEPTED_FILE_EXTENSIONS);
			acceptedFileExtensions = collection.toArray(new String[collection.size()]);
		}
		if (getIntent().hasExtra(EXTRA_HIGHLIGHT_WRITABLE)) {
			mHighlightWritable = getIntent().getBooleanExtra(EXTRA_HIGHLIGHT_WRITABLE, false);
		}
	}

	@Override
	protected void onResume() {
		// Relisting here picks up any changes made to the directory while this screen was hidden.
		refreshFilesList();

		super.onResume();
	}

	protected void refreshFilesList() {
		mFiles.clear();

		// For a start path of a file such as /sdcard/a.txt, this lists /sdcard, and row 0 becomes
		// /sdcard as well.
		File dir = mDirectory.isFile() ? mDirectory.getParentFile()
				: mDirectory;

		FilenameFilter filter = new ExtensionFilenameFilter(
				acceptedFileExtensions);

		// listFiles returns null for an unreadable path or a non-directory, which leaves only row
		// 0 in the list.
		File[] files = dir.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (!file.isHidden() || mShowHiddenFiles) {
					mFiles.add(file);
				}
			}
			// Sorting happens before row 0 is inserted, so the parent row stays first whatever its
			// name.
			Collections.sort(mFiles, new FileComparator());
		}

		if (mDirectory.getParentFile() != null) {
			File parent = mDirectory.getParentFile();
			mFiles.add(0, parent);
		} else {
			// The null entry marks the root; the adapter draws it as "/" and clicks on it are
			// ignored.
			mFiles.add(0, null);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// This can be a file path when the activity was started with one and the user never
		// changed folder.
		result.putExtra(EXTRA_FILE_PATH, mDirectory.getPath());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File newFile = (File) l.getItemAtPosition(position);
		if (newFile != null) {
			// Only folders change mDirectory; tapping a file or the null root row leaves the
			// listing as it is.
			if (!newFile.isFile()) {
				mDirectory = newFile;
				refreshFilesList();
			}
		}
		super.onListItemClick(l, v, position, id);
	}

	private class FilePickerListAdapter extends ArrayAdapter<File> {

		private List<File> mObjects;

		public FilePickerListAdapter(Context context, List<File> objects) {
			super(context, R.layout.file_picker_list_item, android.R.id.text1,
					objects);
			mObjects = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(
								android.content.Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.file_picker_list_item,
						parent, false);
			}

			File file = mObjects.get(position);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.file_picker_image);
			TextView textView = (TextView) convertView
					.findViewById(R.id.file_picker_text);
			textView.setSingleLine(true);

			if (file == null) {
				textView.setText("/");
				imageView.setImageResource(R.drawable.folder);
			} else {
				// Position 0 is always the parent row built by refreshFilesList, so it gets the
				// ".." label with the full path.
				if (position == 0) {
					textView.setText(".. (" + file.getAbsolutePath() + ")");
				} else {
					textView.setText(file.getName());
				}
				if (file.isFile()) {
					imageView.setImageResource(R.drawable.file);
				} else {
					// With highlighting on, writable folders are drawn green and others red; files
					// always use the file icon.
					if (!mHighlightWritable) {
						imageView.setImageResource(R.drawable.folder);
					} else {
						if (file.canWrite()) {
							imageView.setImageResource(R.drawable.folder_green);
						} else {
							imageView.setImageResource(R.drawable.folder_red);
						}
					}
				}
			}
			return convertView;
		}
	}

	private class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			if (f1 == f2) {
				return 0;
			}
			if (f1.isDirectory() && f2.isFile()) {
				return -1;
			}
			if (f1.isFile() && f2.isDirectory()) {
				return 1;
			}
			// Entries that are neither files nor directories skip the two checks above and are
			// ordered by name alone.
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	}

	private class ExtensionFilenameFilter implements FilenameFilter {
		private String[] mExtensions;

		public ExtensionFilenameFilter(String[] extensions) {
			super();
			mExtensions = extensions;
		}

		public boolean accept(File dir, String filename) {
			// Folders always pass, so the user can still navigate when an extension filter is set.
			if (new File(dir, filename).isDirectory()) {
				return true;
			} else if (mExtensions != null && mExtensions.length > 0) {
				for (int i = 0; i < mExtensions.length; i++) {
					// The match is a case-sensitive suffix test: ".txt" accepts "a.txt" but not
					// "a.TXT".
					if (filename.endsWith(mExtensions[i])) {
						return true;
					}
				}
				return false;
			} else {
				return true;
			}
		}
	}
}
