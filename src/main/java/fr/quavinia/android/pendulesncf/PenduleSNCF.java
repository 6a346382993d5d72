/*
 * Hosts the settings screen of a clock live wallpaper. It loads stored preferences into the
 * controls, draws a live preview of the clock into canvasBitmap and shows it in an ImageView, then
 * writes the settings back before handing off to the system live-wallpaper picker. A
 * java.util.Timer runs ClockTimerTask every 1000/frequency ms, but only once onCreate has finished
 * and while the activity counts as resumed; onPause and onDestroy stop it and onRestart starts it
 * again. A custom background comes from a system image picker, and SetBackgroundTask decodes it
 * off the UI thread, saves a scaled PNG in private storage and records a new background id. The
 * static flags taskRunning and backgroundStatus link the picker result, the task's background work
 * and its UI-thread callbacks.
 */
package fr.quavinia.android.pendulesncf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

public class PenduleSNCF extends Activity  {

  

	/**
	 * Result of SetBackgroundTask. It is "" while working, "ok" once the PNG is written and its
	 * stream closed, and "error" when the image could not be opened, decoded or written;
	 * onPostExecute reads it again.
	 */
	private static String backgroundStatus;
	static boolean applyingAlpha;
	/**
	 * Gate for the background-image flow: onActivityResult and every SetBackgroundTask step act
	 * only while it is true, and onPostExecute clears it.
	 */
	static boolean taskRunning;
	static SharedPreferences preferences;


	static Bitmap canvasBitmap;
  CheckBox xMiddleCheckBox;
	CheckBox yMiddleCheckBox;
	/**
	 * Horizontal clock centre as a percentage of the view width; 50 means centred.
	 */
	int xPos;
	int viewHeight;
	SeekBar yPosSeekBar;
	TextView rotationText;
	Spinner backgroundRotationSpinner;
	BitmapDrawable background;
	Drawable dial;
	/**
	 * Dial alpha from 0 to 255, where 255 is opaque; the transparency seek bar shows 255 minus
	 * this value.
	 */
	int transparence = 255;
	int viewWidth;
	Drawable minuteHand;
	/**
	 * Redraws per second. The timer period is 1000 / frequency ms with integer division, so 60
	 * gives 16 ms and 30 gives 33 ms.
	 */
	int frequency = 60;

	/**
	 * Mode 0 sweeps all hands continuously; modes 1 and 2 make the second hand finish its turn
	 * early and wait while the minute hand jumps.
	 */
	int penduleType = 0;

	Drawable hourHand;
	/**
	 * Dial size as a percentage of the largest scale that fits the view.
	 */
	int size = 95;
  /**
   * Set at the end of onCreate so that startTimer does nothing while views and drawables are still
   * being set up.
   */
  private boolean ready = false;
	/**
	 * Vertical clock centre as a percentage counted from the bottom of the view; drawClock inverts
	 * it.
	 */
	int yPos;
	Drawable secondHand;
	/**
	 * Background rotation in degrees: 0, 90, 180 or 270.
	 */
	Integer rotation = 0;

	boolean energySaving = false;
	/**
	 * Null for the bundled tiled background; otherwise the timestamp string written when a custom
	 * image was saved.
	 */
	String backgroundId;
	String timezoneId;
	Button modifyButton;
	/**
	 * Cleared by stopTimer and set again by onCreate and onRestart; startTimer requires it.
	 */
	boolean resumed = true;
	private ImageView penduleImageView;
	private CheckBox originalBackgroundCheckBox;
	private CheckBox energySaveCheckBox;

	boolean timerRunning = false;

