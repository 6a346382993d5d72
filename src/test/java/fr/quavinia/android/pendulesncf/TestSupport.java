package fr.quavinia.android.pendulesncf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/** Shared by the tests: the app's static state put back, waits on the main looper, and pixel reads. */
final class TestSupport {

	static final int BACKGROUND = 0xFFB0C4DE;
	static final int DIAL = 0xFFFAFAFA;

	static void resetStatics() {
		PenduleSNCF.taskRunning = false;
		PenduleSNCF.applyingAlpha = false;
		PenduleWidget.hasActiveWidgets = false;
		PenduleWidget.serviceStarted = false;
		PenduleWidget.isDrawing = false;
		PenduleWidget.settingsVisible.clear();
		PenduleSncfService.engineRunning = false;
		WidgetService.running = false;
		WidgetService.serviceOn = false;
		WidgetService.starting = false;
		WidgetServiceKitKat.serviceRunning = false;
		WidgetServiceKitKat.foregroundActive = false;
		WidgetServiceKitKat.screenOff = false;
		WidgetServiceKitKat.scheduled = false;
		BootCompleteReceiver.bootCount = 0;
	}

	/** Lets timers and the main looper run until the condition holds, ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A cancelled Timer refuses any new task. */
	static void assertCancelled(Timer timer) {
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	/** Sleeps until the wall clock is at least this far into a minute, and before from + 0.3 s. */
	private static void awaitSecondOfMinute(double from) throws InterruptedException {
		while (true) {
			double s = (System.currentTimeMillis() % 60000) / 1000.0;
			if (s >= from && s < from + 0.3) {
				return;
			}
			Thread.sleep(s < from ? Math.max(1, (long) ((from - s) * 1000) - 5) : 5);
		}
	}

	/**
	 * Checks the three hand-movement modes of one drawing of the clock near the end of a minute:
	 * draw gives the clock in a mode, centred on (cx, cy); the second hand reaches secondR from the
	 * centre and the minute hand minuteR, where the hour hand does not.
	 */
	static void checkModesAtMinuteEnd(IntFunction<Bitmap> draw, float cx, float cy, float secondR, float minuteR)
			throws InterruptedException {
		int minute;
		do {
			// Minutes 58 to 0 would put the minute hand under the second hand.
			awaitSecondOfMinute(58.85);
			minute = Calendar.getInstance().get(Calendar.MINUTE);
		} while (minute >= 58 || minute == 0);
		// From 58.8 s the sweeping second hand waits at the top and its minute hand stays on the
		// minute; the continuous hands are nearly a minute on, and the 59.95 s hand goes on.
		Bitmap b = draw.apply(1);
		assertTrue(isRed(pixel(b, cx, cy, 0, secondR)));
		assertTrue(isDark(pixel(b, cx, cy, minute * 6, minuteR)));
		b = draw.apply(0);
		assertFalse(isRed(pixel(b, cx, cy, 0, secondR)));
		assertTrue(isDark(pixel(b, cx, cy, minute * 6 + 6, minuteR)));
		b = draw.apply(2);
		assertFalse(isRed(pixel(b, cx, cy, 0, secondR)));
		assertTrue(isDark(pixel(b, cx, cy, minute * 6, minuteR)));
		// In the last 500 ms the sweeping minute hand jumps to the next minute.
		awaitSecondOfMinute(59.88);
		b = draw.apply(1);
		assertTrue(isDark(pixel(b, cx, cy, minute * 6 + 6, minuteR)));
		assertFalse(isDark(pixel(b, cx, cy, minute * 6, minuteR)));
	}

	/** The pixel at radius r from the centre, in the direction a clock hand at this angle points. */
	static int pixel(Bitmap b, float cx, float cy, double angle, float r) {
		double rad = Math.toRadians(angle);
		return b.getPixel(Math.round(cx + r * (float) Math.sin(rad)), Math.round(cy - r * (float) Math.cos(rad)));
	}

	static boolean isDark(int c) {
		return Color.red(c) < 0x60 && Color.green(c) < 0x60 && Color.blue(c) < 0x60 && Color.alpha(c) > 0x80;
	}

	static boolean isRed(int c) {
		return Color.red(c) > 0xA0 && Color.green(c) < 0x60 && Color.blue(c) < 0x60;
	}

	/**
	 * Whether a hand stands where the hour hand points for the current time in this zone; the
	 * second hand, drawn over it now and then, counts too.
	 */
	static boolean showsHourOf(String zone, Bitmap b, float cx, float cy, float r) {
		Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone(zone));
		int c = pixel(b, cx, cy, (now.get(Calendar.HOUR_OF_DAY) % 12) * 30 + now.get(Calendar.MINUTE) * 0.5, r);
		return isDark(c) || isRed(c);
	}

	private TestSupport() {
	}
}
