/*
 * Seek bar listener for opacity: a drag by the user saves the progress as the opacity preference,
 * and every progress change bumps a shared opacity step counter.
 */
package com.JalvaLia;

import android.widget.SeekBar;

import kotlin.jvm.internal.Intrinsics;

public final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {

    OpacitySeekListener() {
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
            DateAlarm.instance.getPrefs().setOpacity(progress);
        }

       // The counter also advances for progress set from code, where fromUser is false and the
       // preference stays untouched.
       DateAlarm.setOpacityStep(DateAlarm.getOpacityStep() + 1);
    }
}
