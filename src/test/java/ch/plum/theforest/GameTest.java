/*
 * Runs the game activity under Robolectric on a 2400x1080 landscape screen: 2400 by 1080 dp at
 * mdpi, which is one pixel per dp. ShadowForestActivity takes the place of the native engine. Each
 * test starts the Launcher, presses Play and builds ForestActivity from the intent that Play
 * started. It then reads the engine's inputs from SDLActivity.arguments, SDLActivity.env and the
 * records in ShadowForestActivity.calls. Those records and the cursor flag are static, so setUp
 * resets them and installs the core game files before every test.
 */
package ch.plum.theforest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowForestActivity.class, qualifiers = "w2400dp-h1080dp-land-mdpi")
public class GameTest {

  @Before
  public void setUp() throws Exception {
    // The shadow's list and flag are static and would otherwise carry records and cursor state
    // over from the previous test.
    ShadowForestActivity.calls.clear();
    ShadowForestActivity.cursorShown = false;
    // Without the core files Play refuses to start, so every test here needs them in place.
    LauncherTest.gameFiles(Launcher.gameDir(org.robolectric.RuntimeEnvironment.getApplication()));
  }

  /** Starts the game as Play does, and returns what the engine was given. */
  static ActivityController<ForestActivity> play(Launcher l) {
    // Cleared first so the map holds only what this launch set. Otherwise a variable left out on a
    // second launch would still show the first launch's value.
    SDLActivity.env.clear();
    Ui.click(l, R.string.btn_play);
    Intent started = shadowOf(l).getNextStartedActivity();
    ActivityController<ForestActivity> game =
        Robolectric.buildActivity(ForestActivity.class, started).setup();
    // Runs the work the activity posted during setup before the caller inspects it.
    Ui.idle();
    return game;
  }

  @Test
  public void playHandsTheDefaultsToTheEngine() throws Exception {
    Launcher l = LauncherTest.start();
    // Each pair is a spinner's first item, which only identifies the spinner, and the position it
    // must show by default. So a default need not be position 0.
    int[][] shown = {{R.string.res_opt_native, 3}, {R.string.aspect_opt_full, 0},
        {R.string.vram_auto, 0}, {R.string.fps_cap_off, 4}, {R.string.cas_off, 0},
        {R.string.rumble_off, 3}, {R.string.dxvk_ver_192, 0}, {R.string.dxvk_async_off, 2},
        {R.string.dxvk_threads_2, 0}, {R.string.cpu_workers_4, 1}, {R.string.frame_queue_1, 0},
        {R.string.drv_opt_system, 0}};
    for (int[] s : shown) assertEquals(l.getString(s[0]), s[1], Ui.spinner(l, s[0]).getSelectedItemPosition());
    for (int cb : new int[] {R.string.cb_full_res, R.string.cb_fps_hud, R.string.cb_tbdr_safe,
                             R.string.cb_adreno_turbo, R.string.cb_fp16_frag}) {
      assertFalse(Ui.find(l, CheckBox.class, cb).isChecked());
    }
    // Perf log is the only one of these six checkboxes that starts checked.
    assertTrue(Ui.find(l, CheckBox.class, R.string.cb_perf_log).isChecked());

    ForestActivity game = play(l).get();
    File user = Launcher.userDir(game);
    // The engine gets exactly two arguments, in this order: the game directory, then the user
    // directory.
    assertArrayEquals(new String[] {Launcher.gameDir(game).getAbsolutePath(), user.getAbsolutePath()},
        SDLActivity.arguments);
    // Read as ISO-8859-1 so that every byte maps to one char, and the registry's binary parts
    // cannot break the text search.
    assertTrue(new String(Files.readAllBytes(new File(user, "registry.dat").toPath()),
        StandardCharsets.ISO_8859_1).contains("Quality_v016_Saved_h1580554892"));
    assertTrue(new File(user, "mono/lib/mono/4.5/README.txt").isFile());
    Map<String, String> env = SDLActivity.env;
    assertEquals(new File(game.getCacheDir(), "mesa_cache").getAbsolutePath(), env.get("TF_MESA_CACHE_DIR"));
    assertEquals("", env.get("DXVK_HUD"));
    assertEquals("1", env.get("HP_STUTTER"));
    assertEquals("0.00", env.get("HP_CAS_SHARPEN"));
    assertEquals("1", env.get("HP_MAX_FRAME_LATENCY"));
    assertEquals("gpl_async", env.get("TF_DXVK_ASYNC"));
    assertEquals("", env.get("W64_VRAM_MB"));
    assertEquals("3", env.get("TF_RUMBLE_MODE"));
    assertEquals("60", env.get("HP_FPS_CAP"));
    assertEquals("6", env.get("W64_NCPU"));
    // The default native preset on this 2400x1080 screen gives 1280x576, the same 20:9 shape as
    // the screen (2400/120 and 1280/64 are both 20).
    assertEquals("1280x576", env.get("W64_RENDER_SIZE"));
  }

