/*
 * Robolectric tests drive BannerActivity only through BannerHost's text commands and compare the
 * reply of "read", which is readBannerPad's array as printed by Arrays.toString. Before each test,
 * pads with ids 1 and 2 and a keyboard with id 3 are registered, next to the virtual keyboard -1
 * that host.start adds. Commands sent within one test share the activity's state, so each
 * assertion depends on the lines sent before it.
 */
package game.fallenbanner.companion;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.MotionEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerActivityTest {
  /**
   * JUnit builds a new test instance for each test method, so every test gets its own host and
   * activity.
   */
  final BannerHost host = new BannerHost();

  @Before public void start() throws Exception {
    host.start();
    // Registration has to come before any key or move line, because those look up the device by
    // id.
    run("pad 1", "pad 2", "keyboard 3");
  }

  /**
   * Sends every line in order but returns only the last reply, so intermediate replies go
   * unchecked; with no lines it returns the empty string.
   */
  String run(String... lines) {
    String out = "";
    for (String line : lines) out = host.command(line);
    return out;
  }

  /**
   * Builds the expected reading when the four leading values are zero, for example buttons(65)
   * gives "[0.0, 0.0, 0.0, 0.0, 65.0]".
   */
  static String buttons(int mask) { return "[0.0, 0.0, 0.0, 0.0, " + mask + ".0]"; }

  @Test public void startsEmpty() {
    assertEquals("[]", run("read"));
  }

  @Test public void padKeysHoldAndTapOnceWithoutRepeats() {
    assertEquals(buttons(65), run("key 1 DPAD_UP down", "key 1 BUTTON_A down", "key 1 BUTTON_A up", "read"));
    // The trailing 1 is the KeyEvent repeat count, so this down is a repeat, and after the up the
    // mask is 0.
    assertEquals(buttons(0), run("key 1 DPAD_UP down 1", "key 1 DPAD_UP up", "read"));
  }

  @Test public void motionGivesSticksHatAndNewHatTaps() {
    // The move words are x, y, z, rz, hat x and hat y, in that order.
    assertEquals("[0.5, -0.25, 0.75, 1.0, 960.0]", run("move 1 0.5 -0.25 0.75 1 1 -1", "move 1 0.5 -0.25 0.75 1 -1 1", "read"));
    assertEquals(buttons(0), run("move 1 0 0 0 0 -1 1", "move 1 0 0 0 0 0 0", "read"));
  }

  @Test public void readJoinsKeysHatAndTaps() {
    assertEquals(buttons(1152), run("move 1 0 0 0 0 1 0", "key 1 BUTTON_START down", "read"));
    assertEquals(buttons(128), run("key 1 BUTTON_START up", "read"));
  }

  @Test public void resetsOnPauseBlurAndClaimedDeviceChanges() {
    // A change to device 2, which holds no buttons, leaves pad 1's held button in the reading.
    assertEquals(buttons(1), run("key 1 BUTTON_A down", "change 2", "read"));
    assertEquals("[]", run("change 1", "read"));
    assertEquals("[]", run("key 1 BUTTON_A down", "blur", "read"));
    assertEquals("[]", run("key 1 BUTTON_A down", "remove 1", "read"));
    assertEquals("[]", run("key 2 BUTTON_A down", "pause", "read"));
  }

  @Test public void secondPadIgnoredWhileFirstClaimed() {
    // A key from the second pad is still reported consumed, yet the next line shows its motion
    // leaves the reading as pad 1 set it.
    assertEquals("consumed", run("key 1 BUTTON_A down", "key 2 BUTTON_B down"));
    assertEquals(buttons(1), run("move 2 1 1 1 1 1 1", "read"));
  }

  @Test public void unmappedKeysKeyboardsAndOtherMotionPassOn() {
    // ENTER from a pad and BUTTON_A from keyboard device 3 both leave the reading empty.
    assertEquals("[]", run("key 1 ENTER down", "key 3 BUTTON_A down", "read"));
    // This event has no joystick source; after the source is set, an ACTION_DOWN is still passed
    // on.
    MotionEvent e = obtain(0, 0, ACTION_MOVE, 0, 0, 0);
    assertFalse(host.activity.dispatchGenericMotionEvent(e));
    e.setSource(InputDevice.SOURCE_JOYSTICK);
    e.setAction(ACTION_DOWN);
    assertFalse(host.activity.dispatchGenericMotionEvent(e));
  }
}
