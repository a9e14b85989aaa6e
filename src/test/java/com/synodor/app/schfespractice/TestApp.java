/*
 * Helpers the tests share to launch the app, tap list rows, move the main looper's clock and read
 * private fields. Every wait goes through idle, because work the app posts to the main thread runs
 * only as far as the clock is advanced.
 */
package com.synodor.app.schfespractice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way Android does and walks it as a user would. */
final class TestApp {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The manifest's launcher activity, created, started and resumed. */
	static ActivityController<TopActivity_> launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(TopActivity_.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start, postCreate and resume, then makes the window visible.
		return Robolectric.buildActivity(TopActivity_.class, intent).setup();
	}

	static ListView list(TopActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	/** Taps a row of the list that is showing and lets the main thread run. */
	static void tap(TopActivity activity, int position) {
		shadowOf(list(activity)).performItemClick(position);
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only in the owner's own class, not in its superclasses, and the
		// cast to T is unchecked, so a wrong type fails where the caller uses the value.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
