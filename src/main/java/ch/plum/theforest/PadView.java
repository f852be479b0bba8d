/*
 * Draws the on-screen pad and turns touches into one pad state. Each pointer that lands on a
 * control is tracked in held until it lifts, and a stick follows its pointer. After each touch
 * event, publish folds held buttons, triggers and both sticks' deflections into seven ints and
 * sends them to nativeSetPad only when they change. Control positions are recomputed from
 * height-relative fractions in onSizeChanged, so the layout scales with the view. While
 * ForestActivity reports a hardware pad the view draws nothing and passes every touch on; mouse
 * input captured on the game surface goes through handleCapturedPointerEvent.
 */
package ch.plum.theforest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Virtual gamepad drawn over the game surface. Its state uses the physical pad's units and bits
 * (ForestActivity.mapGamepadKey, dispatchGenericMotionEvent) and goes to nativeSetPad. Touches on
 * no control fall through to the SDL surface; a mouse captured on that surface is handled too.
 */
final class PadView extends View {

  /**
   * The kind decides how a held control enters the state: BUTTON ORs its bit into the mask, a
   * trigger sets full pull, and a stick reports its deflection.
   */
  private static final int BUTTON = 0, STICK_L = 1, STICK_R = 2, TRIGGER_L = 3, TRIGGER_R = 4;

  /** A control; its place is in units of the view's height, from the left edge, centre or right edge. */
  private static final class Control {
    final String label;
    /**
     * anchor sets the x origin at anchor*width/2, that is 0 for the left edge, 1 for the centre
     * and 2 for the right edge; bit is used by BUTTON controls only.
     */
    final int kind, bit, anchor;
    final float fx, fy, fr;
    /**
     * Pixel centre and radius, set in onSizeChanged.
     */
    float cx, cy, r;
    /** Stick deflection, -1..1 with up positive. */
    float sx, sy;

    Control(String label, int kind, int bit, int anchor, float fx, float fy, float fr) {
      this.label = label;
      this.kind = kind;
      this.bit = bit;
      this.anchor = anchor;
      this.fx = fx;
      this.fy = fy;
      this.fr = fr;
    }
  }

  /**
   * The listed order is also the hit-test order, so where circles overlap the earlier control
   * takes the touch.
   */
  private final Control[] controls = {
    new Control("L", STICK_L, 0, 0, 0.30f, 0.70f, 0.17f),
    new Control("R", STICK_R, 0, 2, -0.76f, 0.74f, 0.15f),
    new Control("\u2191", BUTTON, 1, 0, 0.66f, 0.60f, 0.065f),
    new Control("\u2193", BUTTON, 2, 0, 0.66f, 0.88f, 0.065f),
    new Control("\u2190", BUTTON, 4, 0, 0.54f, 0.74f, 0.065f),
    new Control("\u2192", BUTTON, 8, 0, 0.78f, 0.74f, 0.065f),
    new Control("A", BUTTON, 4096, 2, -0.30f, 0.84f, 0.075f),
    new Control("B", BUTTON, 8192, 2, -0.16f, 0.70f, 0.075f),
    new Control("X", BUTTON, 16384, 2, -0.44f, 0.70f, 0.075f),
    new Control("Y", BUTTON, 32768, 2, -0.30f, 0.56f, 0.075f),
    new Control("LB", BUTTON, 256, 0, 0.14f, 0.34f, 0.08f),
    new Control("RB", BUTTON, 512, 2, -0.14f, 0.34f, 0.08f),
    new Control("LT", TRIGGER_L, 0, 0, 0.14f, 0.14f, 0.08f),
    new Control("RT", TRIGGER_R, 0, 2, -0.14f, 0.14f, 0.08f),
    new Control("Back", BUTTON, 32, 1, -0.12f, 0.08f, 0.055f),
    new Control("Start", BUTTON, 16, 1, 0.12f, 0.08f, 0.055f),
  };

