/*
 * Drives the PenduleSNCF settings screen under Robolectric with native graphics. Each test checks
 * what a control does to the activity's fields, the saved preferences, the activities it starts
 * and the pixels of the preview bitmap. Tests build the activity through its lifecycle and wait
 * for the first preview image. Then they flip check boxes, move seek bars, pick spinner rows or
 * click buttons. Pixel checks recompute the clock's centre and scale from viewWidth, viewHeight,
 * size and the position fields, with a 240-unit reference.
 */
package fr.quavinia.android.pendulesncf;

import static fr.quavinia.android.pendulesncf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenduleSNCFTest {

	private SharedPreferences prefs;
	/**
	 * Kept so tearDown can close the activity started by start().
	 */
	private ActivityController<PenduleSNCF> controller;
	private PenduleSNCF activity;

	@Before
	public void setUp() {
		resetStatics();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Pauses, stops and destroys the activity so its clock timer stops running; tests that never
	 * called start leave controller null and skip this.
	 */
	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * setup runs create, start and resume. The preview is filled later, so waiting for a drawable
	 * makes sure a first frame exists before any assertion.
	 */
	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(PenduleSNCF.class).setup();
		activity = controller.get();
		await(() -> ((ImageView) activity.findViewById(R.id.penduleimageview)).getDrawable() != null);
	}

	/** Draws one frame now, as the timer's runnable does, and returns what the preview shows. */
	private Bitmap frame() {
		// redrawPending is raised first, as the position listeners do before a timer refresh.
		activity.redrawPending = true;
		activity.redraw();
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.penduleimageview)).getDrawable()).getBitmap();
	}

	/**
	 * Smaller screen side over 240, times size as a percentage: a 1080x1920 view at size 95 gives
	 * 4.5 × 0.95 = 4.275.
	 */
	private float scale() {
		return Math.min(activity.viewWidth / 240f, activity.viewHeight / 240f) * activity.size / 100f;
	}

	/**
	 * Centre x as a percentage of the width: xPos 50 on a 1080-wide view gives 540.
	 */
	private float clockX() {
		return activity.viewWidth * activity.xPos / 100;
	}

	/**
	 * yPos counts up from the bottom, hence 100 - yPos: yPos 80 on a 1920-high view puts the
	 * centre 1920 × 20 / 100 = 384 from the top.
	 */
	private float clockY() {
		return activity.viewHeight * (100 - activity.yPos) / 100;
	}

	/**
	 * Clicks a view and returns the next activity start it caused, or null if it started none.
	 */
	private Intent click(int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The main looper is idled after the selection so the spinner's selection callback has reached
	 * the activity before the test reads its fields.
	 */
	private void select(int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void previewShowsTheClockOverTheBackgroundInTheSavedZone() throws Exception {
		prefs.edit().putString("timezone", "Asia/Tokyo").commit();
		start();
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.penduleimageview)).getDrawable()).getBitmap();
		assertSame(PenduleSNCF.canvasBitmap, shown);
		assertEquals(BACKGROUND, shown.getPixel(2, 2));
		assertEquals(DIAL, pixel(shown, clockX(), clockY(), 90, 110 * scale()));
		assertTrue(showsHourOf("Asia/Tokyo", frame(), clockX(), clockY(), 45 * scale()));
	}

	@Test
	public void pauseCancelsTheClockTimerAndRestartRedrawsAgain() throws Exception {
		start();
		// timer is a private field, so it is read by reflection to check that stopping cancels it.
		Timer first = ReflectionHelpers.getField(activity, "timer");
		controller.pause().stop();
		assertCancelled(first);
		controller.restart().start().resume();
		// The bitmap is blackened so only a fresh draw by the restarted timer can bring the
		// background colour back to the corner.
		PenduleSNCF.canvasBitmap.eraseColor(Color.BLACK);
		await(() -> PenduleSNCF.canvasBitmap.getPixel(2, 2) == BACKGROUND);
	}

	@Test
	public void positionSlidersMoveTheClockAndMiddleBoxesCentreIt() throws Exception {
		start();
		CheckBox xMiddle = activity.findViewById(R.id.xmiddle);
		CheckBox yMiddle = activity.findViewById(R.id.ymiddle);
		assertTrue(xMiddle.isChecked() && !xMiddle.isEnabled());
		// The dial's right edge at the centred start is recorded; after the clock moves left to
		// 25, that point must show background.
		float right = clockX() + 110 * scale();
		((SeekBar) activity.findViewById(R.id.xpos)).setProgress(25);
		((SeekBar) activity.findViewById(R.id.ypos)).setProgress(80);
		assertEquals(25, activity.xPos);
		assertFalse(xMiddle.isChecked() || yMiddle.isChecked());
		assertTrue(xMiddle.isEnabled() && yMiddle.isEnabled());
		// The timer redraws the clock at its new place.
		Bitmap shown = PenduleSNCF.canvasBitmap;
		// The timer, not the test, redraws here, so the check waits for the dial to appear at the
		// new centre.
		await(() -> pixel(shown, clockX(), clockY(), 90, 110 * scale()) == DIAL);
		assertEquals(BACKGROUND, shown.getPixel(Math.round(right), Math.round(clockY())));

		xMiddle.setChecked(true);
		yMiddle.setChecked(true);
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.xpos)).getProgress());
		assertEquals(50, activity.yPos);
		assertFalse(xMiddle.isEnabled() || yMiddle.isEnabled());
		// Unchecking a box while its bar stands at 50 checks it again.
		xMiddle.setChecked(false);
		assertTrue(xMiddle.isChecked());
	}

	@Test
	public void sizeSliderScalesTheDial() throws Exception {
		start();
		// Dial edge at the starting size, 95 by default here; size 50 roughly halves the radius,
		// so this pixel must turn to background.
		float edge = clockX() + 110 * scale();
		((SeekBar) activity.findViewById(R.id.size)).setProgress(50);
		Bitmap shown = PenduleSNCF.canvasBitmap;
		await(() -> shown.getPixel(Math.round(edge), Math.round(clockY())) == BACKGROUND);
		assertEquals(DIAL, pixel(shown, clockX(), clockY(), 90, 110 * scale()));
	}

	@Test
	public void transparencySliderFadesTheDialAndKeepsTheHandsMoreOpaque() throws Exception {
		start();
		SeekBar bar = activity.findViewById(R.id.transparence);
		// Progress 155 gives transparence 255 - 155 = 100, hence dial 100 and hands 140, 150, 160.
		// The blended red then lies between the background's and the dial's.
		bar.setProgress(155);
		int c = pixel(frame(), clockX(), clockY(), 90, 110 * scale());
		assertTrue(Color.red(c) > Color.red(BACKGROUND) && Color.red(c) < Color.red(DIAL));
		assertEquals(100, activity.dial.getAlpha());
		assertEquals(140, activity.hourHand.getAlpha());
		assertEquals(150, activity.minuteHand.getAlpha());
		assertEquals(160, activity.secondHand.getAlpha());
		// Past 195 the hands would go over 255, so they are all fully opaque.
		bar.setProgress(50);
		assertEquals(205, activity.dial.getAlpha());
		assertEquals(255, activity.hourHand.getAlpha());
		assertEquals(255, activity.secondHand.getAlpha());
		// Progress 0 gives transparence 255, the branch that sets every alpha back to 255.
		bar.setProgress(0);
		assertEquals(255, activity.dial.getAlpha());
	}

	@Test
	public void modeAndZoneSpinnersAreSavedWithTheWallpaper() throws Exception {
		start();
		// Row 2 of the mode spinner becomes penduleType 2 through its row id.
		select(R.id.pendule_type, 2);
		Spinner zones = activity.findViewById(R.id.timezone);
		@SuppressWarnings("unchecked")
		int tokyo = ((ArrayAdapter<String>) zones.getAdapter()).getPosition("Asia/Tokyo");
		select(R.id.timezone, tokyo);
		assertEquals(2, activity.penduleType);
		assertEquals("Asia/Tokyo", activity.timezoneId);
		// The wallpaper click is what writes the spinner values to preferences.
		click(R.id.definir_fond);
		assertEquals(2, prefs.getInt("pendule_type", 0));
		assertEquals("Asia/Tokyo", prefs.getString("timezone", null));
	}

	@Test
	public void setAsWallpaperAndLockScreenSaveAndAskForTheLiveWallpaper() throws Exception {
		// A stored x position must survive loading and saving, while size, not stored beforehand,
		// is saved as 95.
		prefs.edit().putInt("xpos", 30).commit();
		start();
		Intent wallpaper = click(R.id.definir_fond);
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wallpaper.getAction());
		assertEquals(new ComponentName(activity, PenduleSncfService.class),
				wallpaper.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
		// The default of true makes a missing extra fail; the wallpaper button must send false and
		// the lock screen button true.
		assertFalse(wallpaper.getBooleanExtra("SET_LOCKSCREEN_WALLPAPER", true));
		assertEquals(30, prefs.getInt("xpos", 0));
		assertEquals(95, prefs.getInt("size", 0));
		assertTrue(click(R.id.definir_verrouillage).getBooleanExtra("SET_LOCKSCREEN_WALLPAPER", false));
	}

	@Test
	public void energySavingBoxSetsTheRateAndIsSaved() throws Exception {
		prefs.edit().putInt("freq", 60).commit();
		start();
		CheckBox box = activity.findViewById(R.id.economie_energie);
		// Checking the box fixes frequency at 30; unchecking reads freq back, stored as 60 above.
		box.setChecked(true);
		assertEquals(30, activity.frequency);
		click(R.id.definir_fond);
		assertTrue(prefs.getBoolean("economie_fond", false));
		box.setChecked(false);
		assertEquals(60, activity.frequency);
	}

	@Test
	public void quitFinishesTheScreen() throws Exception {
		start();
		click(R.id.quittage);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ownBackgroundIsPickedSavedRotatedAndUndone() throws Exception {
		start();
		CheckBox original = activity.findViewById(R.id.fond_original);
		// With no saved background file, unchecking the bundled box finds no backgroundId and
		// opens the image picker.
		original.setChecked(false);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		assertEquals("image/*", picker.getType());

		// A solid green PNG is written and returned as the picker result, so a green corner in the
		// frame proves the picked image is drawn.
		File picked = new File(activity.getCacheDir(), "picked.png");
		Bitmap green = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			green.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The modify button turns enabled once the picked image has been handled, so the test
		// waits on it before checking the saved file.
		await(() -> activity.findViewById(R.id.modifier).isEnabled());
		File saved = new File(activity.getDir("profile", 0), "background.png");
		assertTrue(saved.exists());
		assertNotNull(prefs.getString("background", null));
		assertFalse(original.isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_rotation).getVisibility());
		assertEquals(Color.GREEN, frame().getPixel(2, 2));

		// Row 3 maps to 270 degrees, while the value saved under rotation is the row index 3.
		select(R.id.bg_rotation, 3);
		assertEquals(270, (int) activity.rotation);
		click(R.id.definir_fond);
		assertEquals(3, prefs.getInt("rotation", 0));

		// Modify opens the picker again.
		click(R.id.modifier);
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

		// Rechecking the bundled box clears backgroundId, disables modify and brings the bundled
		// image back.
		original.setChecked(true);
		assertNull(activity.backgroundId);
		assertFalse(activity.findViewById(R.id.modifier).isEnabled());
		assertEquals(BACKGROUND, frame().getPixel(2, 2));
	}

	@Test
	public void unreadablePickedImageBringsBackTheBundledBackground() throws Exception {
		start();
		CheckBox original = activity.findViewById(R.id.fond_original);
		original.setChecked(false);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(missing));
		await(original::isChecked);
		assertFalse(activity.findViewById(R.id.modifier).isEnabled());
		assertNull(prefs.getString("background", null));
		assertEquals(BACKGROUND, frame().getPixel(2, 2));
	}

	@Test
	public void savedRotationIndexIsShownAsDegreesAndPickerCancelChangesNothing() throws Exception {
		Bitmap blue = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		File saved = new File(RuntimeEnvironment.getApplication().getDir("profile", 0), "background.png");
		try (FileOutputStream out = new FileOutputStream(saved)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit().putString("background", "1").putInt("rotation", 2).commit();
		start();
		assertEquals(180, (int) activity.rotation);
		assertEquals(2, ((Spinner) activity.findViewById(R.id.bg_rotation)).getSelectedItemPosition());
		assertFalse(((CheckBox) activity.findViewById(R.id.fond_original)).isChecked());

		click(R.id.modifier);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled pick must neither rewrite the file nor change the preference; lastModified
		// shows whether the file was touched.
		long before = saved.lastModified();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals("1", prefs.getString("background", null));
		assertEquals(before, saved.lastModified());
		saved.delete();
	}

	@Test
	public void missingBackgroundFileClearsTheStoredBackground() throws Exception {
		// A background preference with no file behind it is cleared on start, and the bundled
		// image is drawn.
		prefs.edit().putString("background", "1").commit();
		start();
		assertNull(prefs.getString("background", null));
		assertEquals(BACKGROUND, frame().getPixel(2, 2));
	}

	@Test
	public void handModesAtTheEndOfAMinute() throws Exception {
		start();
		// The callback lets the shared check set each penduleType in turn and get the frame drawn
		// with it.
		checkModesAtMinuteEnd(mode -> {
			activity.penduleType = mode;
			return frame();
		}, clockX(), clockY(), 70 * scale(), 80 * scale());
	}
}
