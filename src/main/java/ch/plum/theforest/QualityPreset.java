/*
 * Writes a fixed set of Unity graphics-quality player preferences into the binary registry.dat
 * file inside a Wine prefix. ensureDefault reads the file, looks for the mangled saved-quality
 * flag and a SharedPreferences marker, and applies the preset when either is missing;
 * applyMobilePreset(File) reapplies it without checking. Applying keeps every existing record
 * except those under KEY whose name matches a preset entry case-insensitively, appends the preset
 * records, and rewrites the whole list through a temp file. A failed read yields null, which stops
 * both paths before anything is written.
 */
package ch.plum.theforest;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class QualityPreset {

    private static final String TAG               = "TheForest";
    /**
     * Registry key that every preset entry is written under, and the only key whose records can be
     * replaced.
     */
    private static final String KEY               = "hkcu\\software\\sks\\theforest";
    // Mangled name of "Quality_v016_Saved" as produced by unityPrefName.
    private static final String SAVED_NAME        = "Quality_v016_Saved_h1580554892";
    /**
     * Set in the "theforest" SharedPreferences after a successful apply; ensureDefault skips work
     * only when this is true and SAVED_NAME is present.
     */
    private static final String PREF_MIGRATED_V020 = "mobile_preset_v020_applied";
    /**
     * Type code stored on every preset record, including the eight-byte double values.
     */
    private static final int    REG_DWORD         = 4;

    private static byte[] leInt(int v) {
        // Example: 1 becomes the bytes 01 00 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static byte[] leDouble(double v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array();
    }

    // Unity PlayerPrefs name mangling: djb2-style hash with xor.
    // H = 5381; for each char: H = ((H * 33) ^ (c & 0xFF)) & 0xFFFFFFFF
    private static String unityPrefName(String base) {
        // h stays below 2^32 after each mask, so h * 33 never overflows the long. Worked example
        // for "a": 5381*33 = 177573, xor 97 gives 177604, so the name is "a_h177604". Only the low
        // byte of each char is hashed.
        long h = 5381;
        for (int i = 0; i < base.length(); i++) {
            h = ((h * 33) ^ (base.charAt(i) & 0xFFL)) & 0xFFFFFFFFL;
        }
        return base + "_h" + h;
    }

    /**
     * One registry record; data is kept as raw bytes, so records that are not replaced are written
     * back unchanged.
     */
    private static final class Entry {
        final String key;
        final String name;
        final int type;
        final byte[] data;

        Entry(String key, String name, int type, byte[] data) {
            this.key = key;
            this.name = name;
            this.type = type;
            this.data = data;
        }
    }

    private static Map<String, Entry> buildMobileEntries() {
        // Keyed by the lowercased mangled name, so lookups in applyMobilePreset ignore case;
        // insertion order is the order the preset records are appended to the file.
        LinkedHashMap<String, Entry> out = new LinkedHashMap<>();
        putInt(out, "UnityGraphicsQuality", 4);
        putInt(out, "Quality_v016_Saved", 1);
        putInt(out, "Quality_v016_Version", 35);
        putInt(out, "Quality_v016_Preset", 5);
        putInt(out, "Quality_v016_TextureQuality", 0);
        putInt(out, "Quality_v016_MaterialQuality", 1);
        putInt(out, "Quality_v016_AntiAliasing", 1);
        putInt(out, "Quality_v016_ShadowLevel", 5);
        putInt(out, "Quality_v016_CascadeCount", 5);
        putInt(out, "Quality_v016_FarShadowMode", 1);
        putInt(out, "Quality_v016_DrawDistance", 5);
        putInt(out, "Quality_v016_GrassMode", 0);
        putDouble(out, "Quality_v016_GrassDistance", 30.0);
        putDouble(out, "Quality_v016_GrassDensity", 0.15);
        putInt(out, "Quality_v016_SSAOType", 0);
        putInt(out, "Quality_v016_SSAO", 3);
        putInt(out, "Quality_v016_SEBloom", 1);
        putInt(out, "Quality_v016_CA", 0);
        putInt(out, "Quality_v016_Fg", 0);
        putInt(out, "Quality_v016_DofTech", 1);
        putInt(out, "Quality_v016_ScreenSpaceReflection", 1);
        putInt(out, "Quality_v016_VolumetricClouds", 1);
        putInt(out, "Quality_v016_SunshineOcclusion", 1);
        putInt(out, "Quality_v016_VolumetricsType", 0);
        putInt(out, "Quality_v016_PostEffectsSystem", 1);
        putInt(out, "Quality_v016_Caustics", 1);
        putInt(out, "Quality_v016_LightmapResolution", 512);
        putDouble(out, "Quality_v016_LightDistance", 40.0);
        putInt(out, "Quality_v016_LightmapUpdateIntervalFrames", 4);
        putInt(out, "Quality_v016_ScatterResolution", 3);
        putInt(out, "Quality_v016_ScatterSamplingQuality", 0);
        putInt(out, "Quality_v016_TerrainQuality", 2);
        putInt(out, "Quality_v016_ReflexionMode", 2);
        putInt(out, "Quality_v016_OceanQuality", 2);
        putInt(out, "LowQualityPhysics", 1);
        return out;
    }

    private static void putInt(Map<String, Entry> map, String nameBase, int value) {
        String mangled = unityPrefName(nameBase);
        // The map key is lowercased, while the stored name keeps the mangled case from
        // unityPrefName.
        map.put(mangled.toLowerCase(Locale.ROOT), new Entry(KEY, mangled, REG_DWORD, leInt(value)));
    }

    private static void putDouble(Map<String, Entry> map, String nameBase, double value) {
        String mangled = unityPrefName(nameBase);
        map.put(mangled.toLowerCase(Locale.ROOT), new Entry(KEY, mangled, REG_DWORD, leDouble(value)));
    }

    static void ensureDefault(Context ctx, File winePrefix) {
        File reg = new File(winePrefix, "registry.dat");
        SharedPreferences prefs = ctx.getSharedPreferences("theforest", Context.MODE_PRIVATE);
        // Read before the registry so the decision uses the state from before this call's write.
        boolean migratedV020 = prefs.getBoolean(PREF_MIGRATED_V020, false);

        // A missing or empty file gives an empty list, so hasSaved stays false and the preset
        // creates the file.
        List<Entry> entries = readRegistry(reg);
        // null means the file was unreadable or malformed; returning leaves it untouched.
        if (entries == null) return;
        boolean hasSaved = false;
        for (Entry e : entries) {
            if (KEY.equals(e.key) && SAVED_NAME.equalsIgnoreCase(e.name)) {
                hasSaved = true;
                break;
            }
        }

        // Both conditions are required, so a saved game that predates the marker still gets the
        // preset once.
        if (hasSaved && migratedV020) return;

        // No saved settings yet or preset not yet migrated: apply the mobile preset.
        if (applyMobilePreset(winePrefix, entries)) {
            // The marker is set only on success, so a failed apply is retried on the next call.
            prefs.edit().putBoolean(PREF_MIGRATED_V020, true).apply();
            Log.i(TAG, "Applied crisp mobile graphics preset (hasSaved=" + hasSaved + ", migrated=" + migratedV020 + ")");
        }
    }

    /**
     * Ignores both the marker and the saved flag and does not set the marker.
     */
    static boolean applyMobilePreset(File winePrefix) {
        File reg = new File(winePrefix, "registry.dat");
        return applyMobilePreset(winePrefix, readRegistry(reg));
    }

    private static boolean applyMobilePreset(File winePrefix, List<Entry> existing) {
        if (existing == null) return false;
        try {
            // Creates the prefix directory so the temp file can be created on a fresh prefix.
            winePrefix.mkdirs();
            Map<String, Entry> custom = buildMobileEntries();
            List<Entry> merged = new ArrayList<>();
            for (Entry e : existing) {
                // Records under other keys keep their relative order; matched records are dropped
                // and replaced by the preset copies appended after them.
                boolean removed = KEY.equals(e.key)
                    && custom.containsKey(e.name.toLowerCase(Locale.ROOT));
                if (!removed) merged.add(e);
            }
            merged.addAll(custom.values());
            writeRegistry(new File(winePrefix, "registry.dat"), merged);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "applyMobilePreset failed: " + e.getMessage());
            return false;
        }
    }

    private static List<Entry> readRegistry(File reg) {
        List<Entry> out = new ArrayList<>();
        // An absent or empty file is treated as an empty registry, not as an error.
        if (!reg.isFile() || reg.length() <= 0) return out;
        try (FileInputStream in = new FileInputStream(reg)) {
            // The initial capacity is capped at 1 MiB; larger files still read fully because the
            // stream grows.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(reg.length(), 1 << 20));
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n);
            ByteBuffer buf = ByteBuffer.wrap(bos.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            // A malformed record fails the whole read, so a partial list is never written back.
            while (buf.remaining() >= 4) {
                int kl = buf.getInt();
                // Each record is an int32 key length, the UTF-8 key, an int32 name length, the
                // name, an int32 type, an int32 data length and the data, all little-endian.
                // Lengths are checked before every get, so a bad length is reported as malformed.
                if (kl < 0 || kl > 4096 || buf.remaining() < kl + 4) throw new IOException("malformed record");
                byte[] kb = new byte[kl];
                buf.get(kb);
                int nl = buf.getInt();
                // nl + 8 covers the name plus the type and data-length ints read next.
                if (nl < 0 || nl > 4096 || buf.remaining() < nl + 8) throw new IOException("malformed record");
                byte[] nb = new byte[nl];
                buf.get(nb);
                int t = buf.getInt();
                int dl = buf.getInt();
                // Data length is capped at 64 MiB.
                if (dl < 0 || dl > (64 << 20) || buf.remaining() < dl) throw new IOException("malformed record");
                byte[] d = new byte[dl];
                buf.get(d);
                out.add(new Entry(new String(kb, StandardCharsets.UTF_8),
                                  new String(nb, StandardCharsets.UTF_8), t, d));
            }
        } catch (Exception e) {
            Log.w(TAG, "readRegistry failed: " + e.getMessage());
            return null;
        }
        return out;
    }

    private static void writeRegistry(File reg, List<Entry> entries) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        // One eight-byte scratch buffer is reused; clear resets the position so each write starts
        // at index 0.
        ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (Entry e : entries) {
            byte[] kb = e.key.getBytes(StandardCharsets.UTF_8);
            byte[] nb = e.name.getBytes(StandardCharsets.UTF_8);
            ((Buffer) b).clear(); b.putInt(kb.length); os.write(b.array(), 0, 4); os.write(kb);
            ((Buffer) b).clear(); b.putInt(nb.length); os.write(b.array(), 0, 4); os.write(nb);
            ((Buffer) b).clear(); b.putInt(e.type); b.putInt(e.data.length); os.write(b.array(), 0, 8);
            os.write(e.data);
        }
        // The temp file sits in the same directory as the target so the rename stays within that
        // directory.
        File tmp = new File(reg.getParentFile(), reg.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(os.toByteArray());
            // Syncing before the rename makes the new contents reach disk before they replace the
            // old file.
            out.getFD().sync();
        }
        if (!tmp.renameTo(reg)) {
            // Rename failed; write the target file directly.
            try (FileOutputStream out = new FileOutputStream(reg)) {
                out.write(os.toByteArray());
            }
            // The temp copy is removed once the direct write has finished.
            tmp.delete();
        }
    }
}