  /** The control each pointer holds, by pointer id. */
  private final Map<Integer, Control> held = new HashMap<>();
  /**
   * The last state sent: the buttons mask, the left and right triggers (0 or 255), then left x,
   * left y, right x and right y in -32767..32767. It starts all zero, so a resting pad is not sent
   * first.
   */
  private int[] sent = new int[7];
  private View gameSurface;
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

  PadView(Context ctx) {
    super(ctx);
    text.setColor(0xFFFFFFFF);
    text.setTextAlign(Paint.Align.CENTER);
  }

  void setGameSurface(View surface) {
    gameSurface = surface;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    for (Control c : controls) {
      // With w 2400 and h 1080, R (anchor 2, fx -0.76, fy 0.74, fr 0.15) lands at x 2400 - 820.8 =
      // 1579.2 and y 799.2, with radius 162.
      c.cx = c.anchor * w / 2f + c.fx * h;
      c.cy = c.fy * h;
      c.r = c.fr * h;
    }
    text.setTextSize(h * 0.04f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (ForestActivity.hasHwPad()) return;
    for (Control c : controls) {
      boolean down = held.containsValue(c);
      fill.setColor(down ? 0xCC1E88E5 : 0x80404040);
      canvas.drawCircle(c.cx, c.cy, c.r, fill);
      float x = c.cx, y = c.cy;
      if (c.kind == STICK_L || c.kind == STICK_R) {
        // The knob, moved by the deflection (up positive).
        x += c.sx * c.r;
        y -= c.sy * c.r;
        fill.setColor(down ? 0xFF1565C0 : 0xC0606060);
        canvas.drawCircle(x, y, c.r * 0.45f, fill);
      }
      // Shifting the baseline by half of ascent plus descent centres the label vertically on x, y.
      canvas.drawText(c.label, x, y - (text.ascent() + text.descent()) / 2, text);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // With a hardware pad every touch is refused and goes on to the view below.
    if (ForestActivity.hasHwPad()) return false;
    int action = e.getActionMasked();
    int i = e.getActionIndex();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        Control c = hit(e.getX(i), e.getY(i));
        if (c == null) {
          // A touch on no control becomes a tap on the game only while the game shows its cursor.
          if (cursorShown()) tap(e.getX(i), e.getY(i));
          // Not consumed, so the touch reaches the SDL surface below.
          if (action == MotionEvent.ACTION_DOWN) return false;
          // A later finger that misses is still consumed, because this view already owns the
          // gesture from its first finger; it is not tracked.
          break;
        }
        // Keyed by pointer id rather than index, since indices shift as other fingers lift.
        held.put(e.getPointerId(i), c);
        move(c, e.getX(i), e.getY(i));
        break;
      }
      case MotionEvent.ACTION_MOVE:
        // MOVE carries every pointer, so each one found in held is moved.
        for (int k = 0; k < e.getPointerCount(); k++) {
          Control c = held.get(e.getPointerId(k));
          if (c != null) move(c, e.getX(k), e.getY(k));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // remove gives null for a pointer on no control, which release ignores.
        release(held.remove(e.getPointerId(i)));
        break;
      case MotionEvent.ACTION_CANCEL:
        for (Control c : held.values()) release(c);
        held.clear();
        break;
      default:
        break;
    }
    // Every consumed event republishes; publish itself drops unchanged states.
    publish();
    invalidate();
    return true;
  }

  private Control hit(float x, float y) {
    for (Control c : controls) {
      if (Math.hypot(x - c.cx, y - c.cy) <= c.r) return c;
    }
    return null;
  }

  private static void move(Control c, float x, float y) {
    if (c.kind != STICK_L && c.kind != STICK_R) return;
    // Offsets are measured in radii with y flipped so that up is positive, and a vector past the
    // rim is scaled back to length 1. With r 162, a touch 243 px to the right gives 1.5, then 1.0;
    // a diagonal (1, 1) becomes about (0.707, 0.707).
    float dx = (x - c.cx) / c.r, dy = (c.cy - y) / c.r;
    float len = (float) Math.hypot(dx, dy);
    if (len > 1f) {
      dx /= len;
      dy /= len;
    }
    c.sx = dx;
    c.sy = dy;
  }

  private static void release(Control c) {
    if (c == null) return;
    // Sticks spring back to centre; buttons and triggers hold no state and simply leave held.
    c.sx = 0;
    c.sy = 0;
  }

  /** Sends the held controls as one pad state when it differs from the last one sent. */
  private void publish() {
    int[] s = new int[7];
    for (Control c : held.values()) {
      // Bits are ORed, so several held buttons combine into one mask.
      if (c.kind == BUTTON) s[0] |= c.bit;
      else if (c.kind == TRIGGER_L) s[1] = 255;
      else if (c.kind == TRIGGER_R) s[2] = 255;
    }
    // Sticks are read from every control, held or not, so a released stick reports 0; a deflection
    // of 0.5 gives round(16383.5) = 16384.
    for (Control c : controls) {
      if (c.kind == STICK_L) {
        s[3] = Math.round(c.sx * 32767f);
        s[4] = Math.round(c.sy * 32767f);
      } else if (c.kind == STICK_R) {
        s[5] = Math.round(c.sx * 32767f);
        s[6] = Math.round(c.sy * 32767f);
      }
    }
    if (Arrays.equals(s, sent)) return;
    sent = s;
    try {
      // Without the native library the call throws UnsatisfiedLinkError, which is swallowed so the
      // pad can run before the engine loads.
      ForestActivity.nativeSetPad(s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
    } catch (UnsatisfiedLinkError ignored) {
      // Engine not loaded.
    }
  }

  private static boolean cursorShown() {
    try {
      return ForestActivity.nativeCursorShown();
    } catch (UnsatisfiedLinkError e) {
      // Without the engine the cursor counts as hidden, so missed touches send no taps.
      return false;
    }
  }

  /** A tap, in the game surface's own coordinates (it is smaller than this view in 16:9 mode). */
  private void tap(float x, float y) {
    View s = gameSurface;
    if (s != null) {
      // getLeft and getTop are parent-relative, so the difference is the surface's offset from
      // this view when both share a parent. A surface at left 240 turns x 500 on this view into
      // 260.
      x -= s.getLeft() - getLeft();
      y -= s.getTop() - getTop();
    }
    try {
      ForestActivity.nativeTap(x, y);
    } catch (UnsatisfiedLinkError ignored) {
      // Engine not loaded.
    }
  }

  /** A mouse captured on the game surface: moves, buttons (SDL's numbering) and the wheel. */
  boolean handleCapturedPointerEvent(MotionEvent e) {
    try {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          // With the cursor shown, motion moves the cursor; otherwise it turns the view through
          // nativeLook. Captured mouse events carry relative motion in getX and getY.
          if (cursorShown()) ForestActivity.nativeMouseMove(e.getX(), e.getY(), false);
          else ForestActivity.nativeLook(e.getX(), e.getY());
          return true;
        case MotionEvent.ACTION_BUTTON_PRESS:
        case MotionEvent.ACTION_BUTTON_RELEASE: {
          int b = e.getActionButton();
          // Secondary becomes 3 and tertiary becomes 2; primary and any other button become 1.
          int button = b == MotionEvent.BUTTON_SECONDARY ? 3 : b == MotionEvent.BUTTON_TERTIARY ? 2 : 1;
          ForestActivity.nativeMouseButton(button,
              e.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS);
          return true;
        }
        case MotionEvent.ACTION_SCROLL: {
          float v = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
          // Only vertical scroll is handled, reduced to one notch up or down; a zero value is
          // reported as not handled.
          if (v == 0) return false;
          ForestActivity.nativeMouseWheel(v > 0 ? 1 : -1);
          return true;
        }
        default:
          return false;
      }
    } catch (UnsatisfiedLinkError e2) {
      // Without the engine the event is reported as not handled.
      return false;
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Pointer capture ends when the window loses focus, so it is requested again each time focus
    // returns.
    if (hasWindowFocus && gameSurface != null) gameSurface.requestPointerCapture();
  }
}
