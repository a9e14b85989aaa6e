/*
 * Checks the song list and each song's entries on the top screen, and how a bad song_list.json is
 * handled. SongListManager is held in its static sInstance. A test can put in a manager that reads
 * its own JSON, built through the private constructor over a context whose assets come from a zip
 * in a temporary folder. forgetSongList nulls the field after every test so no injected manager
 * carries into the next one.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@After
	public void forgetSongList() throws Exception {
		setSongListManager(null);
	}

	@Test
	public void launcherListsEachSongNameOnceInOrder() {
		TopActivity activity = TestApp.launch().get();

		assertEquals(Arrays.asList("はじまりのメロディ", "夏色ステップ", "星空リズム"), rows(activity));
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void songShowsItsEntriesAndBackReturnsToTheList() {
		TopActivity activity = TestApp.launch().get();

		TestApp.tap(activity, 0);
		assertEquals(Arrays.asList("EASY", "HARD", "EXPERT"), rows(activity));
		assertEquals("はじまりのメロディ", activity.getSupportActionBar().getTitle());

		activity.onBackPressed();
		TestApp.idle(0);
		assertEquals(3, rows(activity).size());
		assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void rotatingOnASongKeepsItsEntriesAndBackStillReturnsToTheList() {
		ActivityController<TopActivity_> controller = TestApp.launch();
		TestApp.tap(controller.get(), 0);

		// recreate() rebuilds the activity as on rotation; the entries must come back, and the
		// restored back stack must still lead to the list.
		TopActivity activity = controller.recreate().get();
		TestApp.idle(0);
		assertEquals(Arrays.asList("EASY", "HARD", "EXPERT"), rows(activity));

		activity.onBackPressed();
		TestApp.idle(0);
		assertEquals(3, rows(activity).size());
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void entryMissingAFieldEmptiesTheWholeListWithAToast() throws Exception {
		// The second entry lacks "tag": one bad entry drops every song, and the toast appears
		// while the manager is built, before any activity exists.
		setSongListManager(managerReading("[{\"name\":\"A\",\"video_id\":\"a\",\"tag\":\"EASY\"},"
				+ "{\"name\":\"B\",\"video_id\":\"b\"}]"));
		assertEquals("曲リストの読み込みに失敗しました", ShadowToast.getTextOfLatestToast());

		TopActivity activity = TestApp.launch().get();
		assertTrue(rows(activity).isEmpty());
	}

	static List<String> rows(TopActivity activity) {
		ListAdapter adapter = TestApp.list(activity).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built with no recycled view and no parent and must be TextViews; their
			// shown text is what is compared.
			rows.add(((TextView) adapter.getView(i, null, null)).getText().toString());
		}
		return rows;
	}

	/** A fresh SongListManager whose context's assets hold the given song_list.json. */
	private SongListManager managerReading(String json) throws Exception {
		File apk = mFolder.newFile("songs.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The zip is laid out like an APK, so addAssetPath finds the file under assets/.
			zip.putNextEntry(new ZipEntry("assets/song_list.json"));
			zip.write(json.getBytes(StandardCharsets.UTF_8));
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getPath());
		// Only getAssets is replaced; every other call still goes to the real application.
		Context context = new ContextWrapper(TestApp.app()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		Constructor<SongListManager> constructor = SongListManager.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		return constructor.newInstance(context);
	}

	private static void setSongListManager(SongListManager manager) throws Exception {
		Field instance = SongListManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// The field is static, so the receiver is null.
		instance.set(null, manager);
	}
}
