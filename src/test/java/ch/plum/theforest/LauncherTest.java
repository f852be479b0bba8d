/*
 * Tests the Launcher screen: start-up text and once-per-process work, Play, and importing the game
 * from a folder tree or a zip pack. It also covers merging the mobile preset into registry.dat,
 * clearing caches and the log dialog. The class holds helpers that the other test classes share:
 * start builds a Launcher and gameFiles writes the CORE files. trustFixture makes the fixture pass
 * the import's version check by writing its SHA-256 values into the static GameImporter.MODULES
 * table. Because that table is static, setUp copies its hash column and restoreHashes puts it back
 * after every test.
 */
package ch.plum.theforest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorvolin.peninsula.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A copy of the second column of MODULES, taken before any test can overwrite it.
   */
  private final String[] hashes = new String[GameImporter.MODULES.length];

  @Before
  public void setUp() {
    // Registers 1<<20 (1,048,576) blocks as total, free and available for the root path, so StatFs
    // queries there see free space.
    ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    for (int i = 0; i < hashes.length; i++) hashes[i] = GameImporter.MODULES[i][1];
  }

  @After
  public void restoreHashes() {
    for (int i = 0; i < hashes.length; i++) GameImporter.MODULES[i][1] = hashes[i];
  }

  static Launcher start() {
    // setup() runs create, start and resume, so the screen is built and showing when this returns.
    return Robolectric.buildActivity(Launcher.class).setup().get();
  }

  /** The core files that installed() looks for, under dir. */
  static final String[] CORE = {"TheForest.exe", "TheForest_Data/globalgamemanagers",
      "TheForest_Data/Managed/Assembly-CSharp.dll", "TheForest_Data/Plugins/fmod.dll"};

  static void gameFiles(File dir) throws IOException {
    // Each file's text includes its own path, so the sizes differ and extracted content can be
    // checked file by file.
    for (String f : CORE) Ui.write(new File(dir, f), "content of " + f);
  }

  /** Lets this fixture's TheForest.exe and fmod.dll pass the version check (test code only). */
  static void trustFixture(File dir) throws IOException {
    // Rows 0 and 1 of MODULES are matched here with CORE[0] and CORE[3]; restoreHashes undoes both
    // writes.
    GameImporter.MODULES[0][1] = GameImporter.sha256(new File(dir, CORE[0]));
    GameImporter.MODULES[1][1] = GameImporter.sha256(new File(dir, CORE[3]));
  }

  private static long size(File dir) {
    long n = 0;
    // The sum of the four core files, used to predict the size the status shows in GB.
    for (String f : CORE) n += new File(dir, f).length();
    return n;
  }

  private static void awaitImport(Launcher l) throws InterruptedException {
    Button cancel = Ui.find(l, Button.class, android.R.string.cancel);
    // Waits while Cancel is visible, for at most 1000 rounds of 10 ms, which is about ten seconds.
    // Each round idles the main looper so that results posted from the import reach the UI. It
    // does not fail on timeout; the assertions that follow catch a stuck import.
    for (int i = 0; i < 1000 && cancel.getVisibility() == View.VISIBLE; i++) {
      Thread.sleep(10);
      Ui.idle();
    }
  }

  private static Intent pick(Launcher l, String action, Uri uri) {
    // Takes the next activity started for a result, so each call must follow exactly one click
    // that opened a picker.
    Intent asked = shadowOf(l).getNextStartedActivityForResult().intent;
    assertEquals(action, asked.getAction());
    shadowOf(l).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    return asked;
  }

  @Test
  public void startShowsTheScreenAndRunsEntryOncePerProcess() throws Exception {
    for (String flag : new String[] {"toastShown", "bannerStarted"}) {
      // Resets Entry's private static flags so this test sees a first start in the process,
      // whatever tests ran earlier.
      java.lang.reflect.Field f = Entry.class.getDeclaredField(flag);
      f.setAccessible(true);
      f.set(null, false);
    }
    Launcher l = start();
    Ui.find(l, android.widget.TextView.class, R.string.app_name);
    Ui.find(l, android.widget.TextView.class, R.string.subtitle_aot);
    Ui.find(l, android.widget.TextView.class, R.string.help_text);
    assertEquals(l.getString(R.string.status_no_data), Ui.status(l));
    assertEquals("VENDOR.EXAMPLE", ShadowToast.getTextOfLatestToast());
    // A second Launcher in the same process adds no toast and no second update check.
    start();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(1, ShadowLog.getLogsForTag("AV-PENINSULA").stream()
        .filter(e -> e.msg.startsWith("update check asked")).count());
  }

  @Test
  public void playStartsTheGameOnlyWhenInstalled() throws Exception {
    Launcher l = start();
    Ui.click(l, R.string.btn_play);
    assertEquals(l.getString(R.string.status_no_data), Ui.status(l));
    assertEquals(null, shadowOf(l).getNextStartedActivity());
    gameFiles(Launcher.gameDir(l));
    Ui.click(l, R.string.btn_play);
    assertEquals(ForestActivity.class.getName(),
        shadowOf(l).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void importFolderChecksTheVersionAndCopiesTheGame() throws Exception {
    File src = tmp.newFolder("pick");
    gameFiles(new File(src, "The Forest"));
    // Neither the redistributable folder nor the .part file may end up in the game folder.
    Ui.write(new File(src, "The Forest/_CommonRedist/vcredist.exe"), "redist");
    Ui.write(new File(src, "The Forest/leftover.dll.part"), "partial");
    // Registers TreeProvider so that the tree URI, whose document id is the folder's path,
    // resolves.
    Robolectric.setupContentProvider(TreeProvider.class, TreeProvider.AUTHORITY);
    Uri tree = DocumentsContract.buildTreeDocumentUri(TreeProvider.AUTHORITY, src.getPath());
    File game = Launcher.gameDir(RuntimeEnvironment.getApplication());

    Launcher l = start();
    Ui.click(l, R.string.btn_import_folder);
    pick(l, Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
    awaitImport(l);
    String hash = GameImporter.sha256(new File(src, "The Forest/TheForest.exe"));
    // With the original hashes, TheForest.exe fails the check. The message gives the first 12 hex
    // characters of its actual hash, and nothing is copied.
    assertTrue(Ui.status(l), Ui.status(l).startsWith(
        l.getString(R.string.imp_wrong_version, "TheForest.exe", hash.substring(0, 12))));
    assertFalse(new File(game, "TheForest.exe").exists());

    trustFixture(new File(src, "The Forest"));
    Ui.click(l, R.string.btn_import_folder);
    pick(l, Intent.ACTION_OPEN_DOCUMENT_TREE, tree);
    awaitImport(l);
    // Four files are copied. size(game) / 1e9 gives the size in GB, as the format expects.
    assertTrue(Ui.status(l).startsWith(l.getString(R.string.imp_done, 4, size(game) / 1e9)));
    // On success the status ends with the ready-to-play line naming the imported source.
    assertTrue(Ui.status(l).endsWith(l.getString(R.string.status_ready_to_play,
        l.getString(R.string.status_source_imported))));
    assertTrue(GameImporter.installed(game));
    assertFalse(new File(game, "_CommonRedist").exists());
    assertFalse(new File(game, "leftover.dll.part").exists());
  }

  /** A pack with stored and deflated entries. */
  private static File pack(File zip, File game) throws IOException {
    zip.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String f : CORE) {
        byte[] data = Files.readAllBytes(new File(game, f).toPath());
        ZipEntry e = new ZipEntry(f);
        // ZipOutputStream needs size and CRC set before putNextEntry for a STORED entry. The other
        // three entries keep the default DEFLATED method, so extraction meets both methods.
        if (f.endsWith(".exe")) {
          CRC32 crc = new CRC32();
          crc.update(data);
          e.setMethod(ZipEntry.STORED);
          e.setSize(data.length);
          e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
      }
    }
    return zip;
  }

  @Test
  public void importPackFindsOrPicksAZipAndExtractsIt() throws Exception {
    File fixture = tmp.newFolder("fixture");
    gameFiles(fixture);
    trustFixture(fixture);
    android.app.Application app = RuntimeEnvironment.getApplication();
    // A pack with this name in the app's external files folder is reported when the Launcher
    // starts, and it is imported without a picker.
    File found = pack(new File(app.getExternalFilesDir(null), "TheForest-pack.zip"), fixture);
    File game = Launcher.gameDir(app);

    Launcher l = start();
    assertEquals(l.getString(R.string.status_data_found, found.getPath()), Ui.status(l));
    Ui.click(l, R.string.btn_import_pack);
    awaitImport(l);
    assertEquals(l.getString(R.string.imp_pack_done, size(fixture) / 1e9) + "\n"
        + l.getString(R.string.status_ready_to_play, l.getString(R.string.status_source_imported)),
        Ui.status(l));
    assertEquals("content of " + CORE[2],
        new String(Files.readAllBytes(new File(game, CORE[2]).toPath()), StandardCharsets.UTF_8));

    // No pack in the app's folder: the document picker, opened as a FileChannel.
    found.delete();
    // Emptying the game folder means the installed() check below can only pass on files from this
    // second extraction.
    Launcher.deleteContents(game);
    Ui.click(l, R.string.btn_import_pack);
    pick(l, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(pack(new File(tmp.getRoot(), "p.zip"), fixture)));
    awaitImport(l);
    assertTrue(Ui.status(l), Ui.status(l).startsWith(l.getString(R.string.imp_pack_done, size(fixture) / 1e9)));
    assertTrue(GameImporter.installed(game));

    Ui.click(l, R.string.btn_import_pack);
    // No provider answers this authority, so the pack cannot be opened. The status then begins
    // with the unreadable message's text up to its argument.
    pick(l, Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://nobody.here/pack.zip"));
    assertTrue(Ui.status(l), Ui.status(l).startsWith(
        l.getString(R.string.status_pack_unreadable_err, "").trim()));
  }

  @Test
  public void mobilePresetMergesIntoTheRegistryOrSaysItFailed() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    File reg = new File(Launcher.userDir(app), "registry.dat");
    reg.getParentFile().mkdirs();
    // Builds a minimal registry.dat. Each string is a little-endian length followed by its bytes;
    // reverseBytes is needed because DataOutputStream writes big-endian. Three little-endian ints
    // follow: 4, 4 and 42.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    for (String s : new String[] {"hkcu\\software\\sks\\theforest", "Other_h7"}) {
      d.writeInt(Integer.reverseBytes(s.length()));
      d.writeBytes(s);
    }
    d.writeInt(Integer.reverseBytes(4));
    d.writeInt(Integer.reverseBytes(4));
    d.writeInt(Integer.reverseBytes(42));
    Files.write(reg.toPath(), bytes.toByteArray());

    Launcher l = start();
    Ui.click(l, R.string.btn_mobile_preset);
    assertEquals(l.getString(R.string.status_preset_applied), Ui.status(l));
    String written = new String(Files.readAllBytes(reg.toPath()), StandardCharsets.ISO_8859_1);
    // The original bytes remain as a prefix, so the preset is added after the existing records.
    assertTrue(written.startsWith(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)));
    assertTrue(written.contains("Quality_v016_Saved_h1580554892"));

    // A record that can't be parsed partway through: nothing is written, so the records after it stay.
    ByteArrayOutputStream cut = new ByteArrayOutputStream();
    cut.write(bytes.toByteArray());
    // Four 0xFF bytes between two copies of the valid data make the next length unreadable.
    cut.write(new byte[] {-1, -1, -1, -1});
    cut.write(bytes.toByteArray());
    Files.write(reg.toPath(), cut.toByteArray());
    Ui.click(l, R.string.btn_mobile_preset);
    assertEquals(l.getString(R.string.status_preset_failed), Ui.status(l));
    // The file is identical byte for byte to what was written before the click.
    assertArrayEquals(cut.toByteArray(), Files.readAllBytes(reg.toPath()));

    Launcher.deleteContents(Launcher.userDir(app));
    Launcher.userDir(app).delete();
    // A plain file where the user folder should be also makes the preset fail.
    Ui.write(Launcher.userDir(app), "not a folder");
    Ui.click(l, R.string.btn_mobile_preset);
    assertEquals(l.getString(R.string.status_preset_failed), Ui.status(l));
  }

  @Test
  public void clearCachesEmptyTheirFolders() throws Exception {
    Launcher l = start();
    File mesa = Ui.write(new File(l.getCacheDir(), "mesa_cache/a/shader.bin"), "x");
    File jit = Ui.write(new File(Launcher.userDir(l), "jit_cache/m.dll.so"), "x");
    Ui.click(l, R.string.btn_clear_cache);
    assertEquals(l.getString(R.string.status_cache_cleared), Ui.status(l));
    // The mesa_cache folder itself remains, but it is emptied.
    assertEquals(0, new File(l.getCacheDir(), "mesa_cache").list().length);
    Ui.click(l, R.string.btn_clear_jit_cache);
    assertEquals(l.getString(R.string.status_jit_cache_cleared), Ui.status(l));
    // The JIT clear removes its file; the mesa file was already gone.
    assertFalse(jit.exists() || mesa.exists());
    Ui.click(l, R.string.btn_clear_jit_cache);
    // A second clear with nothing left reports the empty status instead.
    assertEquals(l.getString(R.string.status_jit_cache_empty), Ui.status(l));
  }

  @Test
  public void viewLogShowsCopiesAndClearsTheLog() throws Exception {
    Launcher l = start();
    Ui.click(l, R.string.btn_view_log);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // With no log file the dialog shows log_empty, and its positive button closes it.
    assertEquals(l.getString(R.string.log_empty), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Ui.idle();

    File log = Ui.write(new File(Launcher.userDir(l), "theforest.log"), "mono: started\n");
    Ui.click(l, R.string.btn_view_log);
    dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(l.getString(R.string.log_title), shadowOf(dialog).getTitle().toString());
    assertEquals("mono: started\n", shadowOf(dialog).getMessage().toString());
    // The negative button copies the log text to the clipboard and sets the log_copied status.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    Ui.idle();
    assertEquals("mono: started\n", l.getSystemService(ClipboardManager.class)
        .getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals(l.getString(R.string.log_copied), Ui.status(l));
    Ui.click(l, R.string.btn_view_log);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
        .performClick();
    Ui.idle();
    assertEquals(l.getString(R.string.log_cleared), Ui.status(l));
    assertEquals(0, log.length());
  }
}