	boolean finishRequested = false;
	/**
	 * When set, the next drawClock recomputes the bounds of the dial and hands; otherwise the
	 * bounds from an earlier draw are reused.
	 */
	boolean redrawPending = false;
	/**
	 * True while drawClock runs, so redraw skips overlapping calls.
	 */
	boolean drawing = false;
  private final String[] timezoneIds = TimeZone.getAvailableIDs();
  private Timer timer = null;
  SeekBar xPosSeekBar;
	private ProgressDialog progressDialog;
	private File file;
	private final CompoundButton.OnCheckedChangeListener xMiddleListener = new XMiddleCheckedListener(this);
	private final CompoundButton.OnCheckedChangeListener yMiddleListener = new YMiddleCheckedListener(this);
	private final CompoundButton.OnCheckedChangeListener originalBackgroundListener = new OriginalBackgroundCheckedListener(this);
	private final View.OnClickListener modifyClickListener = new ModifyClickListener(this);
  private final View.OnClickListener setAsLockScreenListener = new SetLockScreenClickListener(this);
	private final CompoundButton.OnCheckedChangeListener energySaveListener = new EnergySaveCheckedListener(this);
	private final View.OnClickListener setAsWallpaperListener = new SetWallpaperClickListener(this);
	private final View.OnClickListener quitClickListener = new QuitClickListener(this);

	/**
	 * Writes every setting through one editor, and apply() persists them asynchronously. Rotation
	 * is stored as a quarter-turn index, for example 270° becomes 3, and onCreate maps it back. A
	 * rotation outside the four values writes no rotation key and leaves the earlier one.
	 */
	private void saveSettings() {

		SharedPreferences.Editor editor = preferences.edit();

		switch (rotation) {

		case 0:
			editor.putInt("rotation", 0);
			break;
		case 90:
			editor.putInt("rotation", 1);
			break;
		case 180:
			editor.putInt("rotation", 2);

			break;
		case 270:

			editor.putInt("rotation", 3);

			break;

		}

		editor.putString("background", backgroundId);
		editor.putInt("xpos", xPos);
		editor.putInt("ypos", yPos);
		editor.putInt("transparence", transparence);
		editor.putInt("size", size);
		editor.putString("timezone", timezoneId);
		editor.putInt("pendule_type", penduleType);

		editor.putBoolean("economie_fond", energySaving);
		
		editor.apply();

	}

	private void startTimer() {

		// The non-short-circuit & still evaluates all three flags; the task is scheduled only when
		// the timer is not running and the activity is both resumed and ready.
		if (!timerRunning & resumed & ready) {

			timerRunning = true;
			drawing = false;

			// The first run starts immediately, then repeats with a fixed delay of 1000/frequency
			// ms between runs.
			timer.schedule(new ClockTimerTask(this), 0, 1000 / frequency);
		}

	}

	final void stopTimer() {

		if (timerRunning) {

			// Clearing resumed keeps startTimer from rescheduling until onRestart sets it again.
			resumed = false;
			timerRunning = false;
			timer.cancel();
			// A cancelled java.util.Timer rejects new tasks, so a fresh one replaces it for the
			// next startTimer.
			timer = new Timer();
		}
	}

