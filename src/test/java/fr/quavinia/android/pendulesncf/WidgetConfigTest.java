/*
 * Robolectric tests of the widget configuration screen, which is opened with a widget id in its
 * intent. open() builds and sets up the activity, and preview() sleeps and idles the main looper,
 * ten seconds at most, until the preview ImageView has a drawable. Tests work the spinners, seek
 * bars, checkbox, title field and colour picker, then check the live preview and title and what
 * Done saves under keys ending in the widget id. Some checks read static fields of WidgetConfig,
 * so resetStatics runs before each test.
 */
package fr.quavinia.android.pendulesncf;

import static fr.quavinia.android.pendulesncf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigTest {

	private SharedPreferences prefs;
	private ActivityController<WidgetConfig> controller;
	private WidgetConfig config;

	@Before
	public void setUp() {
		resetStatics();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Every test calls open(), so the controller is set here.
		controller.pause().stop().destroy();
	}

	private void open(int widgetId) {
		Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		controller = Robolectric.buildActivity(WidgetConfig.class, intent).setup();
		config = controller.get();
	}

	private Bitmap preview() throws InterruptedException {
		ImageView view = config.findViewById(R.id.pendule);
		// The drawable may arrive only after timers run, so the test polls for it.
		await(() -> view.getDrawable() != null);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private void selectZone(String zone) {
		Spinner zones = config.findViewById(R.id.timezone);
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) zones.getAdapter();
		// The position is found from the zone string; idling lets the selection listener run
		// before the test reads the title.
		zones.setSelection(adapter.getPosition(zone));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TextView title() {
		return config.findViewById(R.id.titre);
	}

	private EditText titleEdit() {
		return config.findViewById(R.id.title);
	}

	@Test
	public void doneSavesTheChosenSettingsForThatWidget() throws Exception {
		open(7);
		assertEquals(DIAL, pixel(preview(), 80, 80, 90, 75));
		// Opening the screen sets WidgetService.serviceOn; Done clears it again.
		assertTrue(WidgetService.serviceOn);

		((Spinner) config.findViewById(R.id.widget_type)).setSelection(2);
		selectZone("Asia/Tokyo");
		((SeekBar) config.findViewById(R.id.transparence)).setProgress(55);
		((CheckBox) config.findViewById(R.id.showtitle)).setChecked(true);
		assertEquals(View.VISIBLE, title().getVisibility());
		assertEquals(View.VISIBLE, titleEdit().getVisibility());
		assertEquals("Asia/Tokyo", title().getText().toString());

		titleEdit().setText("Gare");
		// setText alone does not refresh the title; the key-up event sent to the field does.
		titleEdit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));
		assertEquals("Gare", title().getText().toString());
		((SeekBar) config.findViewById(R.id.title_size)).setProgress(22000);

		// Before this, transparence was set to 55 and title size to 22000; below they are saved as
		// 200 and 12000.
		config.findViewById(R.id.title_color).performClick();
		// The colour button is not clickable while the picker is open and is clickable again once
		// OK is handled.
		assertFalse(config.findViewById(R.id.title_color).isClickable());
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(config.findViewById(R.id.title_color).isClickable());

		// Done returns RESULT_OK with the widget id, finishes, and writes every setting.
		config.findViewById(R.id.quittage2).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(7, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());
		assertEquals(2, prefs.getInt("widget_type_7", -1));
		assertEquals("Asia/Tokyo", prefs.getString("timezone_7", null));
		assertEquals(200, prefs.getInt("transparence_7", -1));
		assertTrue(prefs.getBoolean("widget_show_title_7", false));
		assertEquals("Gare", prefs.getString("widget_title_7", null));
		assertEquals(12000, prefs.getInt("widget_title_size_7", -1));
		// The saved colour equals the title's current colour, whatever the picker offered.
		assertEquals(title().getCurrentTextColor(), prefs.getInt("widget_title_color_7", 0));
		assertFalse(WidgetService.serviceOn);
	}

	@Test
	public void titleFollowsTheZoneOnlyWhileEmptyOrEqualToIt() throws Exception {
		open(8);
		((CheckBox) config.findViewById(R.id.showtitle)).setChecked(true);
		// While the title is shown and not edited, it follows the zone, and the edit field takes
		// the new zone too.
		selectZone("Europe/Paris");
		assertEquals("Europe/Paris", title().getText().toString());
		selectZone("Asia/Tokyo");
		assertEquals("Asia/Tokyo", titleEdit().getText().toString());

		// An emptied field shows the zone again when touched.
		titleEdit().setText("");
		titleEdit().performClick();
		assertEquals("Asia/Tokyo", title().getText().toString());
		// The static titleText stays empty while the shown title falls back to the zone.
		assertEquals("", WidgetConfig.titleText);

		titleEdit().setText("Quai");
		titleEdit().performClick();
		// Once a custom title is typed and the field touched, a change of zone leaves it alone.
		selectZone("Europe/Paris");
		assertEquals("Quai", title().getText().toString());
	}

	@Test
	public void smallTitleSizesAreClampedAndUncheckingHidesTheTitle() {
		prefs.edit().putBoolean("widget_show_title_9", true).commit();
		open(9);
		assertEquals(View.VISIBLE, title().getVisibility());
		((SeekBar) config.findViewById(R.id.title_size)).setProgress(10000);
		// A progress of 10000 gives titleSize 5000 and a title of 5 sp, measured as pixels divided
		// by scaledDensity.
		assertEquals(5000, WidgetConfig.titleSize);
		assertEquals(5f, title().getTextSize() / config.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		((CheckBox) config.findViewById(R.id.showtitle)).setChecked(false);
		assertEquals(View.GONE, title().getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.title_size).getVisibility());
	}

	@Test
	public void invalidWidgetIdEndsTheScreenWithoutAResult() {
		// An invalid id finishes the screen at once with RESULT_CANCELED.
		open(AppWidgetManager.INVALID_APPWIDGET_ID);
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}

	@Test
	public void handModesAtTheEndOfAMinute() throws Exception {
		open(10);
		Bitmap shown = preview();
		// The bitmap is read once; the lambda returns it again, so the checks rely on refresh()
		// redrawing into that same bitmap with the static clockType.
		checkModesAtMinuteEnd(mode -> {
			WidgetConfig.clockType = mode;
			WidgetConfig.refresh();
			return shown;
		}, 80, 80, 45, 52);
	}
}
