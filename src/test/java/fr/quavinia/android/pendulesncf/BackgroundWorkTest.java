/*
 * Runs the app's background pieces under Robolectric with native graphics: the widget update
 * service, its KitKat variant, the boot receiver and the alarm receiver. Tests drive them through
 * broadcasts, service controllers and direct onHandleWork calls. They then check static flags, the
 * image drawn into a widget, recorded service starts and stored preferences. Work driven by timers
 * is waited for with await from TestSupport. The main looper is idled after each broadcast so
 * receivers have run before the assertions.
 */
package fr.quavinia.android.pendulesncf;

import static fr.quavinia.android.pendulesncf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundWorkTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Robolectric's widget manager shadow, used to create widgets and read back the views they
	 * show.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		// The flags these tests set and read, such as WidgetService.running,
		// PenduleWidget.hasActiveWidgets, engineRunning and bootCount, are static and outlive a
		// single test, so each test starts from resetStatics.
		resetStatics();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	/**
	 * Returns the drawable in a widget's pendule image view; a redraw is detected by this object
	 * changing identity, not by comparing pixels.
	 */
	private Drawable clock(int id) {
		return ((ImageView) widgets.getViewFor(id).findViewById(R.id.pendule)).getDrawable();
	}

	/**
	 * Broadcast receivers run on the main looper, so this flushes them before the assertions that
	 * follow.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next service start recorded by the shadow application, or null when none is
	 * queued; each call consumes one entry.
	 */
	private ComponentName startedService() {
		Intent started = shadowOf(app).getNextStartedService();
		return started == null ? null : started.getComponent();
	}

	@Test
	public void widgetServiceRedrawsEveryWidgetWhileTheScreenIsOn() throws Exception {
		int id = widgets.createWidget(PenduleWidget.class, R.layout.pendule_widget);
		ServiceController<WidgetService> controller = Robolectric.buildService(WidgetService.class).create();
		WidgetService service = controller.get();
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Obligation Android"));
		assertTrue(WidgetService.running);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(service.isLocked);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(service.isLocked);

		Drawable before = clock(id);
		service.onHandleWork(new Intent());
		// The redraw is waited for rather than asserted at once, because it comes from the
		// service's scheduler Timer.
		await(() -> clock(id) != before);
		Timer updates = service.scheduler;
		controller.destroy();
		assertFalse(WidgetService.running);
		// Its updates end with it, and the restarted service may enqueue its own.
		assertCancelled(updates);
		assertFalse(WidgetService.starting);
	}

	@Test
	public void widgetServiceSwitchesTheRateWithTheWallpaperEngine() {
		ServiceController<WidgetService> controller = Robolectric.buildService(WidgetService.class).create();
		WidgetService service = controller.get();
		prefs.edit().putInt("freq", 60).commit();
		PenduleSncfService.engineRunning = true;
		service.onHandleWork(new Intent());
		assertEquals(30, prefs.getInt("freq", 0));
		PenduleSncfService.engineRunning = false;
		service.onHandleWork(new Intent());
		assertEquals(60, prefs.getInt("freq", 0));
		// Energy saving leaves the stored rate alone.
		prefs.edit().putBoolean("economie_fond", true).commit();
		PenduleSncfService.engineRunning = true;
		service.onHandleWork(new Intent());
		assertEquals(60, prefs.getInt("freq", 0));
		// The scheduler started by onHandleWork is cancelled before destroy, so no scheduled work
		// outlives the test.
		service.scheduler.cancel();
		controller.destroy();
	}

	@Test
	public void kitKatServiceRedrawsEveryWidgetAndStopsOnScreenOff() throws Exception {
		int id = widgets.createWidget(PenduleWidget.class, R.layout.pendule_widget);
		ServiceController<WidgetServiceKitKat> controller = Robolectric.buildService(WidgetServiceKitKat.class).create();
		WidgetServiceKitKat service = controller.get();
		Drawable before = clock(id);
		await(() -> clock(id) != before);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Screen off must drop the timer reference to null and raise the static screenOff flag.
		assertNull(service.timer);
		assertTrue(WidgetServiceKitKat.screenOff);
		controller.destroy();
		assertFalse(WidgetServiceKitKat.serviceRunning);
	}

	@Test
	public void bootStartsTheWidgetServiceUntilItRuns() throws Exception {
		// A rising bootCount shows BootCheckTask ran. Once the service is marked running and
		// widgets active, exactly one more run is allowed and then none.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		await(() -> BootCompleteReceiver.bootCount > 0);
		assertEquals(new ComponentName(app, WidgetService.class), startedService());
		WidgetService.running = true;
		PenduleWidget.hasActiveWidgets = true;
		int runs = BootCompleteReceiver.bootCount;
		await(() -> BootCompleteReceiver.bootCount > runs);
		// A little over one period of the one-second timer, long enough for another run if the
		// task had not cancelled itself.
		Thread.sleep(1200);
		assertEquals(runs + 1, BootCompleteReceiver.bootCount);
	}

	@Test
	public void alarmStartsTheWidgetServiceOnlyWhenWidgetsExistAndItIsStopped() {
		// Three sends: with no widgets nothing starts, with widgets but a running service nothing
		// starts, and with widgets and a stopped service WidgetService starts.
		Intent alarm = new Intent(app, AlarmClass.class);
		app.sendBroadcast(alarm);
		idle();
		assertNull(startedService());
		PenduleWidget.hasActiveWidgets = true;
		WidgetService.running = true;
		app.sendBroadcast(alarm);
		idle();
		assertNull(startedService());
		WidgetService.running = false;
		app.sendBroadcast(alarm);
		idle();
		assertEquals(new ComponentName(app, WidgetService.class), startedService());
		// Before Android 8 it is started as a plain service.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overwritten by reflection and restored in finally, so later tests see the
		// real level even if the send throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			app.sendBroadcast(alarm);
			idle();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(new ComponentName(app, WidgetService.class), startedService());
	}
}
