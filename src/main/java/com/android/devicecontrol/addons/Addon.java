/*
 * Base for add-ons that are initialized with a Context and later destroyed.
 */
package com.android.devicecontrol.addons;

import android.content.Context;

public abstract class Addon {

  protected boolean isInit;

  Addon() {}

  public abstract Addon init(Context context);

  public abstract void destroy();
}
