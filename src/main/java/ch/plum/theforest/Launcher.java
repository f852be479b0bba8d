/*
 * Builds the start screen in code as one scrolling column of text views, buttons, spinners and
 * check boxes, each setting written straight to the "theforest" preferences that ForestActivity
 * reads at launch. Imports of game data go through GameImporter on a worker thread started by
 * startImport. The live importer is held in a volatile field so Cancel and onDestroy can stop it,
 * and each result is posted back to the UI thread to update the status line. File pickers return
 * through onActivityResult, told apart by the REQ_* codes. The driver section pairs a spinner over
 * AdrenoDriverManager's modes with the GPU name, read once through a throwaway EGL context, to
 * decide whether to show a warning.
 */
package ch.plum.theforest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.lorvolin.peninsula.Entry;

/**
 * Start screen: installs the game's files, tunes the settings that ForestActivity hands to the
 * engine, and starts the game.
 */
public class Launcher extends Activity {

  private static final String TAG = "TheForest";
  /** Preference holding the render resolution preset. */
  static final String PREF_RES_PRESET = "res_preset";
  /** The preset whose render width is ForestActivity.RENDER_MAX (1280). */
  private static final String DEFAULT_RES_PRESET = "720p";
  /** Where the installed game came from: "hub" (GameImporter.HUB_FALLBACK) or "imported". */
  private static final String PREF_SOURCE = "game_source";
  /** The engine's JIT cache folder and its log file, both in the user dir. */
  private static final String JIT_CACHE = "jit_cache";
  private static final String LOG_FILE = "theforest.log";
  /**
   * Request codes that onActivityResult uses to tell the folder picker, the pack picker and the
   * driver picker apart.
   */
  private static final int REQ_TREE = 1, REQ_PACK = 2, REQ_DRIVER = 3;

  private SharedPreferences prefs;
  private LinearLayout box;
  /**
   * status shows state() or the last result; progress shows the running import's percentage and is
   * emptied when the import ends.
   */
  private TextView status, progress, drvStatus, drvWarn;
  private Button cancel;
  /**
   * Set by addDriverSection before drvWarn exists, so whenever showDriverWarning gets past its
   * null check this is already filled.
   */
  private String gpu;
  /**
   * The running import, or null when none runs; set by startImport and reset to null once the
   * worker's result reaches the UI thread.
   */
  private volatile GameImporter importer;

  /** The Windows-side user dir, where registry.dat lives. */
  static File userDir(Context ctx) {
    return new File(ctx.getFilesDir(), "user");
  }

  /** Where the game's files are installed. */
  static File gameDir(Context ctx) {
    return new File(ctx.getFilesDir(), "game");
  }

  /** Copies the Mono BCL, shipped as assets under mono/, into the user dir where it is missing. */
  static void ensureMonoBcl(Context ctx, File user) {
    copyAssets(ctx.getAssets(), "mono", user);
  }

