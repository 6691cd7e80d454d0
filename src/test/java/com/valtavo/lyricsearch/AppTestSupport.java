package com.valtavo.lyricsearch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: starting the main screen as the app does, and waiting for its threads. */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File dataDir() {
		return new File(Environment.getExternalStorageDirectory(), "LyricSearch");
	}

	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.dataDir = new File(app().getDataDir().getParentFile(), packageName).getPath();
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** Unless a test points it at the stand-in, the start-up's update check finds no server here. */
	static void noUpdateServer() {
		if (System.getProperty("lyricsearch.update.url") == null) {
			System.setProperty("lyricsearch.update.url", "http://localhost:1/search/currentsearch.php");
		}
	}

	/** Starts MainActivity with the storage permission already granted and lets start-up finish. */
	static ActivityController<MainActivity> startMain() throws Exception {
		noUpdateServer();
		MainActivity.mTemplateDatabase.empty();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		await(MainActivity.class, "myConfigThread");
		return c;
	}

	/** Presses one of a dialog's buttons and runs what the press posts. */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Joins the thread held in a static field, then runs what it posted to the main looper. */
	static void await(Class<?> owner, String field) throws Exception {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		Thread t = (Thread) f.get(null);
		if (t != null) {
			t.join(20000);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
