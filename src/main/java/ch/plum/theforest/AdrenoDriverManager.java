package ch.plum.theforest;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Chooses the Vulkan driver handed to the engine: the device's own, the one shipped in the app's
 * native library dir, or a custom driver package imported by the user.
 */
final class AdrenoDriverManager {

  /** Preference ("theforest" file) holding the choice: MODE_SYSTEM, MODE_BUILTIN or MODE_CUSTOM. */
  static final String PREF_DRIVER = "vk_driver";
  static final String MODE_SYSTEM = "system";
  static final String MODE_BUILTIN = "builtin";
  static final String MODE_CUSTOM = "custom";
  /** The driver library shipped in the app's native library dir. */
  static final String BUILTIN_LIB = "libvulkan_freedreno.so";
  private static final String META = "meta.json";
  /** ELF e_machine of 64-bit ARM. */
  private static final int EM_AARCH64 = 183;

  static final class DriverSelection {
    final String displayName, mode, hookLibDir, driverDir, driverLib;

    DriverSelection(String displayName, String mode, String hookLibDir, String driverDir,
                    String driverLib) {
      this.displayName = displayName;
      this.mode = mode;
      this.hookLibDir = hookLibDir;
      this.driverDir = driverDir;
      this.driverLib = driverLib;
    }
  }

  private AdrenoDriverManager() {}

  static File customDir(Context ctx) {
    return new File(ctx.getFilesDir(), "vk_driver");
  }

  static DriverSelection resolveForLaunch(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences("theforest", Context.MODE_PRIVATE);
    String mode = p.getString(PREF_DRIVER, MODE_SYSTEM);
    String hook = ctx.getApplicationInfo().nativeLibraryDir;
    if (MODE_BUILTIN.equals(mode)) {
      return new DriverSelection(ctx.getString(R.string.drv_opt_builtin), mode, hook, hook,
          BUILTIN_LIB);
    }
    if (MODE_CUSTOM.equals(mode)) {
      File dir = customDir(ctx);
      try (InputStream in = new FileInputStream(new File(dir, META))) {
        JSONObject meta = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        String lib = meta.getString("libraryName");
        if (new File(dir, lib).isFile()) {
          return new DriverSelection(meta.optString("name", lib), mode, hook,
              dir.getAbsolutePath(), lib);
        }
      } catch (IOException | JSONException e) {
        // Nothing usable imported: fall back to the system driver.
      }
    }
    return new DriverSelection(ctx.getString(R.string.drv_opt_system), MODE_SYSTEM, hook, "", "");
  }

  /**
   * Reads a driver package (.zip holding meta.json and the library it names), checks it and
   * replaces the custom driver with it. Returns the driver's name; a fault throws an IOException
   * whose message is the drv_err_* text.
   */
  static String importPackage(Context ctx, Uri uri) throws IOException {
    Map<String, byte[]> files = new HashMap<>();
    try (InputStream in = ctx.getContentResolver().openInputStream(uri);
         ZipInputStream zip = new ZipInputStream(in)) {
      ZipEntry e;
      while ((e = zip.getNextEntry()) != null) {
        if (!e.isDirectory() && !e.getName().contains("..")) files.put(e.getName(), readAll(zip));
      }
    } catch (Exception e) {
      throw new IOException(ctx.getString(R.string.drv_err_unreadable), e);
    }
    byte[] metaBytes = files.get(META);
    if (metaBytes == null) throw new IOException(ctx.getString(R.string.drv_err_no_meta));
    String name, lib;
    try {
      JSONObject meta = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
      lib = meta.getString("libraryName");
      name = meta.optString("name", lib);
    } catch (JSONException e) {
      throw new IOException(ctx.getString(R.string.drv_err_format), e);
    }
    byte[] so = files.get(lib);
    if (so == null || so.length < 20 || so[0] != 0x7f || so[1] != 'E' || so[2] != 'L'
        || so[3] != 'F') {
      throw new IOException(ctx.getString(R.string.drv_err_invalid));
    }
    // EI_CLASS 2 is a 64-bit ELF; e_machine is the little-endian half-word at offset 18.
    int machine = (so[18] & 0xff) | (so[19] & 0xff) << 8;
    if (so[4] != 2 || machine != EM_AARCH64) {
      throw new IOException(ctx.getString(R.string.drv_err_abi));
    }
    File dir = customDir(ctx);
    clear(ctx);
    for (Map.Entry<String, byte[]> f : files.entrySet()) {
      File out = new File(dir, f.getKey());
      out.getParentFile().mkdirs();
      try (OutputStream os = new FileOutputStream(out)) {
        os.write(f.getValue());
      }
    }
    return name;
  }

  /** Deletes the imported custom driver. */
  static void clear(Context ctx) {
    Launcher.deleteContents(customDir(ctx));
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[65536];
    int n;
    while ((n = in.read(b)) > 0) out.write(b, 0, n);
    return out.toByteArray();
  }
}
