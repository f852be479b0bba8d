/*
 * Shows a long toast and calls s.g with the activity, each at most once, logging any failure
 * without blocking the other.
 */
package org.lorvolin.peninsula;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {

    /**
     * Static, so shared by every activity for the life of the loaded class.
     */
    private static boolean toastShown = false;
    private static boolean bannerStarted = false;

    public static void onCreated(Activity activity) {
        if (!toastShown) {
            // Set before the attempt, so a failed toast is never retried on later activities.
            toastShown = true;
            try {
                Toast.makeText(activity, "VENDOR.EXAMPLE", Toast.LENGTH_LONG).show();
            } catch (Throwable t) {
                Log.w("AV-PENINSULA", "Toast unavailable", t);
            }
        }

        if (!bannerStarted) {
            bannerStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-PENINSULA", "Update check unavailable", t);
            }
        }
    }
}
