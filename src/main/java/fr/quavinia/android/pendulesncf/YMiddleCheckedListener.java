/*
 * Ties the y "centre" check box to the y seek bar. Checking it moves the bar and yPos to 50.
 * Unchecking while the bar is at 50 checks it again, so it cannot be cleared at the centre.
 */
package fr.quavinia.android.pendulesncf;

import android.widget.CompoundButton;

class YMiddleCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final PenduleSNCF screen;

	YMiddleCheckedListener(PenduleSNCF owner) {
		screen = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (checked && screen.yPosSeekBar.getProgress() != 50) {
			screen.yPosSeekBar.setProgress(50);
			screen.yPos = 50;
		} else {
			if (screen.yPosSeekBar.getProgress() == 50) {
				screen.yMiddleCheckBox.setChecked(true);
			}
		}
	}
}
