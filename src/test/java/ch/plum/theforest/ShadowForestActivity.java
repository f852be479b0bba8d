/*
 * Takes the place of ForestActivity's native methods in GameTest. Each input call is appended to
 * the static calls list as its name and its arguments joined by spaces. nativeCursorShown returns
 * the static cursorShown flag that a test sets. Both fields outlive a single test, so
 * GameTest.setUp resets them.
 */
package ch.plum.theforest;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Records ForestActivity's calls into the engine, which is absent here. */
@Implements(ForestActivity.class)
public class ShadowForestActivity extends ShadowActivity {

  /**
   * Floats are written in Java's string form, such as "5.0" and "1200.0", and the expected records
   * match that form.
   */
  static final List<String> calls = new ArrayList<>();
  static boolean cursorShown;

  @Implementation
  public static void nativeSetPad(int b, int lt, int rt, int lx, int ly, int rx, int ry) {
    calls.add("pad " + b + " " + lt + " " + rt + " " + lx + " " + ly + " " + rx + " " + ry);
  }

  @Implementation
  public static void nativeSetHwPad(int b, int lt, int rt, int lx, int ly, int rx, int ry) {
    calls.add("hw " + b + " " + lt + " " + rt + " " + lx + " " + ly + " " + rx + " " + ry);
  }

  @Implementation
  public static boolean nativeCursorShown() {
    return cursorShown;
  }

  @Implementation
  public static void nativeTap(float x, float y) {
    calls.add("tap " + x + " " + y);
  }

  @Implementation
  public static void nativeMouseMove(float dx, float dy, boolean click) {
    calls.add("move " + dx + " " + dy + " " + click);
  }

  @Implementation
  public static void nativeLook(float dx, float dy) {
    calls.add("look " + dx + " " + dy);
  }

  @Implementation
  public static void nativeMouseButton(int button, boolean down) {
    calls.add("button " + button + " " + down);
  }

  @Implementation
  public static void nativeMouseWheel(int delta) {
    calls.add("wheel " + delta);
  }
}
