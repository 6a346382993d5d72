/*
 * Configuration screen for one clock widget that loads its per-widget settings from the default
 * SharedPreferences and shows a live preview clock. onResume starts a Timer that runs
 * ConfigPollTask every 17 ms, and onPause and onDestroy cancel it. A redraw goes refresh, then
 * updateTime, then a bitmap erase, then drawClock, then the ImageView. Settings live in static
 * fields that the listener classes read and write, and saveSettings writes them back under keys
 * ending in the widget id.
 */
package fr.quavinia.android.pendulesncf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WidgetConfig extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * titleSize is kept in thousandths of sp: 38000 is shown as 38 sp. alpha 255 is fully opaque.
	 */
	static int widgetId,	titleColor,	titleSize,	alpha = 255;	
	private static Drawable minuteHand, hourHand, secondHand, dialDrawable;
	private static long timeMillis;
	private static int dialWidth, dialHeight, hours, minutes, seconds, milliseconds;
	private static Timer timer = new Timer();
	private static Bitmap clockBitmap;
	private static Canvas clockCanvas;
	private static ImageView clockView;
	static TextView titleView;
	static ImageView titleColorView;
	/**
	 * drawing stops drawClock from running again while it is already running. updateTime sets
	 * boundsEnabled, so the dial and hand bounds are set before each draw.
	 */
	private static boolean boundsEnabled = false,showTitle = false,drawing = false;
	static EditText titleEdit;
	private static TextView titleLabel,titleSizeLabel,titleColorLabel;
	private static SeekBar titleSizeBar;
	/**
	 * The default title is null, so checks must also accept an empty string; prefs load ""
	 * instead.
	 */
	static final String DEFAULT_TITLE_TEXT = null;
	static String timeZoneId = TimeZone.getDefault().getID(),titleText = DEFAULT_TITLE_TEXT;
	static final int DEFAULT_CLOCK_TYPE = 0;
	static int clockType = DEFAULT_CLOCK_TYPE;
	static AmbilWarnaDialog colorPicker;
	/**
	 * Backs the time zone spinner, so spinner positions are indices into this array.
	 */
	private final String[] timeZoneIds = TimeZone.getAvailableIDs();
	
	/**
	 * The keys must match those read in onCreate. apply() writes in the background without
	 * blocking the caller.
	 */
	static void saveSettings(Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("widget_title_" + widgetId, titleText);
		editor.putBoolean("widget_show_title_" + widgetId, showTitle);
		editor.putInt("widget_type_" + widgetId, clockType);
		editor.putString("timezone_" + widgetId, timeZoneId);
		editor.putInt("transparence_" + widgetId, alpha);
		editor.putInt("widget_title_size_" + widgetId,  titleSize);	
		editor.putInt("widget_title_color_" + widgetId, titleColor);			
		editor.apply();
	}

	/**
	 * Draws the dial, then each hand rotated about the centre. Each rotation sits between save and
	 * restore, so the angles never add up from hand to hand.
	 */
	private static void drawClock() {
		if (!drawing)  {
			drawing = true;
			int w = dialWidth, h =dialHeight;
			Drawable d = dialDrawable, ah = hourHand, mh = minuteHand, sh = secondHand;
			int cx = w / 2, cy = h / 2, dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			boolean scaled = false;
			// Scales down only when the bitmap is smaller than the dial, keeping the aspect ratio.
			// For example, w=200, dw=400, h=300, dh=400 gives min(0.5, 0.75) = 0.5.
			if (w < dw || h < dh) {
	    		float scale = Math.min((float) w/(float)dw, (float) h/(float) dh);
	    		clockCanvas.save();
	    		clockCanvas.scale(scale, scale, cx, cy);
	    		scaled = true;
	    	}
			if (alpha < 255) {
				d.setAlpha(alpha);
				// Hands stay a little more opaque than the dial. At alpha 100 they get 140, 150
				// and 160. From alpha 195 up they are fully opaque, so none goes past 255.
				if (alpha + 60 < 255) {
					ah.setAlpha(alpha + 40);
					mh.setAlpha(alpha + 50);
					sh.setAlpha(alpha + 60);
		    	} else {
		    		ah.setAlpha(255); 
		    		mh.setAlpha(255); 
		    		sh.setAlpha(255);
		    	} 
		    }
	    	if (boundsEnabled) {
	    		d.setBounds(cx - (dw / 2), cy - (dh / 2), cx + (dw / 2), cy + (dh / 2));
	    	}
	    	d.draw(clockCanvas);
	    	clockCanvas.save();
	    	// secondAngle starts at 0 so that any branch that skips it leaves the hand at the top.
	    	// hourAngle and minuteAngle are set in every branch.
	    	float hourAngle, minuteAngle, secondAngle = 0;
	    	if (clockType == 0) { // CONTINUOUS ROTATION
	    		// degrees per millisecond: 360 / 12 h, 360 / 1 h, 360 / 1 min
	    		hourAngle = 8.333333e-06F * timeMillis;
	    		minuteAngle = 0.000100000005F * timeMillis;
	    		secondAngle = timeMillis * 0.006F;
	    	} else if (clockType == 1) { // SWEEP
	    		if (((seconds >= 58 && milliseconds >= 800) || seconds >= 59) && seconds < 60) {
	    			// second hand waits at the top; hour and minute hands jump during the last 500 ms
	    			if (seconds >= 59 && milliseconds >= 500) {
	    				// Over the last 500 ms the minute hand gains 0.012°/ms × 500 = 6°, one
	    				// minute step. The hour hand gains 0.5°, one minute of its travel.
	    				minuteAngle = (milliseconds - 500) * 0.012F + minutes * 6.0F;
	    				hourAngle = (hours * 60 + minutes) * 0.5F + (milliseconds - 500) * 0.001F;
	    			} else {
	    				hourAngle = (hours * 60 + minutes) * 0.5F;
	    				minuteAngle = minutes * 6.0F;
	    			}
	    		} else {
	    			hourAngle = (hours * 60 + minutes) * 0.5F;
	    			minuteAngle = minutes * 6.0F;
	    			// second hand covers the dial in 58.8 s
	    			float sweep = (seconds * 60.0F / 58.8F * 1000.0F - 1200.0F + milliseconds) * 0.006122449F;
	    			if (!(sweep < 0.0F)) {
	    				secondAngle = sweep;
	    			}
	    		}
	    	} else if (clockType == 2) { // SMOOTH
	    		if (seconds >= 59 && milliseconds >= 850 && seconds < 60) {
	    			// Over the last 150 ms the hands step forward: at 999 ms, 149 × 0.0333… ≈ 0.5°
	    			// for the hour hand and 149 × 0.04 ≈ 6° for the minute hand.
	    			hourAngle = (hours * 60 + minutes) * 0.5F + (milliseconds - 850) * 0.0033333334F;
	    			minuteAngle = minutes * 6.0F + (milliseconds - 850) * 0.04F;
	    		} else {
	    			hourAngle = (hours * 60 + minutes) * 0.5F;
	    			minuteAngle = minutes * 6.0F;
	    		}
	    		// second hand covers the dial in 59.95 s and rests at the top for the last 50 ms
	    		float sweep = 0.006005004F * (seconds * 60.0F / 59.95F * 1000.0F - 50.0F + milliseconds);
	    		if (!(sweep < 0.0F) && (seconds < 59 || milliseconds < 950 || seconds >= 60)) {
	    			secondAngle = sweep;
	    		}
	    	} else {
	    		// Any other clock type shows all three hands at 12.
	    		hourAngle = 0;
	    		minuteAngle = 0;
			}
			clockCanvas.rotate(hourAngle, cx, cy);
			
			if (boundsEnabled) {
				int w2 = ah.getIntrinsicWidth(), h2 = ah.getIntrinsicHeight();
				// The hand's pivot is 72% down its height, at the dial centre. With h2=100 the
				// hand spans from cy−72 to cy+28.
				ah.setBounds(cx - (w2 / 2), cy - (int)(0.72 * h2), cx + (w2 / 2), cy + (int)(0.28 * h2));
			}
			ah.draw(clockCanvas);
			clockCanvas.restore();
			clockCanvas.save();
			clockCanvas.rotate(minuteAngle, cx, cy);
			if (boundsEnabled) {
				int w2 = mh.getIntrinsicWidth(), h2 = mh.getIntrinsicHeight();
				// The minute hand pivots 78.38% down its height.
				mh.setBounds(cx - (w2 / 2), cy - (int)(0.7838 * h2), cx + (w2 / 2), cy + (int)(0.2162 * h2));
			}
			mh.draw(clockCanvas);
			clockCanvas.restore();
			clockCanvas.save();
			clockCanvas.rotate(secondAngle, cx, cy);
			if (boundsEnabled) {
				int w2 = sh.getIntrinsicWidth(), h2 = sh.getIntrinsicHeight();
				// The second hand pivots 78% down its height.
				sh.setBounds(cx - (w2 / 2), cy - (int)(0.78 * h2), cx + (w2 / 2), cy + (int)(0.22 * h2));
			}
			sh.draw(clockCanvas);
			clockCanvas.restore();
			// Puts full opacity back so the next draw starts from opaque drawables.
			if (alpha < 255) {
				d.setAlpha(255);
				ah.setAlpha(255);
				mh.setAlpha(255);
				sh.setAlpha(255);
			}
			// Pops the scale save made before the dial, which is the outermost level, so it must
			// be restored last.
			if (scaled) {
				clockCanvas.restore();
			}
			drawing = false;
		}
	}
		
	/**
	 * The time must be read before drawing. The erase is needed because drawing blends onto the
	 * pixels already in the bitmap.
	 */
	static void refresh() {
		updateTime();
		clockBitmap.eraseColor(Color.TRANSPARENT);
		drawClock();
		clockView.setImageBitmap(clockBitmap);
	}
	
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so a new one is made. Period 17 ms
	 * gives about 59 frames a second. It also sets the service flag for this API level and asks
	 * the service to start.
	 */
	private void startTimer() {	
		timer.cancel();
		timer = new Timer();
		timer.schedule(new ConfigPollTask(this), 0 , 17);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WidgetService.serviceOn = true;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			WidgetServiceKitKat.foregroundActive = true;
		}
		if (!PenduleWidget.serviceStarted) {
			PenduleWidget.startBackgroundService(this);
		}
		PenduleWidget.sendManualStarter(this);
	}

	/**
	 * Reads every field from the same Calendar in the chosen zone, so they agree with each other.
	 * For example, 14:05:30.250 gives timeMillis 50,730,250. The largest value, 86,399,999, fits
	 * in an int.
	 */
	private static void updateTime() {
		boundsEnabled = true;
	    Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
	    timeMillis = rightNow.get(Calendar.HOUR_OF_DAY) * 3600 * 1000 + rightNow.get(Calendar.MINUTE) * 60 * 1000 + rightNow.get(Calendar.SECOND) * 1000 + rightNow.get(Calendar.MILLISECOND);
	    seconds=rightNow.get(Calendar.SECOND);
	    minutes=rightNow.get(Calendar.MINUTE);
	    hours=rightNow.get(Calendar.HOUR_OF_DAY);
	    milliseconds=rightNow.get(Calendar.MILLISECOND);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Statics outlive the activity, so they are reset before this widget's values are loaded.
		timeZoneId = TimeZone.getDefault().getID();
		clockType = DEFAULT_CLOCK_TYPE;
		alpha = 255;
		// The cancel result holds until the done button replaces it, so leaving the screen counts
		// as cancelled.
		setResult(RESULT_CANCELED);
		
		setContentView(R.layout.widget_config);
		clockView = findViewById(R.id.pendule);
		titleView = findViewById(R.id.titre);
		titleColorView = findViewById(R.id.title_color);
		titleSizeBar = findViewById(R.id.title_size);
		final Spinner widgetType = findViewById(R.id.widget_type);
		
		final Spinner timeZones = findViewById(R.id.timezone);
		final SeekBar transparence = findViewById(R.id.transparence);
		titleLabel = findViewById(R.id.textViewTitle);
		titleSizeLabel = findViewById(R.id.textViewTailleTitle);
		titleColorLabel = findViewById(R.id.textViewCouleurTitle);
		titleEdit = findViewById(R.id.title);
		CheckBox showTitleCheckBox = findViewById(R.id.showtitle);
		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		final Button done = findViewById(R.id.quittage2);
    
		hourHand = getResources().getDrawable(R.drawable.widget_aigh);
		minuteHand = getResources().getDrawable(R.drawable.widget_aigm);
		secondHand = getResources().getDrawable(R.drawable.widget_aigs);
		dialDrawable = getResources().getDrawable(R.drawable.widget_cadran);
		dialWidth = dialDrawable.getIntrinsicWidth();
		dialHeight = dialDrawable.getIntrinsicHeight();
		// The bitmap is the dial's own size, so drawClock's scaling branch does not run for this
		// dial.
		clockBitmap = Bitmap.createBitmap(dialWidth, dialHeight, Bitmap.Config.ARGB_8888);
		clockCanvas = new Canvas(clockBitmap);
		colorPicker = new AmbilWarnaDialog(this, titleColor, new ColorPickListener(this));

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		// An empty title means "use the time zone id", as in the branch below.
		titleText = prefs.getString("widget_title_" + widgetId, "");
		showTitle = prefs.getBoolean("widget_show_title_" + widgetId, false);
		titleColor = prefs.getInt("widget_title_color_" + widgetId, Color.WHITE);
		titleSize = prefs.getInt("widget_title_size_" + widgetId, 38 * 1000);	
	    titleSizeBar.setProgress(titleSize);
		titleColorView.setBackgroundColor(titleColor);
		titleView.setTextColor(titleColor);
		titleColorView.setOnClickListener(new TitleColorClickListener(this));
		titleColorView.setClickable(true);
		titleSizeBar.setOnSeekBarChangeListener(new TextSizeSeekListener(this));
		final int initialType = prefs.getInt("widget_type_" + widgetId, DEFAULT_CLOCK_TYPE);
		final int initialAlpha = prefs.getInt("transparence_" + widgetId, 255);
		timeZoneId = prefs.getString("timezone_" + widgetId, TimeZone.getDefault().getID());
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeZoneIds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeZones.setAdapter(adapter);
		widgetType.setOnItemSelectedListener(new ModeSpinnerListener(this));
		transparence.setOnSeekBarChangeListener(new TransparencySeekListener(this));
		timeZones.setSelection(adapter.getPosition(timeZoneId));
		widgetType.setSelection(initialType);
		// The bar holds 255 − alpha, so progress 0 is opaque. For example, alpha 200 gives
		// progress 55.
		transparence.setProgress(255 - initialAlpha);
		timeZones.setOnItemSelectedListener(new TitleTimeZoneSpinnerListener(this));
		
		if (showTitle) {
			showTitleCheckBox.setChecked(true);
			titleView.setTextColor(titleColor);
			// Changes the stored thousandths back into sp.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)titleSize/1000);
			if (titleText.equals("")) {
				titleEdit.setText(timeZoneId);
				titleView.setText(timeZoneId);
			} else {
				titleEdit.setText(titleText);
				titleView.setText(titleText);
			}
			titleLabel.setVisibility(View.VISIBLE);
			titleEdit.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			titleColorView.setVisibility(View.VISIBLE);
			titleSizeBar.setVisibility(View.VISIBLE);
			titleColorLabel.setVisibility(View.VISIBLE);
			titleSizeLabel.setVisibility(View.VISIBLE);
		}
		// The listener is attached after setChecked, so restoring the saved state does not call
		// onCheckedChanged.
		showTitleCheckBox.setOnCheckedChangeListener(this);
		
		titleEdit.setOnKeyListener(new TextKeyListener(this));
		titleEdit.setOnClickListener(new TitleEditClickListener(this));
		done.setOnClickListener(new SaveClickListener(this));
	}

	/**
	 * Stops the preview timer, clears the flag that says the preview is active, and starts the
	 * background service again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = new Timer();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WidgetService.serviceOn = false;
			PenduleWidget.startBackgroundService(this);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			WidgetServiceKitKat.foregroundActive = false;
			PenduleWidget.startBackgroundService(this);	
		}
	}

	/**
	 * Same teardown as onDestroy, so the preview only runs while the screen is in front. onResume
	 * restarts it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
			timer = new Timer();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WidgetService.serviceOn = false;
			PenduleWidget.startBackgroundService(this);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			WidgetServiceKitKat.foregroundActive = false;
			PenduleWidget.startBackgroundService(this);	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.showtitle) {
			if (isChecked) {
				showTitle = true;
				titleView.setTextColor(titleColor);
				if (titleText == DEFAULT_TITLE_TEXT || titleText.equals("")) {
					titleEdit.setText(timeZoneId);
				} else {
					titleEdit.setText(titleText);
				}
				titleLabel.setVisibility(View.VISIBLE);
				titleEdit.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				titleColorView.setVisibility(View.VISIBLE);
				titleSizeBar.setVisibility(View.VISIBLE);
				titleColorLabel.setVisibility(View.VISIBLE);
				titleSizeLabel.setVisibility(View.VISIBLE);
				titleLabel.setVisibility(View.VISIBLE);
			} else {
				showTitle = false;
				titleLabel.setVisibility(View.GONE);
				titleEdit.setVisibility(View.GONE);
				titleView.setVisibility(View.GONE);
				titleColorView.setVisibility(View.GONE);
				titleSizeBar.setVisibility(View.GONE);
				titleColorLabel.setVisibility(View.GONE);
				titleSizeLabel.setVisibility(View.GONE);
				titleLabel.setVisibility(View.GONE);
			}  
		}	
	}

}
