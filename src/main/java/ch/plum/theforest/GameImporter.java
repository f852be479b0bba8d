/*
 * Copies a game folder picked through the Storage Access Framework, or unpacks a local ZIP
 * archive, into a destination directory, and checks the files listed in MODULES against SHA-256
 * hashes. importTree and extractPack follow the same path: they list entries (findRoot and list
 * for a document tree, readZipCentralDir for a ZIP), drop skipped paths, sort MODULES entries
 * first, compare the bytes still missing with free space, then write each file through copy and
 * hash-check the modules. copy and tick share the progress fields t0, total, done and lastUi, and
 * each run resets them, so an instance should run one import at a time. cancel() may come from
 * another thread; the code polls it between files and between buffer writes.
 */
package ch.plum.theforest;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Kopiert ein vom Benutzer ausgewaehltes TheForest-Verzeichnis ueber das
 * Storage Access Framework oder entpackt ein lokales ZIP-Paket in den
 * Spielordner.
 *
 * Laeuft auf einem Worker-Thread, meldet ueber Progress-Callbacks (bei
 * Bedarf auf den Main-Thread zu posten ist Sache des Aufrufers).
 */
final class GameImporter {

  /**
   * Referenz-Hashes (SHA-256) der geprueften Module; die Reihenfolge ist
   * zugleich die Kopierreihenfolge.
   */
  static final String[][] MODULES = {
    {"TheForest.exe",
     "2e93a06b8bd865d5aa0ee7257adc7cdfd3d3b8bd182584ef77d7df6bb936c943"},
    {"TheForest_Data/Plugins/fmod.dll",
     "76157845d72b2144c755f66c9359ba24a2f173e1518afac0d058626f70b6ec9a"},
    {"TheForest_Data/Plugins/fmodstudio.dll",
     "cf9bbdebab60ec6212d2222788c95e326d901c6dc47b106c4e63c5f9261ad3e5"},
    {"TheForest_Data/Plugins/CSteamworks.dll",
     "014b8d88f40584ec724c06abcdefcc40e81a4246da692a3468d7b6b6f243fc8f"},
    {"TheForest_Data/Plugins/UnityImageNativePlugin.dll",
     "061ba680e7c3e63fd9bf077e3e76c207dc3a8fb22b2365dcd3472bc67c52f051"},
  };

  interface Progress {
    /** Wird mit dem aktuellen Datei- und Gesamtfortschritt aufgerufen. */
    void update(String filename, long copiedBytes, long totalBytes, long
                bytesPerSecond);
  }

  /**
   * Outcome of an import; message is a localized resource string on success and on failure.
   */
  static final class Result {
    final boolean ok;
    final String message;
    Result(boolean ok, String message) {
      this.ok = ok;
      this.message = message;
    }
  }

  private final Context ctx;
  private final ContentResolver cr;
  private final File dest;
  private final Progress prog;
  /**
   * Volatile so that a cancel() from another thread is seen by the copy loops.
   */
  private volatile boolean cancelled;
  /**
   * One 1 MiB buffer reused by copy for every file, which is another reason an instance must not
   * copy concurrently.
   */
  private final byte[] buf = new byte[1 << 20];

  GameImporter(Context ctx, File dest, Progress prog) {
    // Keeps the application context, which outlives any Activity passed in.
    this.ctx = ctx.getApplicationContext();
    this.cr = this.ctx.getContentResolver();
    this.dest = dest;
    this.prog = prog;
  }

  void cancel() {
    cancelled = true;
  }

  /**
   * Matches case-insensitively on the whole relative path, so "TheForest32.exe" is dropped only at
   * the root. Directories are tested with a trailing slash, so "_CommonRedist/" matches. Leftover
   * ".part" files from copy are never imported.
   */
  static boolean skipped(String rel) {
    String l = rel.toLowerCase(Locale.ROOT);
    return l.startsWith("_commonredist/") || l.startsWith("__redist/") ||
           l.equals("theforest32.exe") || l.endsWith(".part");
  }

