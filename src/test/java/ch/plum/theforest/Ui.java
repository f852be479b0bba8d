/*
 * Finds and drives views by their visible text. all flattens the view tree depth-first. find and
 * spinner search that list from the activity's decor view, and click and select act on the match.
 * Both then run the main looper, so posted work finishes before the test reads the result. status
 * and write are shortcuts for reading the Launcher's status line and writing fixture files.
 */
package ch.plum.theforest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Finds the Launcher's controls by their text, as a user does. */
final class Ui {

  private Ui() {}

  /**
   * Pre-order, with each parent before its children, so find returns the first match in layout
   * order.
   */
  static List<View> all(View v) {
    List<View> out = new ArrayList<>();
    out.add(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        out.addAll(all(((ViewGroup) v).getChildAt(i)));
      }
    }
    return out;
  }

  static <T extends TextView> T find(Activity a, Class<T> type, int res) {
    String s = a.getString(res);
    for (View v : all(a.getWindow().getDecorView())) {
      // Only an exact text match counts; text that merely contains s does not.
      if (type.isInstance(v) && s.contentEquals(((TextView) v).getText())) return type.cast(v);
    }
    // Thrown as AssertionError so that a missing control fails the test with its type and text.
    throw new AssertionError("no " + type.getSimpleName() + " " + s);
  }

  static void click(Activity a, int res) {
    find(a, TextView.class, res).performClick();
    idle();
  }

  /** The Spinner whose first item is the string res. */
  static Spinner spinner(Activity a, int res) {
    for (View v : all(a.getWindow().getDecorView())) {
      if (v instanceof Spinner
          && a.getString(res).equals(((Spinner) v).getAdapter().getItem(0))) return (Spinner) v;
    }
    throw new AssertionError("no spinner " + a.getString(res));
  }

  static void select(Activity a, int firstItem, int position) {
    spinner(a, firstItem).setSelection(position);
    idle();
  }

  /** The status line: the third line of the Launcher, under title and subtitle. */
  static String status(Activity a) {
    // Follows a fixed path: child 0 of content, then its child 0, then child 2. Any change to that
    // layout breaks this lookup.
    ViewGroup scroll = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(2)).getText().toString();
  }

  static void idle() {
    // Runs every task queued on the main looper that is due now.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static File write(File f, String text) throws IOException {
    // Creates any missing parent folders and overwrites an existing file.
    f.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return f;
  }
}
