package com.android.devicecontrol.ui;

import android.os.Bundle;
import android.view.WindowManager;

public abstract class WakefulActivity extends FullScreenActivity {

  /**
   * Keeps the screen on while this activity is shown.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flag belongs to this window only, so the screen can sleep again once the activity is
    // gone.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
