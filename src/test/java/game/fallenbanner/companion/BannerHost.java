// Start example: plays Android's part for BannerActivity and runs a pad script (-Dpads=FILE, else pads.txt).
package game.fallenbanner.companion;

import static android.view.InputDevice.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.Activity;
import android.hardware.input.*;
import android.os.Looper;
import android.view.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.stream.IntStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class BannerHost {
  /**
   * Kept after start so pause, resume and focus commands can drive the same activity's lifecycle.
   */
  ActivityController<? extends Activity> controller;
  BannerActivity activity;

  /**
   * A line that throws is printed as skipped, and the loop goes on with the next line.
   */
  @Test public void run() throws Exception {
    start();
    for (String line : Files.readAllLines(Path.of(System.getProperty("pads", "src/test/java/game/fallenbanner/companion/pads.txt")))) {
      try { System.out.println(line + " -> " + command(line)); } catch (Exception e) { System.out.println(line + " -> skipped: " + e); }
    }
  }

  /**
   * Launches whatever activity the package's launch intent names and casts it to BannerActivity,
   * then takes it through create, start, resume, visible and window focus.
   */
  void start() throws Exception {
    var intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("game.fallenbanner.companion");
    controller = Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    activity = (BannerActivity) controller.create().start().resume().visible().windowFocusChanged(true).get();
    command("keyboard -1");   // the virtual keyboard
  }

  void add(InputDevice device) { shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device); }

  /**
   * Words are split on single spaces, and the second word is parsed as the device id, or 0 for
   * one-word commands such as "read".
   */
  String command(String line) {
    String[] w = line.split(" ");
    int id = w.length > 1 ? Integer.parseInt(w[1]) : 0;
    switch (w[0]) {
      // Pads get both gamepad and joystick sources, keyboards only the keyboard source.
      case "pad": case "keyboard":
        add(InputDeviceBuilder.newBuilder().setId(id).setSources(w[0].equals("pad")
            ? SOURCE_GAMEPAD | SOURCE_JOYSTICK : SOURCE_KEYBOARD).build());
        return "added";
      case "key": {
        // The optional fifth word becomes the repeat count, and the id fills the event's device
        // id.
        var e = new KeyEvent(0, 0, w[3].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
            KeyEvent.keyCodeFromString(w[2]), w.length > 4 ? Integer.parseInt(w[4]) : 0, 0, id, 0);
        // Attaches the registered device so the activity sees its sources on the event.
        shadowOf(e).setDevice(getDevice(id));
        return activity.dispatchKeyEvent(e) ? "consumed" : "passed on";
      }
      case "move": {
        var c = new PointerCoords();
        // Words 2 to 7 fill these six axes in order, so a move line needs all six values.
        int[] axes = {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y};
        for (int a = 0; a < 6; a++) c.setAxisValue(axes[a], Float.parseFloat(w[a + 2]));
        var e = obtain(0, 0, ACTION_MOVE, 1, new PointerProperties[] {new PointerProperties()},
            new PointerCoords[] {c}, 0, 0, 1, 1, id, 0, SOURCE_JOYSTICK, 0);
        return activity.dispatchGenericMotionEvent(e) ? "consumed" : "passed on";
      }
      case "read": return Arrays.toString(activity.readBannerPad());
      case "pause": controller.pause(); return "paused";
      case "resume": controller.resume().windowFocusChanged(true); return "resumed";
      case "blur": controller.windowFocusChanged(false); return "focus lost";
      case "change": {   // the platform drops the old device; the service would hand it back
        var d = getDevice(id);
        // Raises the device's generation so the platform treats it as changed, then registers the
        // same device again.
        notifyDevices(id, false);
        add(d);
        return "changed";
      }
      case "remove": notifyDevices(id, true); return "removed";
      default: return "unknown";
    }
  }

  /** Tells the platform the ids and generations, as the input service does. */
  void notifyDevices(int changed, boolean removed) {
    // Flattens each device into an id and generation pair; the changed id gets its generation plus
    // one and is left out when removed, so for ids 1 and 2 with generations g and h, changing 1
    // gives [1, g+1, 2, h].
    int[] pairs = Arrays.stream(getDeviceIds()).filter(id -> !removed || id != changed).flatMap(id ->
        IntStream.of(id, getDevice(id).getGeneration() + (id == changed ? 1 : 0))).toArray();
    // Called by reflection because onInputDevicesChanged is not public.
    callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
        ClassParameter.from(int[].class, pairs));
    // Runs the callbacks posted to the main looper, so the activity has reacted before the command
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
