package com.valtavo.lyricsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * Not a test: the app's start under Robolectric, its host here (see README). It launches
 * MainActivity as a device would, answers the storage prompt with "allow", lets start-up run and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The outside servers' stand-in, and the setting that points the update check at it.
		StubServer server = new StubServer(0);
		System.setProperty("lyricsearch.update.url", server.url("/search/currentsearch.php"));
		System.setProperty("lyricsearch.musicbrainz.url", server.url("/ws/2/recording/?query="));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		System.out.println("Permission prompt: " + String.join(", ", asked) + " -> allow");
		shadowOf(a.getApplication()).grantPermissions(asked);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		AppTestSupport.await(MainActivity.class, "myConfigThread");

		System.out.println("== Main screen ==");
		printButtons(a.getWindow().getDecorView());
		System.out.println("Browser opened: " + shadowOf((WebView) a.findViewById(R.id.browser)).getLastLoadedUrl());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle());
				System.out.println("  " + shadowOf((AlertDialog) d).getMessage());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	private static void printButtons(View v) {
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printButtons(((ViewGroup) v).getChildAt(i));
			}
		} else if (v.isClickable() && (v instanceof Button || v instanceof android.widget.ImageButton)) {
			CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			System.out.println("Button " + label + ": " + (v.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
	}
}