  @Test
  public void changedSettingsReachTheEngine() {
    Launcher l = LauncherTest.start();
    Ui.find(l, CheckBox.class, R.string.cb_fps_hud).performClick();
    Ui.select(l, R.string.vram_auto, 3);
    Ui.select(l, R.string.frame_queue_1, 2);
    Ui.select(l, R.string.fps_cap_off, 0);
    Ui.select(l, R.string.cas_off, 3);
    Ui.select(l, R.string.rumble_off, 0);
    Ui.select(l, R.string.dxvk_ver_192, 1);
    Ui.select(l, R.string.aspect_opt_full, 1);
    Ui.select(l, R.string.res_opt_native, 5);
    play(l);
    Map<String, String> env = SDLActivity.env;
    assertEquals("fps", env.get("DXVK_HUD"));
    // VRAM position 3 gives 4096 MB.
    assertEquals("4096", env.get("W64_VRAM_MB"));
    assertEquals("3", env.get("HP_MAX_FRAME_LATENCY"));
    // Position 0 of the cap spinner leaves the variable out entirely, while the default position 4
    // sets it to 60.
    assertFalse(env.containsKey("HP_FPS_CAP"));
    assertEquals("1.00", env.get("HP_CAS_SHARPEN"));
    assertEquals("0", env.get("TF_RUMBLE_MODE"));
    // DXVK spinner position 1 selects backend 2.6.9.
    assertEquals("2.6.9", env.get("TF_DXVK_BACKEND"));
    // Aspect position 1 with resolution position 5 gives 960x544.
    assertEquals("960x544", env.get("W64_RENDER_SIZE"));

    // Full resolution wins over the preset; full screen with native leaves the size to the screen.
    Ui.find(l, CheckBox.class, R.string.cb_full_res).performClick();
    Ui.select(l, R.string.aspect_opt_full, 0);
    play(l);
    assertEquals("", SDLActivity.env.get("W64_RENDER_SIZE"));
  }

