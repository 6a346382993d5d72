/*
 * Robolectric tests of the home-screen widget provider, using the shadow AppWidgetManager to
 * create widgets and read back the views built for each widget id. Each widget's settings sit in
 * the default preferences under keys that end in its id, so settings committed before creation
 * apply to the matching widget. The tests check the title, the dial's colour and alpha, and the
 * time zone of the hour hand in each widget's bitmap. They also cover a tap that shows a settings
 * button for a limited time, the key cleanup on deletion, and the three hand modes. broadcast()
 * delivers a provider intent and runs the main looper, so the receiver has finished before any
 * assertion.
 */
package fr.quavinia.android.pendulesncf;

import static fr.quavinia.android.pendulesncf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenduleWidgetTest {

	private Context context;
	private SharedPreferences prefs;
	private AppWidgetManager manager;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		resetStatics();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		manager = AppWidgetManager.getInstance(context);
		widgets = shadowOf(manager);
	}

	/**
	 * The clock is drawn into the pendule ImageView; the cast expects a BitmapDrawable.
	 */
	private Bitmap clock(int id) {
		ImageView view = widgets.getViewFor(id).findViewById(R.id.pendule);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private void broadcast(String action, int id) {
		Intent intent = new Intent(action).setComponent(new ComponentName(context, PenduleWidget.class));
		context.sendBroadcast(intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// sendBroadcast only queues delivery on the main looper; idling runs the receiver now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachWidgetIsDrawnWithItsOwnSettings() {
		prefs.edit().putBoolean("widget_show_title_1", true).putString("widget_title_1", "Gare")
				.putInt("widget_title_color_1", Color.YELLOW).putString("timezone_1", "Asia/Tokyo")
				.putInt("transparence_2", 100).putString("timezone_2", "America/New_York").commit();
		// A fresh manager hands out ids 1 and 2, which match the "_1" and "_2" keys committed
		// above.
		int[] ids = widgets.createWidgets(PenduleWidget.class, R.layout.pendule_widget, 2);
		assertArrayEquals(new int[] {1, 2}, ids);
		assertTrue(PenduleWidget.hasActiveWidgets);

		TextView title = widgets.getViewFor(1).findViewById(R.id.titre);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Gare", title.getText().toString());
		assertEquals(Color.YELLOW, title.getCurrentTextColor());
		assertEquals(View.GONE, widgets.getViewFor(2).findViewById(R.id.titre).getVisibility());

		// Widget clocks are centred at (80, 80); radius 75 at angle 90 lies on the dial.
		assertEquals(DIAL, pixel(clock(1), 80, 80, 90, 75));
		assertTrue(showsHourOf("Asia/Tokyo", clock(1), 80, 80, 30));
		assertTrue(showsHourOf("America/New_York", clock(2), 80, 80, 30));
		// transparence_2 of 100 gives widget 2's dial pixel an alpha of exactly 100.
		assertEquals(100, Color.alpha(pixel(clock(2), 80, 80, 90, 75)));
		// The settings button stays hidden until the clock is tapped.
		assertEquals(View.GONE, widgets.getViewFor(1).findViewById(R.id.prefsbutton).getVisibility());
	}

	@Test
	public void tapShowsTheSettingsButtonThatOpensTheConfigurationForAWhile() throws Exception {
		int id = widgets.createWidget(PenduleWidget.class, R.layout.pendule_widget);
		widgets.getViewFor(id).findViewById(R.id.pendule).performClick();
		// The click handler runs from the main looper and sets this widget's entry in
		// settingsVisible.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PenduleWidget.settingsVisible.get(id));
		// The widget is redrawn by hand so that the button's visibility reflects the flag.
		PenduleWidget.updateWidget(context, manager, id);
		View button = widgets.getViewFor(id).findViewById(R.id.prefsbutton);
		assertEquals(View.VISIBLE, button.getVisibility());

		button.performClick();
		// The button starts WidgetConfig and passes the widget id.
		Intent config = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(new ComponentName(context, WidgetConfig.class), config.getComponent());
		assertEquals(id, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The flag must still be set after 3 s, then clear within await's ten seconds; a redraw
		// then hides the button again.
		Thread.sleep(3000);
		assertTrue(PenduleWidget.settingsVisible.get(id));
		await(() -> !PenduleWidget.settingsVisible.get(id));
		PenduleWidget.updateWidget(context, manager, id);
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.prefsbutton).getVisibility());
	}

	@Test
	public void removalDropsTheWidgetSettingsAndLastOneResetsTheRate() {
		int[] ids = widgets.createWidgets(PenduleWidget.class, R.layout.pendule_widget, 2);
		prefs.edit().putInt("widget_type_" + ids[0], 2).putString("timezone_" + ids[0], "Asia/Tokyo")
				.putInt("widget_type_" + ids[1], 1).putInt("freq", 30).commit();
		// The wallpaper is marked as running for the removal steps below.
		PenduleSncfService.engineRunning = true;

		// The flag is cleared so that the next assertion shows the deletion itself sets it again
		// while one widget remains.
		PenduleWidget.hasActiveWidgets = false;
		// Deleting the first widget removes only its own keys; the second widget's keys stay.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, ids[0]);
		assertFalse(prefs.contains("widget_type_" + ids[0]));
		assertFalse(prefs.contains("timezone_" + ids[0]));
		assertTrue(prefs.contains("widget_type_" + ids[1]));
		assertTrue(PenduleWidget.hasActiveWidgets);

		// Disabling after the last widget clears the flag and sets freq from 30 back to 60.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ids[1]);
		assertFalse(PenduleWidget.hasActiveWidgets);
		assertEquals(60, prefs.getInt("freq", 0));
	}

	@Test
	public void handModesAtTheEndOfAMinute() throws Exception {
		int id = widgets.createWidget(PenduleWidget.class, R.layout.pendule_widget);
		// In the unscaled widget bitmap, radii 45 and 52 separate the second hand from the minute
		// hand.
		checkModesAtMinuteEnd(mode -> {
			prefs.edit().putInt("widget_type_" + id, mode).commit();
			PenduleWidget.updateWidget(context, manager, id);
			return clock(id);
		}, 80, 80, 45, 52);
	}
}
