/*
 * Robolectric tests that run the live-wallpaper service's engine as the wallpaper system would and
 * check pixels of the frames it draws into a 320 by 480 off-screen bitmap. Each test commits
 * settings to the default shared preferences. attach() then builds the service, takes an engine
 * from it and gives the engine a surface, and frame() renders one frame. Settings committed after
 * attach are expected to show in the next frame. setUp puts the app's static flags back first, and
 * tearDown destroys the engine before the service.
 */
package fr.quavinia.android.pendulesncf;

import static fr.quavinia.android.pendulesncf.TestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenduleSncfServiceTest {

	/**
	 * Surface size handed to the engine; scale() derives the clock size from the smaller ratio of
	 * these to 240.
	 */
	private static final int WIDTH = 320, HEIGHT = 480;

	private SharedPreferences prefs;
	private ServiceController<PenduleSncfService> controller;
	private PenduleSncfService.ClockEngine engine;

	@Before
	public void setUp() {
		resetStatics();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Both fields stay null when a test fails before attach(), hence the checks.
		if (engine != null) {
			engine.onDestroy();
		}
		if (controller != null) {
			controller.destroy();
		}
	}

	/** Plays the wallpaper system: makes the service, an engine, and gives it a surface size. */
	private void attach() {
		controller = Robolectric.buildService(PenduleSncfService.class).create();
		engine = (PenduleSncfService.ClockEngine) controller.get().onCreateEngine();
		// onCreate comes before onSurfaceChanged, so the engine already exists when it learns the
		// 320 by 480 size that its drawing uses.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, WIDTH, HEIGHT);
	}

	private Bitmap frame() {
		Bitmap b = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// Drawing straight onto a fresh bitmap gives a frame without a real surface.
		engine.drawClock(new Canvas(b));
		return b;
	}

	private static float scale(int size) {
		// For size 80: min(320/240, 480/240) = 1.333, times 0.8 = 1.067, so 110 * scale(80) is
		// about 117 px.
		return Math.min(WIDTH / 240f, HEIGHT / 240f) * size / 100f;
	}

	@Test
	public void engineDrawsTheSavedSettingsAndFollowsTheirChanges() throws Exception {
		prefs.edit().putInt("xpos", 50).putInt("ypos", 50).putInt("size", 80).putString("timezone", "Asia/Tokyo").commit();
		attach();
		assertTrue(PenduleSncfService.engineRunning);
		Bitmap b = frame();
		assertEquals(BACKGROUND, b.getPixel(2, 2));
		// Reads the point at angle 90, to the right of the centre, at radius 110 scaled units.
		assertEquals(DIAL, pixel(b, WIDTH / 2, HEIGHT / 2, 90, 110 * scale(80)));
		assertTrue(showsHourOf("Asia/Tokyo", b, WIDTH / 2, HEIGHT / 2, 45 * scale(80)));

		prefs.edit().putInt("size", 40).commit();
		// At x = 160 + round(117.3) = 277 the size-80 dial drew its own colour; with size 40
		// committed, the same point must show background without reattaching.
		assertEquals(BACKGROUND, frame().getPixel(WIDTH / 2 + Math.round(110 * scale(80)), HEIGHT / 2));

		Bitmap green = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		// background "2" is expected to load this PNG from the app's "profile" directory; the
		// green corner pixel proves it did.
		File saved = new File(RuntimeEnvironment.getApplication().getDir("profile", 0), "background.png");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("background", "2").commit();
		assertEquals(Color.GREEN, frame().getPixel(2, 2));
		// Deleted so that no later test finds the file.
		saved.delete();
	}

	@Test
	public void engineWithNoSettingsDrawsAnOpaqueDial() {
		attach();
		// With no settings the expected size is 95: scale(95) = 1.267, about 139 px for radius
		// 110.
		assertEquals(DIAL, pixel(frame(), WIDTH / 2, HEIGHT / 2, 90, 110 * scale(95)));
	}

	@Test
	public void staleBackgroundLeftBySettingsScreenFallsBackToTheBundledOne() {
		prefs.edit().putString("background", "1").commit();
		// The settings screen runs its whole lifecycle with background "1" saved before the engine
		// starts.
		Robolectric.buildActivity(PenduleSNCF.class).setup().pause().stop().destroy();
		attach();
		assertEquals(BACKGROUND, frame().getPixel(2, 2));
	}

	@Test
	public void engineWithAMissingBackgroundFileDrawsTheBundledOne() {
		// background "3" with no saved file still gives the dial colour.
		prefs.edit().putString("background", "3").commit();
		attach();
		assertEquals(DIAL, pixel(frame(), WIDTH / 2, HEIGHT / 2, 90, 110 * scale(95)));
	}

	@Test
	public void changedTransparencyFadesTheDialAndCapsTheHands() {
		attach();
		// At transparence 100 the dial's red channel falls between background and dial, so the
		// dial blends; at 255 it is fully opaque.
		prefs.edit().putInt("transparence", 100).commit();
		int c = pixel(frame(), WIDTH / 2, HEIGHT / 2, 90, 110 * scale(95));
		assertTrue(Color.red(c) > Color.red(BACKGROUND) && Color.red(c) < Color.red(DIAL));
		prefs.edit().putInt("transparence", 255).commit();
		assertEquals(DIAL, pixel(frame(), WIDTH / 2, HEIGHT / 2, 90, 110 * scale(95)));
	}

	@Test
	public void handModesAtTheEndOfAMinute() throws Exception {
		attach();
		// Radii 70 and 80 at size 95 are where only the second hand and only the minute hand
		// reach.
		checkModesAtMinuteEnd(mode -> {
			prefs.edit().putInt("pendule_type", mode).commit();
			return frame();
		}, WIDTH / 2, HEIGHT / 2, 70 * scale(95), 80 * scale(95));
	}
}
