/*
 * Collects one game pad's input into fields shared under a single lock, so a caller on another
 * thread can poll a snapshot. Key events for mapped buttons and joystick motion events claim the
 * pad, then update held bits, tap bits and stick axes. readBannerPad returns that state and clears
 * the taps. Pausing, losing focus, or a change to or removal of the claimed device resets
 * everything, so any pad can claim it next.
 */
package game.fallenbanner.companion;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayerGameActivity;

/** Unity activity that tracks the sticks, d-pad and buttons of one game pad for {@link #readBannerPad()}. */
public final class BannerActivity extends UnityPlayerGameActivity implements InputManager.InputDeviceListener {
  /**
   * Returned while no pad is claimed, so callers can test for a zero length.
   */
  private static final float[] NO_PAD = {};

  private final Object lock = new Object();
  /**
   * device is -1 while unclaimed; keys holds buttons currently down, hat the d-pad bits from the
   * hat axes, and taps the presses collected since the last read.
   */
  private int device = -1, keys, hat, taps;
  private float lx, ly, rx, ry;

  @Override protected void onResume() {
    super.onResume();
    getSystemService(InputManager.class).registerInputDeviceListener(this, null);
  }

  @Override protected void onPause() {
    getSystemService(InputManager.class).unregisterInputDeviceListener(this);
    // Release events can be missed while paused, so held bits are dropped here rather than left
    // stuck on.
    clearPad();
    super.onPause();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    if (!hasFocus) clearPad();
    super.onWindowFocusChanged(hasFocus);
  }

  private void clearPad() {
    synchronized (lock) {
      device = -1;
      taps = 0;
      hat = 0;
      keys = 0;
      ry = 0f;
      rx = 0f;
      ly = 0f;
      lx = 0f;
    }
  }

  @Override public void onInputDeviceAdded(int id) {}
  @Override public void onInputDeviceChanged(int id) { if (device == id) clearPad(); }
  @Override public void onInputDeviceRemoved(int id) { if (device == id) clearPad(); }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // Unmapped key codes and events from non-pad devices go on to Unity unchanged.
    int key = button(event.getKeyCode());
    if (key == 0 || event.getDevice() == null || !(event.getDevice().supportsSource(InputDevice.SOURCE_GAMEPAD)
        || event.getDevice().supportsSource(InputDevice.SOURCE_JOYSTICK)))
      return super.dispatchKeyEvent(event);

    synchronized (lock) {
      if (device != -1 && device != event.getDeviceId()) return true;   // single-player pad: first active pad wins
      device = event.getDeviceId();
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // Only the first ACTION_DOWN counts as a tap, so auto-repeat does not add taps.
        if (event.getRepeatCount() == 0) taps |= key;
        keys |= key;
      } else keys &= ~key;
    }
    return true;
  }

  @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.getActionMasked() != MotionEvent.ACTION_MOVE)
      return super.dispatchGenericMotionEvent(event);

    synchronized (lock) {
      if (device != -1 && device != event.getDeviceId()) return true;
      device = event.getDeviceId();
      lx = event.getAxisValue(MotionEvent.AXIS_X);
      ly = event.getAxisValue(MotionEvent.AXIS_Y);
      rx = event.getAxisValue(MotionEvent.AXIS_Z);
      ry = event.getAxisValue(MotionEvent.AXIS_RZ);
      float hx = event.getAxisValue(MotionEvent.AXIS_HAT_X), hy = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
      // Hat axes become d-pad bits: x right/left, y down/up.
      int dpad = (hx > 0.5f ? 128 : hx < -0.5f ? 512 : 0) | (hy > 0.5f ? 256 : hy < -0.5f ? 64 : 0);
      // Only newly set hat bits count as taps: if hat was 128 and dpad is now 192, taps gains 64.
      taps |= dpad & ~hat;
      hat = dpad;
    }
    return true;
  }

  // {left x, left y, right x, right y, buttons}. Button mask:
  // A=1 B=2 X=4 Y=8 L1=16 R1=32 D-up=64 D-right=128 D-down=256 D-left=512 Start=1024
  public float[] readBannerPad() {
    synchronized (lock) {
      if (device == -1) return NO_PAD;
      // The mask fits exactly in a float because it never exceeds 2047, and a press released
      // before this read still shows once through taps.
      float[] state = { lx, ly, rx, ry, keys | hat | taps };
      taps = 0;      // tap bits are edges; held bits stay until released
      return state;
    }
  }

  /**
   * A return of 0 tells dispatchKeyEvent to pass the key on.
   */
  private static int button(int key) {
    switch (key) {
      case KeyEvent.KEYCODE_DPAD_UP: return 64;
      case KeyEvent.KEYCODE_DPAD_RIGHT: return 128;
      case KeyEvent.KEYCODE_BUTTON_A: return 1;
      case KeyEvent.KEYCODE_DPAD_DOWN: return 256;
      case KeyEvent.KEYCODE_DPAD_LEFT: return 512;
      case KeyEvent.KEYCODE_BUTTON_B: return 2;
      case KeyEvent.KEYCODE_BUTTON_X: return 4;
      case KeyEvent.KEYCODE_BUTTON_Y: return 8;
      case KeyEvent.KEYCODE_BUTTON_L1: return 16;
      case KeyEvent.KEYCODE_BUTTON_START: return 1024;
      case KeyEvent.KEYCODE_BUTTON_R1: return 32;
      default: return 0;
    }
  }
}
