package ch.plum.theforest;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Locale;

import org.libsdl.app.SDLActivity;
import org.lorvolin.peninsula.Entry;

/**
 * Host SDL do jogo "The Forest".
 */
public class ForestActivity extends SDLActivity {

  //=====================================================================
  // Largura padrao de render quando nenhum preset conhecido e escolhido.
  //=====================================================================
  static final int RENDER_MAX = 1280;

  //=====================================================================
  // Controles virtuais desenhados sobre a superficie do jogo.
  //=====================================================================
  private PadView padView;

  //=====================================================================
  // true quando um gamepad fisico foi detectado ou enviou eventos.
  //=====================================================================
  private volatile static boolean sHwPadDetected = false;
  static boolean hasHwPad() { return sHwPadDetected; }

  /** Vibrador do aparelho usado para o rumble; nulo quando indisponivel,
   *  ai onNativeRumble vira no-op. */
  private volatile static Vibrator sVibrator = null;

  private void initVibrator() {
    try {
      // VibratorManager exists only from API 31. On older releases, or when it yields no vibrator,
      // the legacy service is used instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {   // Android 12+ canal Vibrator Manager
        VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
        if (vm != null) sVibrator = vm.getDefaultVibrator();
      }
      if (sVibrator == null) {
        sVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      }
      // A device reporting no vibrator is treated as unavailable, which keeps rumble a no-op.
      if (sVibrator != null && !sVibrator.hasVibrator()) sVibrator = null;
    } catch (Throwable t) {
      sVibrator = null;
    }
  }

  /**
   * Callback estatico chamado pelo codigo nativo para o rumble. Converte o
   * par (strong, weak em 0..65535) em um VibrationEffect curto; intensidades
   * baixas cancelam a vibracao.
   */
  public static void onNativeRumble(int strong, int weak) {
    // Copies the volatile field into a local so the null check and the calls use the same object,
    // even if another thread replaces sVibrator in between.
    Vibrator vib = sVibrator;
    if (vib == null) return;
    try {
      int low = Math.max(0, Math.min(65535, strong));
      int high = Math.max(0, Math.min(65535, weak));
      int intensity = Math.max(low, high);
      // The weighted blend is an average of low and high, so it can never exceed max(low, high).
      // Example: strong=40000 and weak=10000 give max 40000 and blend (120000+20000)/5 = 28000, so
      // intensity stays 40000.
      intensity = Math.max(intensity, (low * 3 + high * 2) / 5);

      // Below 1500 the motor is stopped rather than driven. onPause relies on this, because (0, 0)
      // always lands here and cancels any running vibration.
      if (intensity < 1500) {
        vib.cancel();
        return;
      }

      // Maps 0..65535 onto 0..255 with a floor of 24. Example: 40000*255/65535 = 155. The largest
      // product is 65535*255 = 16711425, which fits in an int. Just above the 1500 cutoff the raw
      // value is about 5, which is lifted to 24.
      int amplitude = Math.max(24, Math.min(255, (intensity * 255) / 65535));
      int moderateDuration = 180;

      vib.vibrate(VibrationEffect.createOneShot(moderateDuration, amplitude));
    } catch (Throwable t) {
      // Nunca deixa rumble derrubar o loop SDL.
    }
  }

  @Override
  protected String[] getLibraries() {
    // SDL3 precisa ser carregada antes de main.
    return new String[] { "SDL3", "main" };
  }

  @Override
  protected String[] getArguments() {
    // The Mono BCL and the default quality preset are put in place before the paths are returned.
    // The native side receives the game dir first and the user dir second.
    File user = Launcher.userDir(this);
    // Garante a BCL do Mono no diretorio do usuario.
    Launcher.ensureMonoBcl(this, user);
    // Cria o perfil de qualidade padrao na primeira execucao.
    QualityPreset.ensureDefault(this, user);
    return new String[] {
      Launcher.gameDir(this).getAbsolutePath(),
      user.getAbsolutePath()
    };
  }

  //=====================================================================
  // Deteccao basica de gamepad fisico via API oficial Android.
  // Usamos android.view.InputDevice direto.
  //=====================================================================
  private static boolean detectPhysicalGamepad() {
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice dev = InputDevice.getDevice(id);
      if (dev == null) continue;
      int src = dev.getSources();
      // The masked value must equal the whole constant, so a device that shares only some of the
      // constant's bits is not counted.
      boolean isPad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                   || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
      if (isPad) {
        Log.i("TheForest", "physical gamepad detected: "
              + dev.getName() + " (id=" + id + " src=0x" + Integer.toHexString(src) + ")");
        return true;
      }
    }
    return false;
  }

  /** true se a fonte do evento (ou o dispositivo) e um gamepad/joystick. */
  private static boolean isFromGamepad(InputDevice dev, int source) {
    // The device's declared sources are merged in, so a D-pad key reported with a keyboard source
    // still counts when its device is a pad.
    if (dev != null) {
      source |= dev.getSources();
    }
    return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
        || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
  }

  //=====================================================================
  // dispatchKeyEvent -- botoes do gamepad fisico vem por aqui.
  // Mapeamos KeyCode -> bitfield e passamos ao native; o evento e
  // consumido e nao segue para o SDL.
  //=====================================================================
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    int kc = ev.getKeyCode();
    boolean isGamepadButton = KeyEvent.isGamepadButton(kc);
    // Aceita tambem as teclas KEYCODE_DPAD_* quando vem de um controle.
    boolean isDpad = (kc == KeyEvent.KEYCODE_DPAD_UP
                    || kc == KeyEvent.KEYCODE_DPAD_DOWN
                    || kc == KeyEvent.KEYCODE_DPAD_LEFT
                    || kc == KeyEvent.KEYCODE_DPAD_RIGHT
                    || kc == KeyEvent.KEYCODE_DPAD_CENTER)
                   && isFromGamepad(ev.getDevice(), ev.getSource());
    if (!isGamepadButton && !isDpad) return super.dispatchKeyEvent(ev);

    boolean down = ev.getAction() == KeyEvent.ACTION_DOWN;
    // Ignora repeats para nao saturar a ponte JNI + o estado em C.
    if (down && ev.getRepeatCount() > 0) return true;

    // LT/RT digitais: marcam o trigger como totalmente pressionado.
    if (kc == KeyEvent.KEYCODE_BUTTON_L2) {
      // On release the flag clears and publishHwPad falls back to the analog hwLt value.
      hwLtBtn = down;
      publishHwPad();
      return true;
    }
    if (kc == KeyEvent.KEYCODE_BUTTON_R2) {
      hwRtBtn = down;
      publishHwPad();
      return true;
    }
    // DPAD_CENTER usa o mesmo bit de KEYCODE_BUTTON_A.
    int mask = kc == KeyEvent.KEYCODE_DPAD_CENTER
               ? 4096
               : mapGamepadKey(kc);
    if (mask != 0) {
      hwButtons = down ? (hwButtons | mask) : (hwButtons & ~mask);
      publishHwPad();
    }
    return true;
  }

  /** Estado do controle fisico (botoes/triggers/dpad/sticks), enviado ao
   *  native combinando todas as fontes ativas. */
  private int hwButtons = 0;
  private int hwHatButtons = 0;
  private int hwLt = 0, hwRt = 0;
  private boolean hwLtBtn = false, hwRtBtn = false;
  private void publishHwPad() {
    // Any key or axis event from a pad marks it detected, even if startup detection found none.
    sHwPadDetected = true;
    // LT/RT digitais viram 255 quando pressionados; senao mantem o valor
    // analogico vindo do eixo.
    int lt = hwLtBtn ? 255 : hwLt;
    int rt = hwRtBtn ? 255 : hwRt;
    try {
      nativeSetHwPad(hwButtons | hwHatButtons, lt, rt, hwLx, hwLy, hwRx, hwRy);
    } catch (UnsatisfiedLinkError ignored) {
      // Biblioteca nativa ainda nao carregada.
    }
  }
  // Estado dos sticks (preenchido por dispatchGenericMotionEvent).
  private int hwLx = 0, hwLy = 0, hwRx = 0, hwRy = 0;

  /**
   * Le os eixos de MotionEvent vindos de joystick.
   *
   * Captura:
   *   AXIS_X / AXIS_Y              -> LX / LY  (Y invertido)
   *   AXIS_Z ou AXIS_RX            -> RX       (o de maior modulo)
   *   AXIS_RZ ou AXIS_RY           -> RY       (o de maior modulo, invertido)
   *   AXIS_HAT_X / AXIS_HAT_Y      -> D-pad
   *   AXIS_LTRIGGER / AXIS_BRAKE   -> LT (maior dos dois)
   *   AXIS_RTRIGGER / AXIS_GAS     -> RT (maior dos dois)
   */
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent ev) {
    // Only ACTION_MOVE from a joystick-class source is consumed. Everything else, including touch
    // and mouse, goes to SDL.
    if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
        && (ev.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
      float x  = ev.getAxisValue(MotionEvent.AXIS_X);
      float y  = -ev.getAxisValue(MotionEvent.AXIS_Y);   // inverte Y Android->SDL
      float z  = ev.getAxisValue(MotionEvent.AXIS_Z);
      float rx = ev.getAxisValue(MotionEvent.AXIS_RX);
      // Alguns controles mapeiam o right stick em RX/RY em vez de Z/RZ:
      // usa o eixo com maior deflexao.
      if (Math.abs(z) < Math.abs(rx)) z = rx;
      float rzAxis = ev.getAxisValue(MotionEvent.AXIS_RZ);
      float ryAxis = ev.getAxisValue(MotionEvent.AXIS_RY);
      float rz = -(Math.abs(rzAxis) < Math.abs(ryAxis) ? ryAxis : rzAxis);
      float lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                          ev.getAxisValue(MotionEvent.AXIS_BRAKE));
      float rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                          ev.getAxisValue(MotionEvent.AXIS_GAS));
      float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
      float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);

      // HAT -> botoes digitais (1=cima, 2=baixo, 4=esquerda, 8=direita)
      int hatMask = 0;
      // The hat bits use the same values as the D-pad keys in mapGamepadKey. They are kept in
      // hwHatButtons and ORed with hwButtons on publish, so a release from one source does not
      // clear a press from the other.
      if (hx < -0.5f) hatMask |= 4;
      else if (hx > 0.5f) hatMask |= 8;
      if (hy < -0.5f) hatMask |= 1;
      else if (hy > 0.5f) hatMask |= 2;
      hwLx = scaleStick(x);
      hwLy = scaleStick(y);
      hwRx = scaleStick(z);
      hwRy = scaleStick(rz);
      hwLt = scaleTrigger(lt);
      hwRt = scaleTrigger(rt);
      hwHatButtons = hatMask;
      publishHwPad();
      return true;
    }
    return super.dispatchGenericMotionEvent(ev);
  }

  /**
   * Aplica deadzone e escala linear do restante. Converte [-1,1]
   * para inteiro -32767..32767.
   */
  private static int scaleStick(float value) {
    // Example: 0.56 becomes (0.56-0.12)/0.88 = 0.5, which is 16384. Values under 0.12 give 0, full
    // deflection gives 32767, and the sign is preserved.
    final float DEAD = 0.12f;   // 12% deadzone
    float a = Math.abs(value);
    if (a < DEAD) return 0;
    float norm = (a - DEAD) / (1.0f - DEAD);
    if (norm > 1.0f) norm = 1.0f;
    float curved = Math.signum(value) * (norm * 32767f);
    int out = Math.round(curved);
    if (out > 32767) out = 32767;
    if (out < -32767) out = -32767;
    return out;
  }

  /** Converte trigger 0..1 em 0..255. */
  private static int scaleTrigger(float value) {
    // Example: 0.5 rounds to 128.
    if (value < 0.05f) return 0;   // 5% para triggers
    int out = Math.round(value * 255f);
    return Math.min(255, Math.max(0, out));
  }

  //=====================================================================
  // Para a vibracao ao perder o foco.
  //=====================================================================
  @Override
  protected void onPause() {
    try {
      // (0, 0) falls below the 1500 threshold, so this cancels the vibration.
      onNativeRumble(0, 0);   // zera o motor
    } catch (Throwable ignored) {}
    super.onPause();
  }

  //=====================================================================
  // onCreate
  //=====================================================================
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Deteccao fisica antes do super.onCreate.
    sHwPadDetected = detectPhysicalGamepad();

    super.onCreate(savedInstanceState);
    Entry.onCreated(this);

    // Inicializa o vibrator usado pelo rumble.
    initVibrator();

    // Errors are ignored so that a missing native binding does not abort startup.
    try { nativeBindHost(); } catch (Throwable ignored) {}

    //-----------------------------------------------------------------
    //  Propaga preferencias do usuario (toggles + sliders) ao ambiente
    //  nativo.
    //-----------------------------------------------------------------
    SharedPreferences p =
        getSharedPreferences("theforest", MODE_PRIVATE);
    final boolean adrenoTurbo = p.getBoolean("adreno_turbo", false);
    final boolean dxvkHud     = p.getBoolean("fps_hud", false);
    final boolean hpStutter   = p.getBoolean("perf_log", true);
    final boolean hpTbdrSafe  = p.getBoolean("tbdr_safe", false);
    final boolean hpFp16Frag  = p.getBoolean("fp16_frag", false);
    final float   hpCasSharp  = p.getFloat("cas_sharpen", 0.0f);
    final String  hpThreads   = p.getString("dxvk_threads", "2");
    final String  hpCpu       = p.getString("cpu_workers",  "6");
    final String  hpFpsCap    = p.getString("fps_cap",      "60");
    final String  dxvkVer     = p.getString("dxvk_ver",   "1.9.2");
    final String  dxvkAsync   = p.getString("dxvk_async", "gpl_async");
    final int     frameQueue  = p.getInt("frame_queue",   1);
    final String  vramMb      = p.getString("vram_mb",    "auto");
    final int     rumbleMode  = p.getInt("rumble_mode",   3);
    final float   mouseSens   = p.getFloat("mouse_sens",  1.0f);

    // Diretorio de cache do Mesa (TF_MESA_CACHE_DIR).
    File mesaCache = new File(getCacheDir(), "mesa_cache");
    mesaCache.mkdirs();
    nativeSetenv("TF_MESA_CACHE_DIR", mesaCache.getAbsolutePath());

    // Overlay DXVK HUD: on grava DXVK_HUD=fps; off deixa vazio.
    nativeSetenv("DXVK_HUD", dxvkHud ? "fps" : "");

    // perf_log liga HP_STUTTER e W64_PROF.
    nativeSetenv("HP_STUTTER", hpStutter ? "1" : "0");
    nativeSetenv("W64_PROF", hpStutter ? "1" : "0");
    nativeSetenv("HP_TBDR_SAFE", hpTbdrSafe ? "1" : "0");
    nativeSetenv("HP_DXVK_FP16", hpFp16Frag ? "1" : "0");
    // Locale.US forces a dot as the decimal separator, so 0.5 is written as "0.50" and not "0,50".
    nativeSetenv("HP_CAS_SHARPEN", String.format(Locale.US, "%.2f", hpCasSharp));
    nativeSetenv("HP_MAX_FRAME_LATENCY", String.valueOf(frameQueue));
    nativeSetenv("TF_DXVK_BACKEND", dxvkVer != null ? dxvkVer : "1.9.2");
    nativeSetenv("TF_DXVK_ASYNC", dxvkAsync != null ? dxvkAsync : "gpl_async");
    // Null, empty and "auto" all write an empty value instead of leaving the variable unset.
    if (vramMb == null || vramMb.isEmpty() || "auto".equals(vramMb)) {
      nativeSetenv("W64_VRAM_MB", "");
    } else {
      nativeSetenv("W64_VRAM_MB", vramMb);
    }
    nativeSetenv("TF_RUMBLE_MODE", String.valueOf(rumbleMode));
    nativeSetenv("TF_MOUSE_SENS", String.format(Locale.US, "%.2f", mouseSens));
    try {
      nativeSetRumbleMode(rumbleMode);
      nativeSetMouseSens(mouseSens);
    } catch (Throwable ignored) {}

    // Unlike W64_VRAM_MB, an empty or null value here leaves the variable unset.
    if (hpThreads != null && !hpThreads.isEmpty()) {
      nativeSetenv("HP_DXVK_ASYNC_THREADS", hpThreads);
    }
    if (hpCpu != null && !hpCpu.isEmpty()) {
      nativeSetenv("W64_NCPU", hpCpu);
    }
    if (hpFpsCap != null && !hpFpsCap.isEmpty()) {
      nativeSetenv("HP_FPS_CAP", hpFpsCap);
    }

    // Pede ao Android um refresh igual ao cap de FPS. Para cap 48 procura
    // o menor modo multiplo de 48; sem ele usa o maior modo se >= 90 Hz.
    try {
      // A non-numeric fps_cap throws here and is caught, so no refresh rate is requested at all.
      int capVal = (hpFpsCap != null && !hpFpsCap.isEmpty()) ? Integer.parseInt(hpFpsCap) : 0;
      if (capVal > 0) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float rate = capVal;
        // Example: modes 60, 96, 120 and 144 pick 96. Modes 60 and 90 have no multiple of 48, so
        // 90 is used because it is at least 90 Hz. With only 60 Hz, the request stays at 48.
        if (capVal == 48) {
          Display display = getWindowManager().getDefaultDisplay();
          if (display != null) {
            float best = 0f;
            float maxRate = 0f;
            for (Display.Mode mode : display.getSupportedModes()) {
              float modeRate = mode.getRefreshRate();
              if (modeRate > maxRate) maxRate = modeRate;
              int rounded = Math.round(modeRate);
              if (rounded >= 48 && rounded % 48 == 0 && (best == 0f || modeRate < best)) {
                best = modeRate;
              }
            }
            if (best > 0f) rate = best;
            else if (maxRate >= 90f) rate = maxRate;
          }
        }
        lp.preferredRefreshRate = rate;
        getWindow().setAttributes(lp);
      }
    } catch (Throwable ignored) {}

    // Seleciona o driver Vulkan e repassa ao native.
    AdrenoDriverManager.DriverSelection sel = AdrenoDriverManager.resolveForLaunch(this);
    Log.i("TheForest", "vulkan driver: " + sel.displayName + " (" + sel.mode + ")"
          + " turbo=" + adrenoTurbo
          + " dxvk=" + dxvkVer + " async=" + dxvkAsync + " fq=" + frameQueue
          + " tbdrSafe=" + hpTbdrSafe
          + " vram=" + vramMb + " rumble=" + rumbleMode
          + " hud=" + dxvkHud + " perfLog=" + hpStutter
          + " dxvkThreads=" + hpThreads
          + " cpu=" + hpCpu
          + " fpsCap=" + hpFpsCap);
    try {
      nativeSetVulkanDriver(
          sel.hookLibDir,
          sel.driverDir,
          sel.driverLib,
          sel.mode,
          adrenoTurbo);
    } catch (UnsatisfiedLinkError ignored) {}

    //-----------------------------------------------------------------
    //  Overlay de controles na tela sobre a superficie do jogo.
    //-----------------------------------------------------------------
    if (mSurface == null) return;

    if (mLayout != null) {
      // In 16:9 mode the surface is centered, so any layout area it does not cover shows this
      // black background.
      mLayout.setBackgroundColor(Color.BLACK);
      padView = new PadView(this);
      padView.setGameSurface(mSurface);
      // The listener reads padView into a local, so the null check and the call use the same
      // reference.
      mSurface.setOnCapturedPointerListener((v, e) -> {
        PadView pad = padView;
        return pad != null && pad.handleCapturedPointerEvent(e);
      });
      mLayout.addView(padView, new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT));
      mSurface.requestFocus();
    }

    //-----------------------------------------------------------------
    //  Controle de aspecto da SurfaceView SDL + render size.
    //
    //  Modos:
    //    "full" (padrao) -- SurfaceView preenche a tela nativa inteira.
    //    "16_9"          -- SurfaceView fixada na proporcao 16:9 dentro
    //                       da tela, centralizada.
    //
    //  O render usa a largura do preset -- Android escala pra preencher
    //  a SurfaceView.
    //-----------------------------------------------------------------
    String resPreset = Launcher.resolveResPreset(p);
    String aspectMode = p.getString("aspect_mode", "full");
    boolean force169 = "16_9".equals(aspectMode);

    // Resolucao nativa DA TELA (em modo landscape).
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(dm);
    // Takes max/min of the real metrics so width is always the long side, whatever the current
    // orientation.
    int nativeW = Math.max(dm.widthPixels, dm.heightPixels);
    int nativeH = Math.min(dm.widthPixels, dm.heightPixels);

    int targetW = nativeW, targetH = nativeH;
    // Example: 2400x1080 is wider than 16:9, so the view becomes 1920x1080. 2048x1536 is taller,
    // so it becomes 2048x1152. An exact 16:9 screen keeps its native size.
    if (force169) {
      // Escolhe o maior retangulo 16:9 que CABE na tela nativa.
      float nativeAspect = (float) nativeW / nativeH;
      if (nativeAspect > 16f / 9f) {
        // Tela e mais larga que 16:9 -> restringe a largura.
        targetW = Math.round(nativeH * 16f / 9f);
        targetH = nativeH;
      } else if (nativeAspect < 16f / 9f) {
        // Tela e mais alta que 16:9 -> restringe a altura.
        targetW = nativeW;
        targetH = Math.round(nativeW * 9f / 16f);
      }
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(targetW, targetH);
      lp.addRule(RelativeLayout.CENTER_IN_PARENT);
      mSurface.setLayoutParams(lp);
    } else {
      // Modo "full" -- SurfaceView preenche a tela nativa inteira.
      mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    // Largura maxima do render conforme o preset.
    int maxW;
    // Unknown or missing presets fall back to RENDER_MAX.
    if      ("540p".equals(resPreset))   maxW = 960;
    else if ("640p".equals(resPreset))   maxW = 1136;
    else if ("900p".equals(resPreset))   maxW = 1600;
    else if ("1080p".equals(resPreset)) maxW = 1920;
    else if ("native".equals(resPreset))maxW = targetW;
    else                                 maxW = RENDER_MAX;

    // Em "full" com preset native, o render usa o tamanho nativo da tela.
    if (!force169 && "native".equals(resPreset)) {
      nativeSetenv("W64_RENDER_SIZE", "");
      Log.i("TheForest", "render surface native full (" + nativeW + "x" + nativeH + ")");
      return;
    }

    // Clamps to the preset width, rounds down to a multiple of 16, then raises to at least 640.
    // The height follows the view aspect, rounded to 16 with a floor of 360. Example: full mode on
    // 2400x1080 with 540p gives renderW 960 and renderH round(432/16)*16 = 432.
    int renderW = Math.min(targetW, maxW);
    renderW = (renderW / 16) * 16;
    renderW = Math.max(640, renderW);
    int renderH = Math.max(360, Math.round((renderW * (float) targetH / targetW) / 16f) * 16);

    // Em 16:9 usa as alturas canonicas dos presets conhecidos.
    if (force169 && renderW == 960) renderH = 544;
    else if (force169 && renderW == 1136) renderH = 640;
    else if (force169 && renderW == 1280) renderH = 720;

    Log.i("TheForest", "render surface " + renderW + "x" + renderH + " preset=" + resPreset + " aspect=" + aspectMode + " view=" + targetW + "x" + targetH + " display=" + nativeW + "x" + nativeH);
    mSurface.getHolder().setFixedSize(renderW, renderH);
    nativeSetenv("W64_RENDER_SIZE", renderW + "x" + renderH);
  }

  //=====================================================================
  // Mapeamento KeyEvent.KEYCODE_* -> bitfield interno do controle.
  //=====================================================================
  private static int mapGamepadKey(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:        return 1;
      case KeyEvent.KEYCODE_DPAD_DOWN:      return 2;
      case KeyEvent.KEYCODE_DPAD_LEFT:      return 4;
      case KeyEvent.KEYCODE_DPAD_RIGHT:     return 8;
      case KeyEvent.KEYCODE_BUTTON_A:       return 4096;
      case KeyEvent.KEYCODE_BUTTON_B:       return 8192;
      case KeyEvent.KEYCODE_BUTTON_X:       return 16384;
      case KeyEvent.KEYCODE_BUTTON_Y:       return 32768;
      case KeyEvent.KEYCODE_BUTTON_L1:      return 256;
      case KeyEvent.KEYCODE_BUTTON_R1:      return 512;
      case KeyEvent.KEYCODE_BUTTON_THUMBL:  return 64;
      case KeyEvent.KEYCODE_BUTTON_THUMBR:  return 128;
      case KeyEvent.KEYCODE_BUTTON_START:   return 16;
      // SELECT and MODE share bit 32, so either button sets the same bit and releasing either one
      // clears it.
      case KeyEvent.KEYCODE_BUTTON_SELECT:
      case KeyEvent.KEYCODE_BUTTON_MODE:    return 32;
      default:   return 0;
    }
  }

  //=====================================================================
  // Metodos nativos implementados em libmain.so.
  //=====================================================================
  /** Sensibilidade do cursor no modo mouse. */
  static native void nativeSetMouseSens(float s);

  /** Modo de vibracao (TF_RUMBLE_MODE). */
  static native void nativeSetRumbleMode(int m);

  /** Nivel CAS (0..1). */
  static native void nativeSetCasSharpen(float s);

  /** Cursor virtual do modo mouse. */
  static native float nativeVCursorX();
  static native float nativeVCursorY();
  /** true se o jogo esta mostrando o cursor. */
  static native boolean nativeCursorShown();
  /** FPS observado do jogo em decimos (524 = 52.4). */
  static native int nativeGetFpsTenths();
  /** Nome do backend DXVK ativo. */
  static native String nativeGetDxvkName();

  /**
   * Touch pad state from PadView. It uses the same argument layout as nativeSetHwPad, which
   * carries the physical pad separately.
   */
  static native void nativeSetPad(int buttons, int lt, int rt,
                                   int lx, int ly, int rx, int ry);

  /**
   * Estado do controle fisico. Mantido separado do estado do PadView.
   */
  static native void nativeSetHwPad(int buttons, int lt, int rt,
                                    int lx, int ly, int rx, int ry);

  /** Toque unico -> cursor virtual move + clique (mouse mode). */
  static native void nativeTap(float cx, float cy);
  /** Movimento do mouse virtual, com clique opcional. */
  static native void nativeMouseMove(float dx, float dy, boolean click);
  /** Button do mouse virtual (pressionado/solto). */
  static native void nativeMouseButton(int button, boolean down);
  /** rolagem do scroll wheel (+/-). */
  static native void nativeMouseWheel(int delta);
  /** Tecla (pressionada/solta). */
  static native void nativeKey(int key, boolean down);
  /** Movimento de camera. */
  static native void nativeLook(float dx, float dy);

  //---------------------------------------------------------------------
  // Registra hookLibDir + driverDir + driverLib + modo do driver Vulkan
  // no native.
  //---------------------------------------------------------------------
  static native void nativeSetVulkanDriver(String hookLibDir,
                                          String driverDir,
                                          String driverLib,
                                          String driverMode,
                                          boolean refreshDrivers);

  static native void nativeBindHost();
}