	final void setAsWallpaper(){

		
		// Saving first makes the stored preferences match what the screen shows before the system
		// picker takes over.
		saveSettings();	
		Intent localIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		localIntent.putExtra("SET_LOCKSCREEN_WALLPAPER", false);
		// Above API 16 the intent names PenduleSncfService directly; older versions get the
		// general chooser action instead, which replaces the change action set above.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

			localIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, PenduleSncfService.class));

		} else {

			localIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}

		startActivity(localIntent);

	}

	/**
	 * Same as setAsWallpaper, except that the SET_LOCKSCREEN_WALLPAPER extra is true.
	 */
	final void setAsLockScreen() {

		saveSettings();
		Intent localIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		localIntent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

			localIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, PenduleSncfService.class));

		} else {

			localIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);

		}

		startActivity(localIntent);

	}


	/**
	 * Launches a system image picker with request code 1, the code that onActivityResult checks.
	 */
	final void pickBackgroundImage(){



		final File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dataset");

		
		// If Pictures/Dataset is missing and cannot be created, the original background is
		// selected when no custom one exists and result 1 is set, but the picker is still
		// launched.
		if (!localFile.exists()){
			
			if(!localFile.mkdir()){
				
				if (backgroundId == null){
					
					originalBackgroundCheckBox.setChecked(true);
					
				}
				setResult(1);
			}

		}

		file = new File(localFile.getPath() + File.separator + "fond_pendule_sncf.bmp");

		// The dialog is built once and reused; SetBackgroundTask shows and dismisses it.
		if (progressDialog == null) {

			progressDialog = new ProgressDialog(this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getString(R.string.waiting));
		}
		Intent localIntent;
		// From API 24 the document picker is used, limited to openable images; older versions use
		// ACTION_GET_CONTENT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

			localIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			localIntent.addCategory(Intent.CATEGORY_OPENABLE);
			localIntent.setType("image/*");

		} else {


			localIntent = new Intent();
			localIntent.setType("image/*");

			localIntent.setAction(Intent.ACTION_GET_CONTENT);
			
		}
		// The target file goes out as EXTRA_OUTPUT, but SetBackgroundTask reads the picked image
		// from the result's data URI.
		localIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(localIntent, 1);

	}

	/**
	 * Paints the background, dial and three hands onto the given canvas, then puts canvasBitmap
	 * into the preview view. Hand angles are degrees clockwise from twelve, derived from the
	 * current time in timezoneId according to penduleType.
	 */
	private void drawClock(Canvas canvas){

		drawing = true;
		// The bounds are recomputed only when a redraw was requested, and the request is consumed
		// here.
		boolean needDraw = redrawPending;
		if (needDraw) {

			redrawPending = false;

		}
		int centerX = viewWidth / 2;
		int centerY = viewHeight / 2;
		// For example, a 1080x1920 view with xPos 50 and yPos 25 puts the centre at (540, 1440),
		// because yPos counts from the bottom.
		int clockX = viewWidth * xPos / 100;
		int clockY = viewHeight * (100 - yPos) / 100;
		Calendar localCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
		// Milliseconds since midnight in the chosen time zone.
		// The largest total, 86,399,999, fits in an int.
		long millisOfDay = (localCalendar.get(Calendar.HOUR_OF_DAY) * 3600 + localCalendar.get(Calendar.MINUTE) * 60 + localCalendar.get(Calendar.SECOND)) * 1000 + localCalendar.get(Calendar.MILLISECOND);
		int seconds = localCalendar.get(Calendar.SECOND);
		int minutes = localCalendar.get(Calendar.MINUTE);
		int hours = localCalendar.get(Calendar.HOUR_OF_DAY);
		int millis = localCalendar.get(Calendar.MILLISECOND);
		int backgroundHeight = background.getIntrinsicHeight();
		int backgroundWidth = background.getIntrinsicWidth();

		// The bundled background is tiled and its rotation is forced to 0; a custom one is
		// centred.
		if (backgroundId == null) {

			background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			rotation = 0;

		} else {

			background.setGravity(Gravity.CENTER);

		}
		
		canvas.save();

		if (backgroundId != null) {

			// A custom image is scaled about the view centre to fill the longer side: height in
			// portrait, width in landscape. For example, a 960-pixel-high image in a
			// 1920-pixel-high portrait view is scaled by 2.
			if (viewWidth < viewHeight) {

				if (viewHeight != backgroundHeight){

					float scale = viewHeight / (float) backgroundHeight;
					canvas.scale(scale, scale, centerX, centerY);



				}


			} else {
				
				if (viewWidth != backgroundWidth) {

					float scale = viewWidth / (float) backgroundWidth;
					canvas.scale(scale, scale, centerX, centerY);

				} 

			}
			// The rotation turns the canvas about its origin, not about the view centre.
			if (rotation > 0){

				canvas.rotate(rotation);

			}
		}

		// The clip bounds are in the transformed coordinates, so the background covers the view
		// after the scale and rotation above.
		Rect rect = canvas.getClipBounds();
		background.setBounds(rect);

		background.draw(canvas);
		canvas.restore();
		int dialWidth = dial.getIntrinsicWidth();
		int dialHeight = dial.getIntrinsicHeight();
		boolean dialScaled = false;

		// The dial is scaled about the clock centre whenever it does not fit or size is not 100,
		// and size is clamped to at least 1. For example, a 1080x1920 view, a 500x500 dial and
		// size 95 give min(2.16, 3.84) × 0.95 ≈ 2.05.
		if (viewWidth < dialWidth || viewHeight < dialHeight || size != 100) {

			

			if (size < 1) {

				size = 1;

			}
			float scale = Math.min(viewWidth / (float)dialWidth * (size / 100.0F), viewHeight / (float) dialHeight * (size / 100.0F));
			dialScaled = true;
			canvas.save();
			canvas.scale(scale, scale, clockX, clockY);

		}
		if (needDraw){

			// The dial is centred on the clock centre at its intrinsic size; the canvas scale sets
			// the size on screen.
			int halfWidth = dialWidth/2;
			int halfHeight = dialHeight/2;
			dial.setBounds(clockX-halfWidth, clockY-halfHeight, halfWidth+clockX, halfHeight+clockY);

		}
		dial.draw(canvas);
		canvas.save();

		float secondAngle = 0.0F;
		float minuteAngle = 0.0F;
		float hourAngle = 0.0F;

		if (penduleType == 0){

			// all hands move continuously
			float time = millisOfDay;
			// Rates in degrees per millisecond are 360/3600000 for minutes, 360/60000 for seconds
			// and 360/43200000 for twelve hours. At 03:00:00 the hour hand is at 10,800,000 ×
			// 8.33e-6 = 90°.
			minuteAngle = 0.000100000005F * time;
			secondAngle = time * 0.006F;
			hourAngle = time * 8.333333e-06F;

		}

		if (penduleType == 1){

			// The second hand covers its turn by about 58.8 s and rests at twelve from then on;
			// during the last 500 ms the minute hand moves 6° and the hour hand 0.5°.
			if ((seconds >= 58 && millis >= 800 || seconds >= 59) && seconds < 60){

				// second hand waits at the top while the minute hand jumps
				if (seconds >= 59 && millis >= 500)
				{
					hourAngle = (hours * 60 + minutes) * 0.5F + (millis - 500) * (1.0F / 1000.0F);
					minuteAngle = minutes * 6.0F + (millis - 500) * (6.0F / 500.0F);

				}else{
					hourAngle = (hours * 60 + minutes) * 0.5F;
					minuteAngle = minutes * 6.0F;
				}

			}else{
				
				// Between jumps the hour hand moves 0.5° and the minute hand 6° per whole minute.
				hourAngle = (hours * 60 + minutes) * 0.5F;
				minuteAngle = minutes * 6.0F;
				// At 30.000 s this gives 30 × 60 / 58.8 × 1000 − 1200 ≈ 29,412, then × 360/58800 ≈
				// 180°. Early in the minute the value is negative and is clamped to twelve below.
				secondAngle = (seconds * 60 / 58.8F * 1000.0F - 1200.0F + millis) * (360.0F / 58800.0F);

				if (secondAngle < 0.0F) {
					
					secondAngle = 0.0F;
					
				}
				
			}
			
		}
		if (penduleType == 2){

			// The minute hand jumps 6° and the hour hand 0.5° over the last 150 ms, from 59.850 s.
			if (seconds >= 59 && millis >= 850 && seconds < 60)
			{
				hourAngle = (hours * 60 + minutes) * 0.5F + (millis - 850) * (1.0F / 300.0F);
				minuteAngle = minutes * 6.0F + (millis - 850) * (6.0F / 150.0F);
			}
			else
			{
				hourAngle = (hours * 60 + minutes) * 0.5F;
				minuteAngle = minutes * 6.0F;
			}
			// The second hand turns in 59.95 s (0.006005 ≈ 360/59950). At 30.000 s this gives 30 ×
			// 60 / 59.95 × 1000 − 50 ≈ 29,975, then × 0.006005 ≈ 180°; from 59.950 s it is held at
			// twelve.
			secondAngle = (seconds * 60 / 59.95F * 1000.0F - 50.0F + millis) * 0.006005004F;
			if ((secondAngle < 0.0F) || ((seconds >= 59) && (millis >= 950) && (seconds < 60))) {
				secondAngle = 0.0F;
			}

		}

		// Each hand is drawn inside its own save/restore, so its rotation about the clock centre
		// does not carry over to the next hand.
		canvas.rotate(hourAngle, clockX, clockY);

		if (needDraw){

			int w = hourHand.getIntrinsicWidth();
			int h = hourHand.getIntrinsicHeight();
			// The hour hand's pivot lies 72% down its image, so that point sits on the clock
			// centre; a height of 100 spans clockY−72 to clockY+28. The minute and second hands
			// use 78.38% and 78%.
			hourHand.setBounds(clockX-w/2,(clockY-(int)(h*0.72)),(clockX+w/2),(clockY+(int)(h*0.28)));
			
		}
		hourHand.draw(canvas);
		canvas.restore();
		canvas.save();
		canvas.rotate(minuteAngle, clockX, clockY);

		if (needDraw) {
			int w = minuteHand.getIntrinsicWidth();
			int h = minuteHand.getIntrinsicHeight();
			minuteHand.setBounds(clockX - w / 2, clockY - (int) (h * 0.7838D), clockX + w / 2, clockY + (int) (h * 0.2162D));
		}
		minuteHand.draw(canvas);

		canvas.restore();
		canvas.save();
		canvas.rotate(secondAngle, clockX, clockY);

		if (needDraw){

			int w = secondHand.getIntrinsicWidth();
			int h = secondHand.getIntrinsicHeight();
			secondHand.setBounds(clockX-w/2,clockY-(int)(h*0.78),clockX+w/2,clockY+(int)(h*0.22));

		}
		
		secondHand.draw(canvas);
		canvas.restore();
		canvas.save();
		
		if (dialScaled) {
			
			
			canvas.restore();
			
		}

		if (backgroundId != null) {
			
			
			 canvas.restore(); 
	
		 }
		penduleImageView.setImageBitmap(canvasBitmap);
 		drawing = false;

    }

	/**
	 * Draws onto canvasBitmap through a new Canvas, and is skipped while a draw is in progress.
	 */
	final void redraw() {
		if (!drawing) {
			drawClock(new Canvas(canvasBitmap));
		}
	}
		/**
		 * Loads drawables and views, restores every setting from preferences into fields and
		 * controls, wires the listeners, sets the alphas and finally starts the preview timer.
		 */
		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			setContentView(R.layout.main);
			dial = getResources().getDrawable(R.drawable.cadran);
			hourHand = getResources().getDrawable(R.drawable.aigh);
			minuteHand = getResources().getDrawable(R.drawable.aigm);
			secondHand = getResources().getDrawable(R.drawable.aigs);
			penduleImageView = findViewById(R.id.penduleimageview);
          timer = new Timer();
			originalBackgroundCheckBox = findViewById(R.id.fond_original);
			xMiddleCheckBox = findViewById(R.id.xmiddle);
			yMiddleCheckBox = findViewById(R.id.ymiddle);
			backgroundRotationSpinner = findViewById(R.id.bg_rotation);
			SeekBar sizeSeekBar = findViewById(R.id.size);
			xPosSeekBar = findViewById(R.id.xpos);
			yPosSeekBar = findViewById(R.id.ypos);
			Spinner penduleTypeSpinner = findViewById(R.id.pendule_type);
			rotationText = findViewById(R.id.rotation_bg_text);
			SeekBar transparenceSeekBar = findViewById(R.id.transparence);
          Spinner timezoneSpinner = findViewById(R.id.timezone);
          energySaveCheckBox = findViewById(R.id.economie_energie);

		modifyButton = findViewById(R.id.modifier);
		Button setWallpaperButton = findViewById(R.id.definir_fond);
		Button setLockScreenButton = findViewById(R.id.definir_verrouillage);
		Button quitSettingsButton = findViewById(R.id.quittage);

        energySaving = preferences.getBoolean("economie_fond", false);
        
