package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for SDL's Java layer and its native side, which are not part of this project. It builds
 * the layout that SDL builds, tries to load the engine libraries, asks for the arguments as SDL's
 * native main would, and keeps what nativeSetenv is given where a run can read it (what the engine
 * would see). It has only the members that ForestActivity uses.
 */
public class SDLActivity extends Activity {

  private static final String TAG = "SDL";

  /** The game's drawing surface. */
  protected static SurfaceView mSurface;
  /** The content view, holding mSurface. */
  protected static ViewGroup mLayout;

  /** The environment the engine would see. */
  public static final Map<String, String> env = new HashMap<>();
  /** What getArguments() returned to the (absent) native main. */
  public static String[] arguments;

  protected String[] getLibraries() {
    return new String[] { "SDL3", "main" };
  }

  protected String[] getArguments() {
    return new String[0];
  }

  public static void nativeSetenv(String name, String value) {
    env.put(name, value);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      for (String lib : getLibraries()) System.loadLibrary(lib);
    } catch (Throwable t) {
      Log.w(TAG, "engine libraries not loaded: " + t);
    }
    mSurface = new SurfaceView(this);
    mLayout = new RelativeLayout(this);
    mLayout.addView(mSurface);
    setContentView(mLayout);
    // SDL's native main asks for the arguments when it starts the game.
    arguments = getArguments();
  }
}
