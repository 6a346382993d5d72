/*
 * Ties the x "centre" check box to the x seek bar. Checking it moves the bar and xPos to 50.
 * Unchecking while the bar is at 50 checks it again, so it cannot be cleared at the centre.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.CompoundButton;

class XMiddleCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final PenduleSNCF screen;

	XMiddleCheckedListener(PenduleSNCF owner) {
		screen = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked && screen.xPosSeekBar.getProgress() != 50) {
			screen.xPosSeekBar.setProgress(50);
			screen.xPos = 50;
		} else {
			if (screen.xPosSeekBar.getProgress() == 50) {
				screen.xMiddleCheckBox.setChecked(true);
			}
		}
	}
}
