/*
 * Drives the Launcher's custom Vulkan driver section from end to end. It builds zip packages in a
 * temp folder, feeds each one through the import button's document picker, and reads the status
 * line under Clear. It then checks what AdrenoDriverManager.resolveForLaunch hands to a launch and
 * what ForestActivity logs. One import succeeds and three fail, and the later checks show that the
 * failures leave the earlier driver in place until Clear resets the mode to system.
 */
package ch.plum.theforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DriverTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A driver package: meta.json (when given) and a library that is an ELF header for machine. */
  private Uri pack(String meta, int machine) throws IOException {
    // newFile gives a fresh empty file on each call, so packages built in one test never overwrite
    // each other.
    File zip = tmp.newFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      if (meta != null) {
        out.putNextEntry(new ZipEntry("meta.json"));
        out.write(meta.getBytes(StandardCharsets.UTF_8));
      }
      // A 64-byte header with the ELF magic, class byte 2 and the machine value in byte 18. The
      // test varies only that byte: 183 imports, while 62 fails with the ABI error.
      byte[] elf = new byte[64];
      elf[0] = 0x7f;
      elf[1] = 'E';
      elf[2] = 'L';
      elf[3] = 'F';
      elf[4] = 2;
      elf[18] = (byte) machine;
      out.putNextEntry(new ZipEntry("libvulkan_test.so"));
      out.write(elf);
    }
    return Uri.fromFile(zip);
  }

  private static String importDriver(Launcher l, Uri uri) {
    Ui.click(l, R.string.drv_btn_import);
    // The click must have asked for a document to open. receiveResult then plays the picker
    // returning uri, as if the user had chosen it.
    Intent asked = shadowOf(l).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
    shadowOf(l).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
    return driverStatus(l);
  }

  /** The driver section's status line, under its Clear button. */
  private static String driverStatus(Launcher l) {
    // The status TextView is the sibling right after the Clear button in the same parent, so
    // moving either view breaks this lookup.
    View clear = Ui.find(l, TextView.class, R.string.drv_btn_clear);
    ViewGroup box = (ViewGroup) clear.getParent();
    return ((TextView) box.getChildAt(box.indexOfChild(clear) + 1)).getText().toString();
  }

  @Test
  public void customDriverImportsChecksAndClears() throws Exception {
    String meta = "{\"name\": \"Turnip test\", \"libraryName\": \"libvulkan_test.so\"}";
    Launcher l = LauncherTest.start();
    TextView warn = Ui.find(l, TextView.class, R.string.drv_warn_non_adreno);
    assertEquals(View.GONE, warn.getVisibility());
    // Position 2 of the driver spinner shows the non-Adreno warning, while the default position 0
    // keeps it hidden.
    Ui.select(l, R.string.drv_opt_system, 2);
    assertEquals(View.VISIBLE, warn.getVisibility());

    assertEquals(l.getString(R.string.drv_status_imported, "Turnip test"), importDriver(l, pack(meta, 183)));
    assertEquals(l.getString(R.string.drv_status_failed, l.getString(R.string.drv_err_abi)),
        importDriver(l, pack(meta, 62)));
    assertEquals(l.getString(R.string.drv_status_failed, l.getString(R.string.drv_err_no_meta)),
        importDriver(l, pack(null, 183)));
    assertEquals(l.getString(R.string.drv_status_failed, l.getString(R.string.drv_err_format)),
        importDriver(l, pack("not json", 183)));

    // The three failed imports ran after the good one, yet the driver from that good import is
    // still selected.
    AdrenoDriverManager.DriverSelection sel = AdrenoDriverManager.resolveForLaunch(l);
    assertEquals("custom", sel.mode);
    assertEquals(AdrenoDriverManager.customDir(l).getAbsolutePath(), sel.driverDir);
    assertEquals("libvulkan_test.so", sel.driverLib);
    assertEquals(l.getApplicationInfo().nativeLibraryDir, sel.hookLibDir);
    // Setting up the game activity logs the chosen driver under the tag TheForest, giving its name
    // and then its mode.
    Robolectric.buildActivity(ForestActivity.class).setup();
    assertTrue(ShadowLog.getLogsForTag("TheForest").stream()
        .anyMatch(e -> e.msg.startsWith("vulkan driver: Turnip test (custom)")));

    Ui.click(l, R.string.drv_btn_clear);
    assertEquals(l.getString(R.string.drv_status_cleared), driverStatus(l));
    // After Clear, a launch falls back to system mode with an empty library name.
    sel = AdrenoDriverManager.resolveForLaunch(l);
    assertEquals("system", sel.mode);
    assertEquals("", sel.driverLib);
  }
}
