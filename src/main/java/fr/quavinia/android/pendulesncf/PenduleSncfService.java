package fr.quavinia.android.pendulesncf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.Gravity;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Live wallpaper service that draws an analogue station clock over a background image; all engines
 * share one Handler for redraw scheduling.
 */
public class PenduleSncfService extends WallpaperService {
	
	private final Handler handler = new Handler();
	/**
	 * Set true in onCreate and false in onDestroy of any engine, so with several engines one being
	 * destroyed clears it for all.
	 */
	public static boolean engineRunning;
	
	@Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }
    class ClockEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
     	 	
        private String timezone;
        // fond d'ecran
        private BitmapDrawable background;
        private String backgroundPath;
        private int rotation = 0;
        
        private boolean sizeChanged = false;
        private long timeMillis;
        
        private int width;
		
        private int height;
        private int sizePercent = 95;
        private int xPercent = 50;
        private int yPercent = 50;
        private int clockType = 0;
        private int transparency = 255;
        private boolean visible = false;
        private int frequency = 60;
        
    	final Context context = PenduleSncfService.this.getApplicationContext();
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        private boolean powerSaving = false;
   
        private final Runnable drawRunnable = new DrawFrameRunnable(this);
        
        // cadran & aiguilles
        private final Drawable dial = context.getResources().getDrawable(R.drawable.cadran);
        private final Drawable hourHand = context.getResources().getDrawable(R.drawable.aigh);
	    private final Drawable minuteHand = context.getResources().getDrawable(R.drawable.aigm);
	    private final Drawable secondHand = context.getResources().getDrawable(R.drawable.aigs);

        /**
         * transparency still holds its field value 255 here, so this always takes the else branch
         * and all four drawables start fully opaque.
         */
        ClockEngine() {
		    if (transparency < 255){
        		dial.setAlpha(transparency);
        		// Hands are kept more opaque than the dial (+40, +50, +60); for example
        		// transparency 100 gives dial 100 and hands 140, 150, 160. Above 195 the offsets
        		// would pass the 255 alpha limit, so the hands are set to 255.
        		if (transparency+60 <= 255) {
        			hourHand.setAlpha(transparency+40);
        			minuteHand.setAlpha(transparency+50);
        			secondHand.setAlpha(transparency+60);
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

            drawFrame();
        }
             
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
	            c = holder.lockCanvas();
	            if (c != null) {
	                drawClock(c);
	            }
            } finally {
	            if (c != null) {
	                holder.unlockCanvasAndPost(c);
	            }
	        }
	        // Removing any pending callback before reposting keeps at most one redraw queued.
	        handler.removeCallbacks(drawRunnable);
	        if (visible) {
	            // The delay is in milliseconds: 60 gives 16 ms and 30 gives 33 ms. frequency must
	            // not be 0, or the division throws ArithmeticException.
	            handler.postDelayed(drawRunnable, 1000/frequency);
	        }
        }
        
        void drawClock(Canvas canvas) {
        	// les bornes des drawables ne sont recalculées qu'après un changement de taille
        	final boolean resize = sizeChanged;
        	if (sizeChanged)
        		sizeChanged = false;

			int halfX = width /2;
			int halfY = height/2;
			final int centerX = width*xPercent/100;
			// Y is inverted so a higher yPercent moves the clock up; height 1920 with yPercent 75
			// gives centerY 480.
			final int centerY = height*(100-yPercent)/100;

        	float hRotation, mRotation, sRotation;
        	int dialWidth, dialHeight;
        	int bkWidth, bkHeight;
        	boolean zoom;
        	hRotation = mRotation = sRotation = 0;
        	
        	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        	// Milliseconds since midnight in the chosen time zone, at most 86,399,999, which fits
        	// in an int during the arithmetic.
        	timeMillis = ((cal.get(Calendar.HOUR_OF_DAY)*3600) + (cal.get(Calendar.MINUTE)*60) + cal.get(Calendar.SECOND))*1000 + cal.get(Calendar.MILLISECOND);
        	int second = cal.get(Calendar.SECOND);
        	int minute = cal.get(Calendar.MINUTE);
        	int hour = cal.get(Calendar.HOUR_OF_DAY);
        	int millis = cal.get(Calendar.MILLISECOND);
        	bkHeight = background.getIntrinsicHeight();
        	bkWidth = background.getIntrinsicWidth();            
        					
        	if (backgroundPath == null) {
        		// The built-in background is tiled and never rotated.
        		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        		rotation = 0;
        	} else background.setGravity(Gravity.CENTER);
        	

        	// ***** fond d'écran ************************************************************************************************
        	canvas.save();  
        	if (backgroundPath != null) {
		        // In portrait the image is scaled to the screen height, in landscape to the width,
		        // in both cases about the screen centre.
		        if (width < height) {
		        	if (height != bkHeight) {
			        	float scale = (float) height / (float) bkHeight;
			            canvas.scale(scale, scale, halfX, halfY);
		        	}
		        } else {
		        	if (width != bkWidth) {
			        	float scale = (float) width / (float) bkWidth;
			            canvas.scale(scale, scale, halfX, halfY);
		        	}
		        }
		        // Canvas.rotate(float) turns about the canvas origin (0,0), not the screen centre.
		        if (rotation > 0) 
		        	canvas.rotate(rotation);
        	}   
		    // Clip bounds are read after the scale, so the drawable covers the whole visible area
		    // in scaled coordinates.
		    background.setBounds(canvas.getClipBounds());
        	background.draw(canvas);        	
        	canvas.restore();
			// ***** fin fond d'écran ************************************************************************************************
        	
			// ***** cadran ************************************************************************************************ 
			dialWidth  = dial.getIntrinsicWidth();
			dialHeight = dial.getIntrinsicHeight();
			// The canvas is only scaled when the dial does not fit or a size other than 100% is
			// asked for; otherwise it is drawn at intrinsic size.
			if (width < dialWidth || height < dialHeight || sizePercent != 100) {
				// A size of 0 would give a zero scale and hide the clock; negative values would
				// mirror it.
				if (sizePercent<1) sizePercent = 1;
				// Fits the dial into the smaller screen ratio: 1080x1920 with a 500x500 dial at
				// 95% gives min(2.052, 3.648) = 2.052.
				float scale = Math.min((float) width/(float) dialWidth * (sizePercent/100f), (float) height/(float) dialHeight * (sizePercent/100f));
				canvas.save();
				canvas.scale(scale, scale, centerX, centerY);
				zoom = true;
			} else zoom = false;

			if (resize) 
				dial.setBounds(centerX-dialWidth/2, centerY-dialHeight/2, centerX+dialWidth/2, centerY+dialHeight/2);
			dial.draw(canvas);

		    canvas.save();	
		    
		    // ***** aiguilles ************************************************************************************************************
	        switch (clockType) { 	// 0,1,2: clockwise
			case 0: 	// mode non suisse : rotation continue des trois aiguilles
				// Degrees per millisecond: hour 360/43,200,000, minute 360/3,600,000, second
				// 360/60,000. At 03:00:00 the hour hand is at 90 degrees.
				hRotation = timeMillis*0.000008333333f;
				sRotation = timeMillis*0.006f;
				mRotation = timeMillis*0.0001f;
				break;

			case 1:	// mode suisse 1 : la trotteuse fait son tour en 58,8 s puis s'arrête, la minute saute ensuite
				if (((second >= 58 && millis >= 800) || second >= 59) && second < 60) {	// trotteuse à l'arrêt
					if (second >= 59 && millis >= 500) {
						// saut d'une minute en 500 millis
						millis -= 500;
						// Over the 500 ms jump the minute hand gains 500 x 0.012 = 6 degrees and
						// the hour hand 500 x 0.001 = 0.5 degrees. sRotation stays 0 while the
						// second hand is stopped.
						hRotation = (hour*60+minute)*0.5f + (millis*0.001f);
						mRotation = (minute*6f) + (millis*0.012f);
					} else {
						hRotation = (hour*60+minute)*0.5f;
						mRotation = (minute*6f);
					}
				} else {	// secondes normales
					hRotation = (hour*60+minute)*0.5f;
					mRotation = (minute*6f);

					// The second hand covers the dial in 58.8 s: at 30.000 s, (30.612 x 1000 -
					// 1200) x 0.006122449 is about 180 degrees, and at 58.800 s it is about 360.
					float halteSecondes = second * 60f/ 58.8f;
					float sweep = (halteSecondes*1000f - 1200f + millis) *0.006122449f;
					sRotation = sweep<0?0:sweep;
				}
				break;

			case 2: // mode suisse 2 : l'heure et la minute sautent à la fin de la minute
				
				if (second >= 59 && millis >= 850 && second < 60) {
					//saut d'une minute
					float jumpMillis = millis - 850;
					// The jump runs over the last 150 ms: 150 x 0.04 = 6 degrees for the minute
					// hand and 150 x 0.0033333 = 0.5 degrees for the hour hand.
					hRotation = (hour*60+minute)*0.5f + (jumpMillis*0.0033333334f);
					mRotation = (minute*6f) + (jumpMillis*0.04f);
				} else {	// secondes normales
					hRotation = (hour*60+minute)*0.5f;
					mRotation = (minute*6f);
				}

				// The second hand turns once in 59.95 s; 0.006005004 is 360/59,950, so at 59.950 s
				// it reaches about 360 degrees.
				float halteSecondes = second * 60f/ 59.95f;
				float sweep = (halteSecondes*1000f - 50f + millis) * 0.006005004f;
				// la trotteuse reste à zéro pendant les 50 dernières millisecondes
				if (!(sweep < 0) && (second < 59 || millis < 950 || second >= 60)) {
					sRotation = sweep;
				}
				break;
	     	}	// end switch(clockType)
	        
			// Each hand is drawn between its own save and restore so rotations do not add up. They
			// are still inside the dial zoom, so they scale with the dial.
			canvas.rotate(hRotation, centerX, centerY);
			if (resize) {
				int aWidth = hourHand.getIntrinsicWidth();
				int aHeight = hourHand.getIntrinsicHeight();
				// The pivot sits 72% down the hand image (78.38% for the minute hand and 78% for
				// the second hand) and is placed on the dial centre.
				hourHand.setBounds(centerX - aWidth/2, centerY - (int)(aHeight*0.72), centerX + aWidth/2, centerY + (int)(aHeight*0.28));
			}
			hourHand.draw(canvas);
			canvas.restore();
			
			canvas.save();		    	    
			canvas.rotate(mRotation, centerX, centerY);
			if (resize) {
				int aWidth = minuteHand.getIntrinsicWidth();
				int aHeight = minuteHand.getIntrinsicHeight();
				minuteHand.setBounds(centerX - aWidth/2, centerY - (int)(aHeight*0.7838), centerX + aWidth/2, centerY + (int)(aHeight*0.2162));			    
			}
			minuteHand.draw(canvas);
		    canvas.restore();

		    canvas.save();		    
		    canvas.rotate(sRotation, centerX, centerY);
		    if (resize) {
			    int aWidth = secondHand.getIntrinsicWidth();
			    int aHeight = secondHand.getIntrinsicHeight();
			    secondHand.setBounds(centerX - aWidth/2, centerY - (int)(aHeight*0.78), centerX + aWidth/2, centerY + (int)(aHeight*0.22));
		    }
			secondHand.draw(canvas);
			canvas.restore();
			// ***** fin aiguilles ********************************************************************************************************

			canvas.save();
			if (zoom) {
				canvas.restore();
			}
			if (backgroundPath != null) {
				canvas.restore();
			}
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            engineRunning = true;
            setTouchEventsEnabled(false);
			frequency = preferences.getInt("freq", 60);
			powerSaving = preferences.getBoolean("economie_fond", false);

        	// A 60 fps setting is lowered to 30 and saved while widgets are active, and raised
        	// back to 60 when none remain.
        	if (PenduleWidget.hasActiveWidgets & frequency == 60) {
        		frequency = 30;
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putInt("freq", frequency);
        		editor.apply();
            } else if (!PenduleWidget.hasActiveWidgets & frequency == 30) {
        		frequency = 60;
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.putInt("freq", frequency);
        		editor.apply();        		
        	}
        	// Power saving caps the rate at 30 without changing the stored value.
        	if (powerSaving) frequency = 30;
			
			preferences.registerOnSharedPreferenceChangeListener(this);

        	clockType = preferences.getInt("pendule_type", 0);
    		transparency = preferences.getInt("transparence", 255);
    		timezone = preferences.getString("timezone", TimeZone.getDefault().getID());
    		sizePercent = preferences.getInt("size", 95);
    		xPercent = preferences.getInt("xpos", 50);
    		yPercent = preferences.getInt("ypos", 50);
        	if (transparency < 255){
        		dial.setAlpha(transparency);
        		if (transparency+60 <= 255) {
        			hourHand.setAlpha(transparency+40);
        			minuteHand.setAlpha(transparency+50);
        			secondHand.setAlpha(transparency+60);
        		} else {
        			hourHand.setAlpha(255);
        			minuteHand.setAlpha(255);
        			secondHand.setAlpha(255);
        		}
        	} else {
        		dial.setAlpha(transparency);
        		hourHand.setAlpha(transparency);
        		minuteHand.setAlpha(transparency);
        		secondHand.setAlpha(transparency);
        	}
        	
        	backgroundPath = preferences.getString("background", null);

        	int rot = preferences.getInt("rotation", 0);
        	// Values outside 0 to 3 leave rotation unchanged here, while the preference listener
        	// resets them to 0.
        	switch (rot) {
			case 0:
				rotation = 0; break;
			case 1:
				rotation = 90; break;
			case 2:
				rotation = 180; break;
			case 3:
				rotation = 270; break;
			}

        	if (backgroundPath == null) {
                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);  
        		background = new BitmapDrawable(getResources(),b);
        	} else {
	        	try {
	        		ContextWrapper cw = new ContextWrapper(getApplicationContext());
	        		File directory = cw.getDir("profile", Context.MODE_PRIVATE);
	        		File backgroundFile=new File(directory,"background.png");
	            
		    		// A missing or undecodable file leaves background null, and the bundled one is used.
		    		if (backgroundFile.exists()) 
		    			background = (BitmapDrawable) BitmapDrawable.createFromPath(backgroundFile.getAbsolutePath());
				} catch (Error e) {
					e.printStackTrace();
	                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);  
	        		background = new BitmapDrawable(getResources(),b);
				} 
	        	if (background == null)
	        		background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.background));
        	}
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight);
            sizeChanged = true;
            width = desiredWidth;
            height = desiredHeight;
            drawFrame();
        }
              
        @Override
        public void onDestroy() {
        	super.onDestroy();
        	preferences.unregisterOnSharedPreferenceChangeListener(this);
    	    handler.removeCallbacks(drawRunnable);
    	    engineRunning = false;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            drawFrame();
        }

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        	clockType = preferences.getInt("pendule_type", 0);
			// The old path is kept to detect whether the background must be reloaded.
			String previousBackgroundPath = backgroundPath;
			backgroundPath = preferences.getString("background", null);
    		timezone = preferences.getString("timezone", TimeZone.getDefault().getID());
    		sizePercent = preferences.getInt("size", 95);
    		xPercent = preferences.getInt("xpos", 50);
    		yPercent = preferences.getInt("ypos", 50);
			powerSaving = this.preferences.getBoolean("economie_fond", false);
			frequency = powerSaving?30:this.preferences.getInt("freq", 60);
			int prefTrans =  preferences.getInt("transparence", 255);

			int rot = preferences.getInt("rotation", 0);
        	switch (rot) {
			case 0:
			default:
				rotation = 0; break;
			case 1:
				rotation = 90; break;
			case 2:
				rotation = 180; break;
			case 3:
				rotation = 270; break;
			}

        	// recharge le fond d'écran si son chemin a changé
        	if ((previousBackgroundPath == null & backgroundPath != null) || 
        		(previousBackgroundPath != null & backgroundPath == null) ||
        		((previousBackgroundPath == null & backgroundPath == null) == false && previousBackgroundPath.equals(backgroundPath) == false)) {
	        	if (backgroundPath == null) {
	                Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);  
	        		background = new BitmapDrawable(getResources(),b);
	        	} else {
        			try {
	        			// This waits one second before the file is read and blocks the thread that
	        			// delivered the preference change.
	        			Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}     			
	        		
        			try {
		        		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		        		File directory = cw.getDir("profile", Context.MODE_PRIVATE);
		        		File backgroundFile=new File(directory,"background.png");
			            
			    		if (backgroundFile.exists()) 
			    			background = (BitmapDrawable) BitmapDrawable.createFromPath(backgroundFile.getAbsolutePath());
					} catch (Error e) {
						e.printStackTrace();
						Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.background);  
		        		background = new BitmapDrawable(getResources(),b);
					} 
		        	if (background == null)
		        		background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.background));
	        		
	        	}
        	}
        	
    		if (prefTrans != transparency) {
	        	transparency = prefTrans;
	        	if (prefTrans < 255) {
	        		dial.setAlpha(transparency);
	        		if (transparency+60 <= 255) {
	        			hourHand.setAlpha(transparency+40);
	        			minuteHand.setAlpha(transparency+50);
	        			secondHand.setAlpha(transparency+60);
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
	        }
			// Forces the next frame to recompute bounds for the new size or position.
			sizeChanged = true;
		}

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            visible = false;
            sizeChanged = true;
            this.width = width;
            this.height = height;			
            visible = true;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            visible = false;
            handler.removeCallbacks(drawRunnable);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                drawFrame();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

    }	// end ClockEngine class 
}
