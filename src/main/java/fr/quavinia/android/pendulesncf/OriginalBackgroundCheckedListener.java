/*
 * Switches the clock background between the bundled drawable and a custom background.png kept in
 * the app's private "profile" directory. Checking the box loads the bundled image and hides the
 * rotation and modify controls. Unchecking it loads the saved file if one exists; otherwise it
 * starts the image picker so the user can supply an image. backgroundId acts as the marker: null
 * means no custom image is loaded.
 */
package fr.quavinia.android.pendulesncf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CompoundButton;

import java.io.File;

class OriginalBackgroundCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final PenduleSNCF activity;
    
    OriginalBackgroundCheckedListener(PenduleSNCF owner) {
        activity = owner;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Cleared here so that a later uncheck with no saved file finds it null and opens the
            // picker.
            activity.backgroundId = null;

            Bitmap myImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.background);
            activity.background = new BitmapDrawable(activity.getResources(), myImage);

            activity.backgroundRotationSpinner.setVisibility(View.INVISIBLE);
            activity.rotationText.setVisibility(View.INVISIBLE);
            activity.modifyButton.setEnabled(false);
        } else {
            ContextWrapper cw = new ContextWrapper(activity.getApplicationContext());
            // getDir creates the directory when it does not exist, so the file check below always
            // has a directory to look in.
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            File file = new File(directory, "background.png");
            if (file.exists()) {
                activity.background = (BitmapDrawable) BitmapDrawable.createFromPath(file.getAbsolutePath());
                // A new timestamp gives each loaded custom image an id that differs from earlier
                // ones and is never null.
                activity.backgroundId = Long.toString(System.currentTimeMillis());
            }
            
            // No saved custom background: ask the user to pick one
            if (activity.backgroundId == null) {
                PenduleSNCF.taskRunning = true;

                activity.pickBackgroundImage();
            } else {
                activity.modifyButton.setEnabled(true);
                activity.backgroundRotationSpinner.setVisibility(View.VISIBLE);
                activity.rotationText.setVisibility(View.VISIBLE);
            }
        }
    }
}