// Energy saving fixes the rate at 30 redraws per second and ignores the stored freq value.
if (energySaving){
	
	frequency = 30;
	
} else {
	
	frequency = preferences.getInt("freq", 60);
}

backgroundId = preferences.getString("background", null);
        
 // A stored id is used only if profile/background.png still exists in private storage; otherwise
 // the id and its preference are cleared and the bundled image is used.
 if (backgroundId != null) {
      
      File dir = new ContextWrapper(getApplicationContext()).getDir("profile", Context.MODE_PRIVATE);
      if (!dir.exists()) {
          dir.mkdir();
      }

      File backgroundFile = new File(dir, "background.png");

      if (!backgroundFile.exists()) {
    	  
    	  backgroundId = null;
          background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.background));
          SharedPreferences.Editor editor = preferences.edit();
          editor.putString("background", null);
          editor.apply();
          
      } else {
      
          background = (BitmapDrawable) BitmapDrawable.createFromPath(backgroundFile.getAbsolutePath());
          
      }
  } else {
      
      background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),R.drawable.background));
               
      
  }

        int rotationInt = preferences.getInt("rotation", 0);
   penduleType = preferences.getInt("pendule_type", 0);
   
   transparence = preferences.getInt("transparence", 255);
   xPos = preferences.getInt("xpos", 50);
   yPos = preferences.getInt("ypos", 50);
   size = preferences.getInt("size", 95);
   sizeSeekBar.setProgress(size);
   
   // A centred axis shows its middle box checked and disabled.
   if (xPos == 50){
   	
   	xMiddleCheckBox.setChecked(true);
   	xMiddleCheckBox.setEnabled(false);
   	
   }
   
   if (yPos == 50){
   
   	yMiddleCheckBox.setChecked(true);
   	yMiddleCheckBox.setEnabled(false);
   
   }
   
   yPosSeekBar.setProgress(yPos);
   xPosSeekBar.setProgress(xPos);
   penduleTypeSpinner.setSelection(penduleType);
   

        // Maps the stored index back to degrees; any other index leaves rotation at its initial 0.
        switch(rotationInt){

          case 0:
               rotation = 0;
               break;
           case 1:
               rotation = 90;
               break;
           case 2:
               rotation = 180;
               break;
           case 3:
               rotation = 270;
               break;

        }

        
        // The seek bar is inverted, so a progress of 0 means fully opaque.
        transparenceSeekBar.setProgress(255-transparence);
        
        // Listeners are attached before the initial setChecked calls below, so those calls fire
        // them whenever they change a box's state.
        originalBackgroundCheckBox.setOnCheckedChangeListener(originalBackgroundListener);
        energySaveCheckBox.setOnCheckedChangeListener(energySaveListener);
        xMiddleCheckBox.setOnCheckedChangeListener(xMiddleListener);
        yMiddleCheckBox.setOnCheckedChangeListener(yMiddleListener);
        modifyButton.setOnClickListener(modifyClickListener);
        setWallpaperButton.setOnClickListener(setAsWallpaperListener);
        setLockScreenButton.setOnClickListener(setAsLockScreenListener);
        quitSettingsButton.setOnClickListener(quitClickListener);
        energySaveCheckBox.setChecked(energySaving);

        if (backgroundId != null){
            
            originalBackgroundCheckBox.setChecked(false);
          modifyButton.setEnabled(true);
          backgroundRotationSpinner.setSelection(rotationInt); 
          backgroundRotationSpinner.setVisibility(View.VISIBLE);
          rotationText.setVisibility(View.VISIBLE);
          
          
        } else {
            
            originalBackgroundCheckBox.setChecked(true);
          modifyButton.setEnabled(false);
          backgroundRotationSpinner.setSelection(0);
          backgroundRotationSpinner.setVisibility(View.INVISIBLE);
          rotationText.setVisibility(View.INVISIBLE);
          
        }

        xPosSeekBar.setOnSeekBarChangeListener(new XPosSeekBarListener(this));

        yPosSeekBar.setOnSeekBarChangeListener(new YPosSeekBarListener(this));

        sizeSeekBar.setOnSeekBarChangeListener(new SizeSeekBarListener(this));

        transparenceSeekBar.setOnSeekBarChangeListener(new TransparenceSeekBarListener(this));

          // Falls back to the device's default zone id when none is stored.
          timezoneId = preferences.getString("timezone", TimeZone.getDefault().getID());
          ArrayAdapter<String> timezoneStringsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timezoneIds);
          timezoneStringsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          timezoneSpinner.setAdapter(timezoneStringsAdapter);

        timezoneSpinner.setSelection(timezoneStringsAdapter.getPosition(timezoneId));
        timezoneSpinner.setOnItemSelectedListener(new TimezoneSelectedListener(this));
        backgroundRotationSpinner.setOnItemSelectedListener(new BackgroundRotationSelectedListener(this));
        penduleTypeSpinner.setOnItemSelectedListener(new PenduleTypeSelectedListener(this));

        resumed = true;
	// The hands stay more opaque than the dial: transparence 100 gives dial 100 and hands 140, 150
	// and 160, while 200 exceeds the cap (260 > 255), so all hands get 255.
	if ((transparence < 255)) {
			dial.setAlpha(transparence);
		if ((transparence + 60 <= 255)) {
			hourHand.setAlpha(transparence + 40);
			minuteHand.setAlpha(transparence + 50);
			secondHand.setAlpha(transparence + 60);
		} else {
			hourHand.setAlpha(255);
			minuteHand.setAlpha(255);
			secondHand.setAlpha(255);
		}
	} else {
			dial.setAlpha(255);
			hourHand.setAlpha(255);
			minuteHand.setAlpha(255);
			secondHand.setAlpha(255);
		}

		// ready is set only now, so the startTimer call below is the first one that can schedule.
		ready = true;
		startTimer();

	}

	/**
	 * Ends the activity only if finishRequested was set.
	 */
	final void finishIfRequested() {

		if (finishRequested) {

			finish();

		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Cancels the timer only if it is running.
		if (timerRunning) {

			stopTimer();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent res) {

		// Acts only while the background flow is active; a picked image with request code 1 and
		// RESULT_OK starts SetBackgroundTask.
		if (!finishRequested & taskRunning) {

			if (requestCode == 1 && resultCode == RESULT_OK) {

				if (res != null) {
							
					new SetBackgroundTask(res).execute();
					
				}
				
			}

			// RESULT_OK is set whenever the flow was active, even if the picker was cancelled.
			setResult(RESULT_OK);
			
		}

		super.onActivityResult(requestCode, resultCode, res);
		
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// Stopping on pause also clears resumed; onRestart sets it again and restarts the timer.
		if (timerRunning) {

			stopTimer();
		}

	}

	@Override
	protected void onRestart() {

		super.onRestart();
		if (!timerRunning) {

			resumed = true;
			startTimer();
		}

	}

	/**
	 * Copies the picked image into private storage off the UI thread. onPreExecute shows the
	 * progress dialog, doInBackground decodes, scales and saves the image and updates background
	 * and backgroundId, and onPostExecute adjusts the controls, dismisses the dialog and clears
	 * taskRunning.
	 */
	class SetBackgroundTask extends AsyncTask<Void, Void, Void> {

		private final Intent res;
		
		SetBackgroundTask(Intent res) {
			
			this.res = res;
			
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (!finishRequested & taskRunning) {
			
				File dir = new ContextWrapper(getApplicationContext()).getDir("profile", Context.MODE_PRIVATE);
				if (!dir.exists()) {
					dir.mkdir();
				}
				File backgroundFile = new File(dir, "background.png");
				backgroundStatus = "";
				try {
				
					String st = Uri.fromFile(file).toString();
					File getFile = new File(st);
					InputStream in = null;
					Uri outUri = null;
				
					try {
						// The image is read from the result's data URI through the content
						// resolver.
						outUri = res.getData();
						in = getContentResolver().openInputStream(outUri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				
				
					Bitmap decodedBitmap = BitmapFactory.decodeStream(in);
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					int width = 0;
					int height = 0;
					// match the picture's orientation to the screen's
					if ((decodedBitmap.getWidth() < decodedBitmap.getHeight())) {
						if (viewWidth < viewHeight){
							
							width = viewWidth;
							height = viewHeight;
							
						} else {
							
							width = viewHeight;
							height = viewWidth;
							
						}
					} else {
						if (viewWidth < viewHeight){
							width = viewHeight;
							height = viewWidth;
							
						} else {
							
							width = viewWidth;
							height = viewHeight;
							
						}
					
					}
				
				
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, width, height, true);
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(backgroundFile);
						// PNG is lossless, so the quality argument of 100 has no effect on the
						// output.
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (FileNotFoundException e) {
						backgroundStatus = "error";
						e.printStackTrace();
					}				
					try {
						if (out != null) {
							out.close();
							// The status becomes ok only after the output stream has closed.
							backgroundStatus = "ok";
						}
					} catch (IOException e) {
						e.printStackTrace();
						
					}
				} catch (Error | NullPointerException e) {
					// A document that cannot be opened or decoded leaves no bitmap to scale.
					backgroundStatus = "error";
					e.printStackTrace();
				}
				while (backgroundStatus.equals("")) {
					
				}
				
				if (!backgroundStatus.equals("error")) {

					background = (BitmapDrawable) BitmapDrawable.createFromPath(backgroundFile.getAbsolutePath());
					SharedPreferences.Editor editor = preferences.edit();
					// A fresh timestamp gives each saved image a new id.
					backgroundId = Long.toString(System.currentTimeMillis());
					editor.putString("background", backgroundId);
					editor.apply();
				} else {
					// On failure the stored id is cleared and the bundled image is restored.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("background", null);
					editor.apply();
					background = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.background));
					
				}
				
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Void result) {

			if (!finishRequested & taskRunning) {

				// An empty or error status returns the controls to the original-background state
				// and reloads the bundled image.
				if (backgroundStatus.equals("") || backgroundStatus.equals("error")) {

					modifyButton.setEnabled(false);
					originalBackgroundCheckBox.setChecked(true);
					backgroundRotationSpinner.setVisibility(View.INVISIBLE);
					rotationText.setVisibility(View.INVISIBLE);
					background = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.drawable.background));

				}else{
					
					modifyButton.setEnabled(true);
					originalBackgroundCheckBox.setChecked(false);
					backgroundRotationSpinner.setVisibility(View.VISIBLE);
					rotationText.setVisibility(View.VISIBLE);
					
				}
				
				progressDialog.dismiss();
				taskRunning = false;
				
			}

		}

		@Override
		protected void onPreExecute() {

			// Shows the dialog only while the flow is active.
			if (!finishRequested & taskRunning) {

				progressDialog.show();
				progressDialog.getCurrentFocus();

			}

		}

	}

}