  /** Vollstaendige Installation: die Kerndateien sind vorhanden. */
  static boolean installed(File d) {
    // All four paths must be regular files; extractPack runs this after unpacking.
    return new File(d, "TheForest.exe").isFile() &&
           new File(d, "TheForest_Data/globalgamemanagers").isFile() &&
           new File(d, "TheForest_Data/Managed/Assembly-CSharp.dll").isFile() &&
           new File(d, "TheForest_Data/Plugins/fmod.dll").isFile();
  }

  /**
   * Streams the file in 64 KiB chunks and returns 64 lowercase hex digits, the form stored in
   * MODULES.
   */
  static String sha256(File f) throws IOException {
    try (InputStream in = new FileInputStream(f)) {
      MessageDigest md =
          MessageDigest.getInstance("SHA-256");
      byte[] b = new byte[65536];
      int n;
      while ((n = in.read(b)) > 0) md.update(b, 0, n);
      StringBuilder s = new StringBuilder();
      // %02x on a negative byte prints its unsigned value, so -1 becomes "ff" and every byte
      // yields exactly two digits.
      for (byte by : md.digest()) s.append(String.format(Locale.ROOT, "%02x", by));
      return s.toString();
    } catch (NoSuchAlgorithmException e) {
      // Wrapped so callers handle only IOException.
      throw new IOException(e);
    }
  }

  /** Freier Speicher am Zielort; legt das Zielverzeichnis bei Bedarf an. */
  static long freeBytes(File dest) {
    // Creates the directory so StatFs gets an existing path; the mkdirs result is not checked.
    dest.mkdirs();
    return new StatFs(dest.getAbsolutePath()).getAvailableBytes();
  }