  /**
   * Walks the asset tree depth-first: a path that lists children is a folder and is recursed into,
   * and any other path is copied to the same relative path under user, so mono/x lands at
   * user/mono/x. Files already present are kept as they are. A failed copy is logged for that path
   * only and its siblings still copy, since each recursive call catches its own IOException.
   */
  private static void copyAssets(AssetManager am, String path, File user) {
    try {
      String[] kids = am.list(path);
      if (kids != null && kids.length > 0) {
        for (String k : kids) copyAssets(am, path + "/" + k, user);
        return;
      }
      File out = new File(user, path);
      if (out.isFile()) return;
      // Creates whatever parent folders the asset's relative path needs.
      out.getParentFile().mkdirs();
      try (InputStream in = am.open(path); OutputStream os = new FileOutputStream(out)) {
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) os.write(b, 0, n);
      }
    } catch (IOException e) {
      Log.w(TAG, "Mono BCL copy failed: " + path, e);
    }
  }

  /** The render preset ForestActivity sizes the render by; full_res forces "native". */
  static String resolveResPreset(SharedPreferences prefs) {
    // The full_res box overrides the spinner: while it is ticked the stored preset is ignored, and
    // with neither set the 720p default applies.
    if (prefs.getBoolean("full_res", false)) return "native";
    return prefs.getString(PREF_RES_PRESET, DEFAULT_RES_PRESET);
  }

  /** Deletes what dir holds and keeps dir; true when there was something. */
  static boolean deleteContents(File dir) {
    File[] kids = dir.listFiles();
    // listFiles gives null when dir is missing or not a folder, which counts as nothing to delete.
    if (kids == null) return false;
    for (File k : kids) {
      // Folders are emptied first because File.delete removes a folder only when it is empty.
      if (k.isDirectory()) deleteContents(k);
      k.delete();
    }
    // The result counts entries found, not entries removed, so a failed delete still reports true.
    return kids.length > 0;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Entry.onCreated(this);
    prefs = getSharedPreferences("theforest", MODE_PRIVATE);
    box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    // 16 dp converted to pixels; at density 2.75 this is 44.
    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    box.setPadding(pad, pad, pad, pad);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(box);
    setContentView(scroll);

    text(R.string.app_name).setTextSize(24);
    text(BuildConfig.LAZY_JIT ? R.string.subtitle_lazy : R.string.subtitle_aot);
    // text(0) gives an empty view that later setText calls fill.
    status = text(0);
    progress = text(0);
    cancel = button(android.R.string.cancel, v -> cancelImport());
    // Cancel is shown only while startImport has an import running.
    cancel.setVisibility(View.GONE);

    button(R.string.btn_play, v -> play());
    button(R.string.btn_import_folder, v ->
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE));
    button(R.string.btn_import_pack, v -> importPack());
    // The status reports only whether QualityPreset.applyMobilePreset returned true.
    button(R.string.btn_mobile_preset, v -> status.setText(
        QualityPreset.applyMobilePreset(userDir(this))
            ? R.string.status_preset_applied : R.string.status_preset_failed));
    button(R.string.btn_clear_cache, v -> {
      // The message is the same whether or not mesa_cache held anything, unlike the JIT cache
      // button below, which uses deleteContents' result.
      deleteContents(new File(getCacheDir(), "mesa_cache"));
      status.setText(R.string.status_cache_cleared);
    });
    button(R.string.btn_clear_jit_cache, v -> status.setText(
        deleteContents(new File(userDir(this), JIT_CACHE))
            ? R.string.status_jit_cache_cleared : R.string.status_jit_cache_empty));
    button(R.string.btn_view_log, v -> showLog());

    addSettings();
    addDriverSection();
    text(R.string.help_text);
    status.setText(state());
  }

  @Override
  protected void onDestroy() {
    // Stops a running import so its worker does not outlive the screen.
    cancelImport();
    super.onDestroy();
  }

  private TextView text(int res) {
    TextView t = new TextView(this);
    if (res != 0) t.setText(res);
    box.addView(t);
    return t;
  }

  private Button button(int res, View.OnClickListener l) {
    Button b = new Button(this);
    b.setText(res);
    b.setOnClickListener(l);
    box.addView(b);
    return b;
  }

  // ------------------------------------------------------------------
  // Status, Play and the imports
  // ------------------------------------------------------------------

  private File findPack() {
    // Looks for a game pack in the app's external files dir or in HUB_FALLBACK; null when none is
    // found.
    return GameImporter.findPack(getExternalFilesDir(null), GameImporter.HUB_FALLBACK);
  }

  /** Whether the game is installed and from where, or where game data can come from. */
  private String state() {
    // An installed game takes precedence over a found pack. The source reads as hub only when
    // PREF_SOURCE is exactly "hub", so a missing value shows as imported.
    if (GameImporter.installed(gameDir(this))) {
      return getString(R.string.status_ready_to_play, getString(
          "hub".equals(prefs.getString(PREF_SOURCE, ""))
              ? R.string.status_source_hub : R.string.status_source_imported));
    }
    File pack = findPack();
    return pack != null ? getString(R.string.status_data_found, pack.getPath())
                        : getString(R.string.status_no_data);
  }

  private void play() {
    if (GameImporter.installed(gameDir(this))) {
      startActivity(new Intent(this, ForestActivity.class));
    } else {
      status.setText(R.string.status_no_data);
    }
  }

  private void recordSource(String source) {
    prefs.edit().putString(PREF_SOURCE, source).apply();
  }

  private void cancelImport() {
    // Copied to a local so that the field being set to null between the check and the call cannot
    // cause a null dereference.
    GameImporter imp = importer;
    if (imp != null) imp.cancel();
  }

  private interface Job {
    GameImporter.Result run(GameImporter imp) throws IOException;
  }

  /** Runs an import on a worker thread, with its progress and result on the screen. */
  private void startImport(int progressRes, Job job) {
    // Progress updates are posted to the UI thread. The percentage is done*100/total, or 0 while
    // total is 0, so 50 of 200 shows 25; speed is divided by a million, so 2,500,000 shows as 2.5.
    GameImporter imp = new GameImporter(this, gameDir(this), (file, done, total, speed) ->
        runOnUiThread(() -> progress.setText(getString(progressRes, file,
            total > 0 ? (int) (done * 100 / total) : 0, speed / 1e6))));
    // Stored before the thread starts, so Cancel works from the first moment.
    importer = imp;
    cancel.setVisibility(View.VISIBLE);
    new Thread(() -> {
      GameImporter.Result r;
      try {
        // An IOException becomes a failed Result carrying the imp_failed text, so success and
        // failure share the same UI path below.
        r = job.run(imp);
      } catch (IOException e) {
        r = new GameImporter.Result(false, getString(R.string.imp_failed, e.getMessage()));
      }
      // Read here because r is reassigned and so cannot be captured by the lambda.
      String message = r.message;
      runOnUiThread(() -> {
        // Back on the UI thread the import is forgotten, Cancel is hidden, and the result is shown
        // above a fresh state(), which now reflects what was installed.
        importer = null;
        cancel.setVisibility(View.GONE);
        progress.setText("");
        status.setText(message + "\n" + state());
      });
    }, "import").start();
  }

  private void importPack() {
    File pack = findPack();
    if (pack != null) {
      // A pack whose parent folder equals HUB_FALLBACK is recorded as "hub" and any other as
      // "imported". recordSource is handed to extractPack as a callback rather than called here.
      String source = GameImporter.HUB_FALLBACK.equals(pack.getParentFile()) ? "hub" : "imported";
      startImport(R.string.progress_extracting,
          imp -> imp.extractPack(pack, () -> recordSource(source)));
      return;
    }
    // No pack was found, so the user picks a zip; the choice returns as REQ_PACK.
    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), REQ_PACK);
  }

  private void openPack(Uri uri) {
    ParcelFileDescriptor pfd;
    try {
      // Opened on the UI thread, so a refused URI is reported at once rather than from the worker.
      pfd = getContentResolver().openFileDescriptor(uri, "r");
    } catch (Exception e) {
      status.setText(getString(R.string.status_pack_unreadable_err, e.getMessage()));
      return;
    }
    if (pfd == null) {
      status.setText(R.string.status_pack_unreadable);
      return;
    }
    startImport(R.string.progress_extracting, imp -> {
      // The stream takes ownership of pfd, so closing it when extraction returns or throws also
      // closes the descriptor; extraction reads through its FileChannel.
      try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
        return imp.extractPack(in.getChannel(), () -> recordSource("imported"));
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled pickers and results without a URI are ignored for every request code.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (requestCode == REQ_TREE) {
      // A folder copy records "imported" only on success, so a failed copy leaves the earlier
      // source in place.
      startImport(R.string.progress_copying, imp -> {
        GameImporter.Result r = imp.importTree(uri);
        if (r.ok) recordSource("imported");
        return r;
      });
    } else if (requestCode == REQ_PACK) {
      openPack(uri);
    } else if (requestCode == REQ_DRIVER) {
      // The driver package is read and checked right here, not through startImport, so it has no
      // progress line and no Cancel. Its IOException message is already the drv_err_* text to
      // show.
      try {
        drvStatus.setText(getString(R.string.drv_status_imported,
            AdrenoDriverManager.importPackage(this, uri)));
      } catch (IOException e) {
        drvStatus.setText(getString(R.string.drv_status_failed, e.getMessage()));
      }
    }
  }

  private void showLog() {
    File log = new File(userDir(this), LOG_FILE);
    String body = "";
    try {
      // Read whole; a missing or unreadable log leaves body empty, and the dialog then shows
      // log_empty.
      body = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // No log yet.
    }
    // A final copy for the lambdas, which cannot capture body because it is reassigned.
    String text = body;
    new AlertDialog.Builder(this)
        .setTitle(R.string.log_title)
        .setMessage(text.isEmpty() ? getString(R.string.log_empty) : text)
        .setNeutralButton(R.string.log_btn_clear, (d, w) -> {
          // Opening the file for writing truncates it to zero bytes; nothing is written.
          try (FileOutputStream out = new FileOutputStream(log)) {
            status.setText(R.string.log_cleared);
          } catch (IOException e) {
            Log.w(TAG, "log clear failed", e);
          }
        })
        .setNegativeButton(R.string.log_btn_copy, (d, w) -> {
          // Copies the text as read when the dialog opened, not the log's current content.
          getSystemService(ClipboardManager.class)
              .setPrimaryClip(ClipData.newPlainText(getString(R.string.log_title), text));
          status.setText(R.string.log_copied);
        })
        .setPositiveButton(R.string.log_btn_close, null)
        .show();
  }

  // ------------------------------------------------------------------
  // Settings: one control per preference that ForestActivity.onCreate reads, with its defaults
  // ------------------------------------------------------------------

  private void addSettings() {
    text(R.string.disp_label);
    // Names and values are parallel arrays, and the Java type of each value decides how spinner
    // stores it: Strings for most keys, Floats for cas_sharpen, Integers for rumble_mode and
    // frame_queue.
    spinner(0, PREF_RES_PRESET,
        new int[] {R.string.res_opt_native, R.string.res_opt_1080p, R.string.res_opt_900p,
                   R.string.res_opt_720p, R.string.res_opt_640p, R.string.res_opt_540p},
        new Object[] {"native", "1080p", "900p", "720p", "640p", "540p"}, DEFAULT_RES_PRESET);
    check(R.string.cb_full_res, "full_res", false);
    spinner(0, "aspect_mode", new int[] {R.string.aspect_opt_full, R.string.aspect_opt_16_9},
        new Object[] {"full", "16_9"}, "full");
    spinner(R.string.vram_label, "vram_mb",
        new int[] {R.string.vram_auto, R.string.vram_2048, R.string.vram_3072, R.string.vram_4096,
                   R.string.vram_6144},
        new Object[] {"auto", "2048", "3072", "4096", "6144"}, "auto");
    // An empty fps_cap leaves HP_FPS_CAP unset: no cap.
    spinner(R.string.fps_cap_label, "fps_cap",
        new int[] {R.string.fps_cap_off, R.string.fps_cap_30, R.string.fps_cap_45,
                   R.string.fps_cap_48, R.string.fps_cap_60},
        new Object[] {"", "30", "45", "48", "60"}, "60");
    // Stored with putFloat, so cas_sharpen is a float preference, not a string.
    spinner(R.string.cas_label, "cas_sharpen",
        new int[] {R.string.cas_off, R.string.cas_low, R.string.cas_med, R.string.cas_crisp},
        new Object[] {0.0f, 0.3f, 0.6f, 1.0f}, 0.0f);
    check(R.string.cb_fps_hud, "fps_hud", false);

    text(R.string.perf_label);
    // Integers 0 to 3, stored with putInt.
    spinner(R.string.rumble_label, "rumble_mode",
        new int[] {R.string.rumble_off, R.string.rumble_pad, R.string.rumble_phone,
                   R.string.rumble_both},
        new Object[] {0, 1, 2, 3}, 3);
    check(R.string.cb_perf_log, "perf_log", true);
    check(R.string.cb_tbdr_safe, "tbdr_safe", false);
    check(R.string.cb_adreno_turbo, "adreno_turbo", false);
    check(R.string.cb_fp16_frag, "fp16_frag", false);
    spinner(R.string.dxvk_ver_label, "dxvk_ver",
        new int[] {R.string.dxvk_ver_192, R.string.dxvk_ver_269},
        new Object[] {"1.9.2", "2.6.9"}, "1.9.2");
    spinner(R.string.dxvk_async_label, "dxvk_async",
        new int[] {R.string.dxvk_async_off, R.string.dxvk_async_only, R.string.dxvk_async_gpl},
        new Object[] {"off", "async", "gpl_async"}, "gpl_async");
    spinner(R.string.dxvk_threads_label, "dxvk_threads",
        new int[] {R.string.dxvk_threads_2, R.string.dxvk_threads_4},
        new Object[] {"2", "4"}, "2");
    spinner(R.string.cpu_workers_label, "cpu_workers",
        new int[] {R.string.cpu_workers_4, R.string.cpu_workers_6},
        new Object[] {"4", "6"}, "6");
    spinner(R.string.frame_queue_label, "frame_queue",
        new int[] {R.string.frame_queue_1, R.string.frame_queue_2, R.string.frame_queue_3},
        new Object[] {1, 2, 3}, 1);
  }

  /** A Spinner showing the stored value (or def) that writes a choice at once, typed as values. */
  private void spinner(int label, String key, int[] names, Object[] values, Object def) {
    // A label of 0 means no caption line.
    if (label != 0) text(label);
    String[] items = new String[names.length];
    for (int i = 0; i < names.length; i++) items[i] = getString(names[i]);
    Spinner sp = new Spinner(this);
    sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
    // getAll returns the stored object with its own type, and indexOf compares with equals. A
    // value stored under another type, such as Integer 2 against String "2", or an unknown value
    // finds no match, and Math.max then selects the first item.
    Object cur = prefs.getAll().get(key);
    sp.setSelection(Math.max(0, Arrays.asList(values).indexOf(cur != null ? cur : def)));
    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The put method follows the value's runtime type; anything that is neither Integer nor
        // Float is cast to String.
        Object v = values[position];
        SharedPreferences.Editor e = prefs.edit();
        if (v instanceof Integer) e.putInt(key, (Integer) v);
        else if (v instanceof Float) e.putFloat(key, (Float) v);
        else e.putString(key, (String) v);
        e.apply();
        // Rechecks the warning after every spinner change, because the driver mode is one of these
        // spinners.
        showDriverWarning();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {}
    });
    box.addView(sp);
  }

  private void check(int label, String key, boolean def) {
    CheckBox cb = new CheckBox(this);
    cb.setText(label);
    cb.setChecked(prefs.getBoolean(key, def));
    cb.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(key, on).apply());
    box.addView(cb);
  }

  // ------------------------------------------------------------------
  // Vulkan driver
  // ------------------------------------------------------------------

  private void addDriverSection() {
    // Read before drvWarn is created; showDriverWarning relies on that order.
    gpu = gpuName();
    text(R.string.drv_label);
    text(0).setText(getString(R.string.drv_label_gpu, gpu));
    // Created visible; the showDriverWarning call at the end of this method hides it when it does
    // not apply.
    drvWarn = text(R.string.drv_warn_non_adreno);
    spinner(0, AdrenoDriverManager.PREF_DRIVER,
        new int[] {R.string.drv_opt_system, R.string.drv_opt_builtin, R.string.drv_opt_custom},
        new Object[] {AdrenoDriverManager.MODE_SYSTEM, AdrenoDriverManager.MODE_BUILTIN,
                      AdrenoDriverManager.MODE_CUSTOM},
        AdrenoDriverManager.MODE_SYSTEM);
    button(R.string.drv_btn_import, v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip"), REQ_DRIVER));
    button(R.string.drv_btn_clear, v -> {
      // Only the imported files are deleted and the stored mode stays. resolveForLaunch then falls
      // back to the system driver when custom is chosen but no meta.json is left.
      AdrenoDriverManager.clear(this);
      drvStatus.setText(R.string.drv_status_cleared);
    });
    // Created after the buttons that write to it; their lambdas read it only on click, by which
    // time it exists.
    drvStatus = text(0);
    showDriverWarning();
  }

  /** The non-Adreno warning shows while the built-in or a custom driver is chosen. */
  private void showDriverWarning() {
    // Null until addDriverSection runs, while spinner callbacks from addSettings may arrive before
    // that.
    if (drvWarn == null) return;
    boolean own = !AdrenoDriverManager.MODE_SYSTEM.equals(
        prefs.getString(AdrenoDriverManager.PREF_DRIVER, AdrenoDriverManager.MODE_SYSTEM));
    // A case-sensitive substring test. With the Build.HARDWARE fallback, which may lack "Adreno",
    // the warning shows whenever a non-system driver is chosen.
    drvWarn.setVisibility(own && !gpu.contains("Adreno") ? View.VISIBLE : View.GONE);
  }

  /** The GPU's name as its OpenGL ES driver reports it; the hardware name when none answers. */
  private static String gpuName() {
    try {
      // glGetString needs a current context, so a 1x1 pbuffer surface and an ES 2 context are made
      // just for this query and torn down before returning.
      EGLDisplay d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      EGL14.eglInitialize(d, new int[2], 0, new int[2], 1);
      EGLConfig[] cfg = new EGLConfig[1];
      EGL14.eglChooseConfig(d, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          EGL14.EGL_NONE}, 0, cfg, 0, 1, new int[1], 0);
      EGLContext c = EGL14.eglCreateContext(d, cfg[0], EGL14.EGL_NO_CONTEXT,
          new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
      EGLSurface s = EGL14.eglCreatePbufferSurface(d, cfg[0],
          new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
      EGL14.eglMakeCurrent(d, s, s, c);
      String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
      // Unbound first, so neither the surface nor the context is current when destroyed.
      EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(d, s);
      EGL14.eglDestroyContext(d, c);
      EGL14.eglTerminate(d);
      // A null or empty renderer string, like any Throwable below, falls through to
      // Build.HARDWARE.
      if (renderer != null && !renderer.isEmpty()) return renderer;
    } catch (Throwable t) {
      Log.w(TAG, "GPU query failed: " + t);
    }
    return Build.HARDWARE;
  }
}
