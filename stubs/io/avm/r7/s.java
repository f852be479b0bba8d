package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the vendor SDK's update check and banner, which is not part of this project. It
 * logs that it was asked and checks nothing.
 */
public final class s {

  private s() {}

  public static void g(Activity activity) {
    Log.i("AV-PENINSULA", "update check asked by " + activity.getClass().getSimpleName());
  }
}
