/*
 * Seek bar listener for spacing: a drag by the user stores the progress as the spacing preference,
 * and each progress change bumps a shared spacing step counter.
 */
package com.JalvaLia;

import android.widget.SeekBar;

import kotlin.jvm.internal.Intrinsics;

public final class SpacingSeekListener implements SeekBar.OnSeekBarChangeListener {

    SpacingSeekListener() {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
                 Intrinsics.checkNotNullParameter(seekBar, "arg0");
    }
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
               Intrinsics.checkNotNullParameter(seekBar, "arg0");
    }
 @Override
 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               Intrinsics.checkNotNullParameter(seekBar, "arg0");
      
  if (fromUser) {
            DateAlarm.instance.getPrefs().setSpacing(progress);
        }
     // This runs for programmatic changes as well, so the counter can grow while the preference
     // stays the same.
     DateAlarm.setSpacingStep(DateAlarm.getSpacingStep() + 1);
    }
}