  /**
   * The projection order is relied on by index: 0 id, 1 display name, 2 MIME type, 3 size. The
   * cursor may be null.
   */
  private Cursor children(Uri tree, String docId) {
    return cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId),
        new String[]{"document_id", "_display_name", "mime_type", "_size"}, null, null, null);
  }

  /** Sucht bis zu zwei Ebenen tief das Verzeichnis, das TheForest.exe enthaelt. */
  private String findRoot(Uri tree, String docId, int depth) {
    List<String> dirs = new ArrayList<>();
    try (Cursor c = children(tree, docId)) {
      if (c == null) return null;
      while (c.moveToNext()) {
        if ("vnd.android.document/directory".equals(c.getString(2))) {
          dirs.add(c.getString(0));
        } else if ("TheForest.exe".equalsIgnoreCase(c.getString(1))) {
          // Returns as soon as the executable is seen, without reading the rest of the cursor.
          return docId;
        }
      }
    }
    if (depth >= 2) return null;
    for (String d : dirs) {
      String r = findRoot(tree, d, depth + 1);
      if (r != null) return r;
    }
    return null;
  }

  /** Sammelt rekursiv alle nicht uebersprungenen Dateien unterhalb von docId. */
  private void list(Uri tree, String docId, String prefix, List<Doc> out) {
    List<String[]> dirs = new ArrayList<>();
    try (Cursor c = children(tree, docId)) {
      if (c == null) return;
      while (c.moveToNext()) {
        String id = c.getString(0);
        String rel = prefix + c.getString(1);
        if ("vnd.android.document/directory".equals(c.getString(2))) {
          // Uses the trailing slash so skipped() matches directory prefixes; a skipped directory
          // is never descended.
          if (!skipped(rel + "/")) dirs.add(new String[]{id, rel + "/"});
          continue;
        }
        if (!skipped(rel)) {
          Doc d = new Doc();
          d.id = id;
          d.rel = rel;
          // A missing size counts as 0 toward total and the space check.
          d.size = c.isNull(3) ? 0L : c.getLong(3);
          out.add(d);
        }
      }
    }
    for (String[] d : dirs) list(tree, d[0], d[1], out);
  }

  Result importTree(Uri tree) {
    try {
      String root = findRoot(tree, DocumentsContract.getTreeDocumentId(tree), 0);
      if (root == null) return new Result(false, ctx.getString(R.string.imp_missing_exe));
      List<Doc> docs = new ArrayList<>();
      list(tree, root, "", docs);
      // The sort is stable: module files come first in MODULES order, and the rest (order 5) keep
      // their listing order.
      docs.sort((a, b) -> Integer.compare(order(a.rel), order(b.rel)));
      total = 0;
      long need = 0;
      for (Doc d : docs) {
        total += d.size;
        File f = new File(dest, d.rel);
        // Counts only files that are absent or differ in size, so a rerun after an interruption
        // needs space just for the remainder.
        if (!f.isFile() || f.length() != d.size) need += d.size;
      }
      // Keeps a 400 MiB reserve. Example: need 3.0 GB with 3.2 GB free gives 3.2e9 − 419,430,400 ≈
      // 2.78e9 < 3.0e9, so the import is refused.
      if (need > freeBytes(dest) - (400L << 20))
        return new Result(false, ctx.getString(R.string.imp_low_space,
            need / 1e9, freeBytes(dest) / 1e9));
      t0 = System.nanoTime();
      done = 0;
      for (Doc d : docs) {
        if (cancelled) return new Result(false, ctx.getString(R.string.imp_cancelled));
        File out = new File(dest, d.rel);
        // A file that already exists with the same size is not copied, but it still advances done
        // so progress stays consistent.
        if (out.isFile() && out.length() == d.size) {
          done += d.size;
          tick(d.rel);
        } else {
          try (InputStream in = cr.openInputStream(
              DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
            copy(in, out, d.rel);
          }
        }
        // Modules are hashed even when they were skipped, so a same-size wrong file is caught and
        // deleted; the message shows the first 12 hex digits.
        String expect = moduleHash(d.rel);
        if (expect != null) {
          String h = sha256(out);
          if (!h.equals(expect)) {
            out.delete();
            return new Result(false, ctx.getString(R.string.imp_wrong_version,
                d.rel, h.substring(0, 12)));
          }
        }
      }
      return new Result(true, ctx.getString(R.string.imp_done, docs.size(), total / 1e9));
    } catch (Exception e) {
      return new Result(false, ctx.getString(R.string.imp_failed,
          String.valueOf(e.getMessage())));
    }
  }

  /** Fester Ausweichordner, in dem nach Paketen gesucht wird. */
  static final File HUB_FALLBACK = new File("/sdcard/recomp");

  /**
   * Walks the roots in order and returns the first readable ".zip" file, compared
   * case-insensitively. Null or unlistable roots are passed over. The name filter applies only
   * when the root is this very HUB_FALLBACK object, because it is compared by identity.
   */
  static File findPack(File... roots) {
    for (File rt : roots) {
      File[] kids = rt == null ? null : rt.listFiles();
      if (kids == null) continue;
      for (File kid : kids) {
        String ln = kid.getName().toLowerCase(Locale.ROOT);
        if (kid.isFile() && kid.canRead() && ln.endsWith(".zip")) {
          // Im Ausweichordner nur TheForest-Archive nehmen, keine fremden ZIPs.
          if (rt == HUB_FALLBACK && !ln.startsWith("theforest")) continue;
          return kid;
        }
      }
    }
    return null;
  }

  /**
   * One file found in the tree: document id, '/'-separated relative path and reported size.
   */
  private static final class Doc {
    String id, rel;
    long size;
  }

  private static final class ZEntry {
    String name;
    int method;
    long compSize, size, localOff;
  }

  /**
   * Positional reads leave the channel position untouched. The loop repeats because one read may
   * fill the buffer only partly, and end of file before it is full is an error.
   */
  private void readFully(FileChannel ch, long off, ByteBuffer b)
      throws IOException {
    while (b.hasRemaining()) {
      int n = ch.read(b, off);
      if (n < 0) throw new IOException(ctx.getString(R.string.imp_zip_eof));
      off += n;
    }
  }

  /** Zip64-faehiges Central Directory lesen. */
  private List<ZEntry> readZipCentralDir(FileChannel ch) throws IOException {
    // 22 is the fixed end-of-central-directory size and 20 the Zip64 locator size.
    final int EOCD = 22, Z64 = 20;
    long size = ch.size();
    if (size < EOCD) throw new IOException(ctx.getString(R.string.imp_zip_too_small));
    // The end record may be followed by a comment of up to 65535 bytes, so its signature lies
    // within the last 22 + 65535 bytes.
    int tail = (int) Math.min(size, EOCD + 65535);
    ByteBuffer buf = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
    readFully(ch, size - tail, buf);
    int eo = -1;
    // Scans backwards, so the signature nearest the end is taken.
    for (int i = tail - EOCD; i >= 0; i--) {
      if (buf.getInt(i) == 0x06054b50) { eo = i; break; }
    }
    if (eo < 0) throw new IOException(ctx.getString(R.string.imp_zip_no_cd));

    // End-record fields at offsets 10, 12 and 16 hold entry count, directory size and directory
    // offset, masked to unsigned.
    long total = buf.getShort(eo + 10) & 0xffff;
    long cdSize = buf.getInt(eo + 12) & 0xffffffffL;
    long cdOff = buf.getInt(eo + 16) & 0xffffffffL;

    // Zip64-Locator direkt vor dem EOCD
    long eocdAbs = size - tail + eo;
    if (eocdAbs >= Z64) {
      ByteBuffer loc = ByteBuffer.allocate(Z64).order(ByteOrder.LITTLE_ENDIAN);
      readFully(ch, eocdAbs - Z64, loc);
      if (loc.getInt(0) == 0x07064b50) {
        // Offset 8 of the locator is the absolute position of the Zip64 end record, whose fields
        // at 32, 40 and 48 replace the narrower values.
        long z64 = loc.getLong(8);
        ByteBuffer rec = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        readFully(ch, z64, rec);
        if (rec.getInt(0) != 0x06064b50)
          throw new IOException(ctx.getString(R.string.imp_zip_bad_z64));
        total = rec.getLong(32);
        cdSize = rec.getLong(40);
        cdOff = rec.getLong(48);
      }
    }
    // The whole directory is read into one heap buffer, so it is capped at 64 MiB, which also
    // keeps the int cast valid.
    if (cdSize <= 0 || cdSize > (64L << 20))
      throw new IOException(ctx.getString(R.string.imp_zip_cd_too_large, cdSize));

    ByteBuffer cd = ByteBuffer.allocate((int) cdSize).order(ByteOrder.LITTLE_ENDIAN);
    readFully(ch, cdOff, cd);
    // The capacity hint is capped so a huge claimed entry count does not preallocate.
    List<ZEntry> out = new ArrayList<>((int) Math.min(total, 4096));
    int p = 0;
    for (long i = 0; i < total; i++) {
      // Stops early if the next 46-byte fixed header would not fit; the list is then shorter than
      // total.
      if (p + 46 > cd.capacity()) break;
      if (cd.getInt(p) != 0x02014b50)
        throw new IOException(ctx.getString(R.string.imp_zip_bad_entry, p));
      ZEntry e = new ZEntry();
      e.method = cd.getShort(p + 10) & 0xffff;
      e.compSize = cd.getInt(p + 20) & 0xffffffffL;
      e.size = cd.getInt(p + 24) & 0xffffffffL;
      int nLen = cd.getShort(p + 28) & 0xffff;
      int xLen = cd.getShort(p + 30) & 0xffff;
      int cLen = cd.getShort(p + 32) & 0xffff;
      e.localOff = cd.getInt(p + 42) & 0xffffffffL;
      byte[] nb = new byte[nLen];
      ((Buffer) cd).position(p + 46);
      cd.get(nb);
      e.name = new String(nb, StandardCharsets.UTF_8);
      int x = p + 46 + nLen, xEnd = x + xLen;
      // Walks the extra-field headers (id, length). Id 1 carries 64-bit values only for fields set
      // to 0xffffffff, in the order size, compressed size, local offset, so each is read only if
      // its 32-bit value is saturated.
      while (x + 4 <= xEnd) {
        int id = cd.getShort(x) & 0xffff;
        int dlen = cd.getShort(x + 2) & 0xffff;
        if (id == 0x0001 && x + 4 + dlen <= xEnd) {
          int q = x + 4;
          if (e.size == 0xffffffffL && q + 8 <= x + 4 + dlen) {
            e.size = cd.getLong(q); q += 8;
          }
          if (e.compSize == 0xffffffffL && q + 8 <= x + 4 + dlen) {
            e.compSize = cd.getLong(q); q += 8;
          }
          if (e.localOff == 0xffffffffL && q + 8 <= x + 4 + dlen) {
            e.localOff = cd.getLong(q);
          }
        }
        x += 4 + dlen;
      }
      // Advances before the filter below, so dropping an entry keeps the walk aligned.
      p += 46 + nLen + xLen + cLen;
      // Drops directories, names with "..", absolute names and skipped paths, so every kept name
      // resolves under dest.
      if (e.name.endsWith("/") || e.name.contains("..") ||
          e.name.startsWith("/") || skipped(e.name)) continue;
      out.add(e);
    }
    return out;
  }

  /**
   * The local header's name and extra lengths (offsets 26, 28) can differ from the central ones,
   * so the data offset comes from here. Example: localOff 1000, name 13, extra 0 gives data at
   * 1043.
   */
  private InputStream openEntryStream(final FileChannel ch, final ZEntry e)
      throws IOException {
    ByteBuffer lh = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
    readFully(ch, e.localOff, lh);
    if (lh.getInt(0) != 0x04034b50)
      throw new IOException(ctx.getString(R.string.imp_zip_bad_local, e.name));
    long off = e.localOff + 30 + (lh.getShort(26) & 0xffff) +
               (lh.getShort(28) & 0xffff);
    // Reads exactly compSize bytes by position, so the entry never runs into the next one and no
    // channel seek is needed.
    InputStream raw = new InputStream() {
      long pos = off, rem = e.compSize;
      @Override public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xff);
      }
      @Override public int read(byte[] dst, int o, int n) throws IOException {
        if (n == 0) return 0;
        if (rem <= 0) return -1;  // exakt am Stream-Ende stoppen
        ByteBuffer bb = ByteBuffer.wrap(dst, o, (int) Math.min(n, rem));
        int r = ch.read(bb, pos);
        if (r < 0) return -1;
        pos += r; rem -= r;
        return r;
      }
    };
    if (e.method == 0) return raw;
    if (e.method == 8) {
      // nowrap is true because ZIP deflate data has no zlib header.
      Inflater inf = new Inflater(true);
      return new InflaterInputStream(raw, inf, 1 << 16) {
        // Ends the supplied Inflater on close, freeing its native memory.
        @Override public void close() throws IOException {
          try { super.close(); } finally { inf.end(); }
        }
      };
    }
    throw new IOException(ctx.getString(R.string.imp_zip_bad_method, e.method, e.name));
  }

  /**
   * Opens the channel for the overload below and closes it afterwards; open failures become a
   * failed Result.
   */
  Result extractPack(File zip, Runnable onCommit) {
    try (FileInputStream fis = new FileInputStream(zip)) {
      return extractPack(fis.getChannel(), onCommit);
    } catch (Exception e) {
      return new Result(false, ctx.getString(R.string.imp_extract_failed, e.getMessage()));
    }
  }

  /**
   * Installiert ein Paket (.zip mit TheForest.exe in der Wurzel) direkt aus
   * einer lokalen Datei, ohne SAF-URI.
   */
  Result extractPack(FileChannel ch, Runnable onCommit) {
    try {
      List<ZEntry> all = readZipCentralDir(ch);
      boolean top = false;
      // Requires an exact, case-sensitive "TheForest.exe" at the archive root; one inside a
      // subfolder does not count.
      for (ZEntry z : all) if ("TheForest.exe".equals(z.name)) top = true;
      if (!top) return new Result(false, ctx.getString(R.string.imp_pack_no_exe));
      all.sort((a, b) -> Integer.compare(order(a.name), order(b.name)));
      total = 0;
      long need = 0;
      for (ZEntry z : all) {
        total += z.size;
        File f = new File(dest, z.name);
        // Nur Groessenprobe: Kopie geht ueber .part+rename, eine Datei mit
        // passender Groesse wurde also vollstaendig geschrieben.
        if (!f.isFile() || f.length() != z.size) need += z.size;
      }
      long free = freeBytes(dest);
      if (need > free - (400L << 20))
        return new Result(false, ctx.getString(R.string.imp_low_space_extract,
            need / 1e9, freeBytes(dest) / 1e9));
      t0 = System.nanoTime();
      done = 0;
      for (ZEntry z : all) {
        if (cancelled) return new Result(false, ctx.getString(R.string.imp_extract_cancelled));
        File out = new File(dest, z.name);
        if (out.isFile() && out.length() == z.size) {
          done += z.size;
          tick(z.name);
        } else {
          try (InputStream in = openEntryStream(ch, z)) {
            copy(in, out, z.name);
          }
        }
        String expect = moduleHash(z.name);
        if (expect != null) {
          String h = sha256(out);
          if (!h.equals(expect)) {
            out.delete();
            return new Result(false, ctx.getString(R.string.imp_wrong_version,
                z.name, h.substring(0, 12)));
          }
        }
      }
    } catch (Exception e) {
      return new Result(false, ctx.getString(R.string.imp_extract_failed,
          e.getMessage()));
    }
    // Checks the core files on disk, which may include files left by an earlier run.
    if (!installed(dest))
      return new Result(false, ctx.getString(R.string.imp_pack_incomplete));
    // Runs only after a complete install; a RuntimeException from it is swallowed, so the result
    // stays a success.
    if (onCommit != null) try { onCommit.run(); } catch (RuntimeException e) { /* ignorieren */ }
    return new Result(true, ctx.getString(R.string.imp_pack_done, total / 1e9));
  }

  /** Referenz-Hash eines Pfades oder null */
  private static String moduleHash(String rel) {
    // Case-insensitive match on the full relative path; other files get no hash check.
    for (String[] m : MODULES) if (m[0].equalsIgnoreCase(rel)) return m[1];
    return null;
  }

  /**
   * Returns the MODULES index, or MODULES.length (5) for every other file so that they sort last.
   */
  private static int order(String rel) {
    for (int i = 0; i < MODULES.length; i++) if (MODULES[i][0].equalsIgnoreCase(rel)) return i;
    return MODULES.length;
  }

  private void copy(InputStream in, File out, String rel) throws IOException {
    out.getParentFile().mkdirs();
    File tmp = new File(out.getPath() + ".part");
    // Erst in die .part-Datei schreiben, danach per rename sichtbar machen.
    try (OutputStream os = new FileOutputStream(tmp)) {
      int n;
      // done grows per buffer written, and tick throttles the callbacks.
      while ((n = in.read(buf)) > 0) {
        // A cancel leaves the .part file behind; skipped() ignores it, and FileOutputStream
        // truncates it on the next attempt.
        if (cancelled) throw new IOException(ctx.getString(R.string.imp_cancelled));
        os.write(buf, 0, n);
        done += n;
        tick(rel);
      }
    }
    // The rename can fail when the target exists, so the target is deleted and the rename tried
    // once more.
    if (!tmp.renameTo(out)) {
      // rename gescheitert: Ziel loeschen und erneut versuchen
      out.delete();
      if (!tmp.renameTo(out)) throw new IOException(ctx.getString(R.string.imp_write_failed, out.toString()));
    }
  }

  private long t0, total, done, lastUi;

  private void tick(String rel) {
    long now = System.nanoTime();
    // Reports at most every 200 ms, but always once done reaches total, so the final state is
    // always delivered.
    if (now - lastUi < 200_000_000L && done < total) return;
    lastUi = now;
    double sec = (now - t0) / 1e9;
    // Speed stays 0 for the first half second. Example: 300 MB after 2 s gives 150 MB/s.
    long speed = sec > 0.5 ? (long) (done / sec) : 0;
    prog.update(rel, done, total, speed);
  }
}