  @Test
  public void physicalPadKeysAndAxesGoToNativeSetHwPad() {
    ForestActivity game = play(LauncherTest.start()).get();
    // Each pad key returns true, so it is consumed before the rest of the system sees it.
    assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
    assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)));
    assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
    MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    coords[0].setAxisValue(MotionEvent.AXIS_X, 1f);
    coords[0].setAxisValue(MotionEvent.AXIS_Y, -1f);
    coords[0].setAxisValue(MotionEvent.AXIS_RY, 1f);
    coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
    coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, 0.5f);
    MotionEvent axes = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0,
        1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    assertTrue(game.dispatchGenericMotionEvent(axes));
    // Trace: A down sets button bit 4096, L2 down sets the left trigger to 255, and A up clears
    // 4096. The axis event then sends hat-x -1 as button 4, right trigger 0.5 as 128, X 1 as
    // 32767, Y -1 as 32767 and RY 1 as -32767. So both vertical axes flip sign, and L2 stays held
    // at 255.
    assertEquals(Arrays.asList("hw 4096 0 0 0 0 0 0", "hw 4096 255 0 0 0 0 0",
        "hw 0 255 0 0 0 0 0", "hw 4 255 128 32767 32767 0 -32767"), ShadowForestActivity.calls);
    assertTrue(ForestActivity.hasHwPad());
  }

  private static MotionEvent touch(int action, float[]... points) {
    // Pointer ids follow array order, so points[i] is both pointer id i and pointer index i.
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
    for (int i = 0; i < points.length; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
    }
    return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, points.length, props, coords,
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  private static PadView pad(ForestActivity game) {
    // The content root holds a layout whose child at index 1 is the PadView; the test looks at no
    // other child.
    ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    return (PadView) layout.getChildAt(1);
  }

  @Test
  public void touchControlsSendThePadStateAndLetOtherTouchesThrough() {
    ForestActivity game = play(LauncherTest.start()).get();
    PadView pad = pad(game);
    // Left stick centre (0.30h, 0.70h) and A (w - 0.30h, 0.84h) on a 2400x1080 view.
    float[] stick = {324f, 756f}, up = {324f, 356f}, a = {2076f, 907f};
    // Pointer index 1 is packed into the action, so the POINTER_DOWN and POINTER_UP below refer to
    // the finger on A.
    int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    assertTrue(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, stick)));
    assertTrue(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, up)));
    assertTrue(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, up, a)));
    assertTrue(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, up, a)));
    assertTrue(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, up)));
    // Five events give four records. The down at the stick centre records nothing, and the 400 px
    // move up gives ly 32767. The second finger on A adds 4096, lifting it clears that again, and
    // the final up zeroes the stick.
    assertEquals(Arrays.asList("pad 0 0 0 0 32767 0 0", "pad 4096 0 0 0 32767 0 0",
        "pad 0 0 0 0 32767 0 0", "pad 0 0 0 0 0 0 0"), ShadowForestActivity.calls);

    // A touch on no control is not consumed; with the game's cursor shown it is also a tap.
    ShadowForestActivity.calls.clear();
    ShadowForestActivity.cursorShown = true;
    // This down at mid-screen hits no control, so it is returned unconsumed. Because the cursor is
    // shown, it is also recorded as a tap at the same coordinates.
    assertFalse(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[] {1200f, 500f})));
    assertEquals(Arrays.asList("tap 1200.0 500.0"), ShadowForestActivity.calls);

    // With a physical pad in use, the controls are off.
    ShadowForestActivity.calls.clear();
    // Any pad key, even a release, turns the touch controls off.
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
    assertFalse(pad.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, a)));
    // The single record is the hw call from the B key; the touch on A adds none.
    assertEquals(1, ShadowForestActivity.calls.size());
  }

  @Test
  public void capturedMouseMovesLooksClicksAndScrolls() {
    PadView pad = pad(play(LauncherTest.start()).get());
    // This captured move carries 5 and -3 as its x and y, and both records below pass them through
    // unchanged.
    MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, -3f, 0);
    // setUp hid the cursor, so this move goes to look. Once the cursor is shown, the same event
    // moves the cursor without clicking.
    assertTrue(pad.handleCapturedPointerEvent(move));
    ShadowForestActivity.cursorShown = true;
    assertTrue(pad.handleCapturedPointerEvent(move));
    MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_PRESS, 0f, 0f, 0);
    press.setActionButton(MotionEvent.BUTTON_SECONDARY);
    assertTrue(pad.handleCapturedPointerEvent(press));
    MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
    assertTrue(pad.handleCapturedPointerEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL,
        1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE_RELATIVE, 0)));
    // The secondary button arrives in the engine as button 3, and the scroll value of -1 reaches
    // it unchanged.
    assertEquals(Arrays.asList("look 5.0 -3.0", "move 5.0 -3.0 false", "button 3 true",
        "wheel -1"), ShadowForestActivity.calls);
  }

  @Test
  public void rumbleDrivesTheVibratorAndPauseStopsIt() {
    ActivityController<ForestActivity> game = play(LauncherTest.start());
    ShadowVibrator vibrator = shadowOf(game.get().getSystemService(Vibrator.class));
    // The strength pair 40000 and 10000 starts a 180 ms vibration.
    ForestActivity.onNativeRumble(40000, 10000);
    assertTrue(vibrator.isVibrating());
    assertEquals(180, vibrator.getMilliseconds());
    // Pausing the game cancels the vibration that is running.
    game.pause();
    assertTrue(vibrator.isCancelled());
  }
}
