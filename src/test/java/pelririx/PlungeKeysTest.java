/*
 * Drives PlungeKeys directly by passing hand-made key events with chosen timestamps to
 * dispatchKeyEvent. Each listener call is recorded as "plunge" or "dummy". Before each test it
 * clears the Preferences node where mappings are saved, so mappings from one test do not reach the
 * next.
 */
package pelririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.junit.Before;
import org.junit.Test;

/**
 * Which presses plunge or send a dummy bib, repeats, setup capture and detect, reserved keys, and
 * the saved mappings.
 */
public class PlungeKeysTest {

    /**
     * P with no modifiers, the key these tests map.
     */
    private static final KeyStroke P = KeyStroke.getKeyStroke(KeyEvent.VK_P, 0);
    private final List<String> calls = new ArrayList<>();
    private final JLabel source = new JLabel();
    private PlungeKeys keys;

    @Before
    public void freshKeys() throws Exception {
        // The node is the tests' own, set by -Dmadtown.prefsNode in the build.
        Preferences.userRoot().node(System.getProperty("madtown.prefsNode")).clear();
        keys = new PlungeKeys(new PlungeKeys.Listener() {
            @Override
            public void plunge() {
                calls.add("plunge");
            }

            @Override
            public void dummyBib() {
                calls.add("dummy");
            }
        });
    }

    @Test
    public void f10PlungesF9SendsDummyMappedKeyPlungesOthersPassThrough() {
        // dispatchKeyEvent returns true when it takes a press. F10 plunges, F9 sends a dummy, and
        // an unmapped P passes through. All three presses use time 0 and F10 and P both plunge, so
        // the repeat check is kept per key.
        assertTrue(press(KeyEvent.VK_F10, 0));
        assertTrue(press(KeyEvent.VK_F9, 0));
        assertFalse(press(KeyEvent.VK_P, 0));
        keys.add(P);
        assertTrue(press(KeyEvent.VK_P, 0));
        assertEquals("[plunge, dummy, plunge]", calls.toString());
    }

    @Test
    public void repeatedPressInsideRepeatWindowIsOnePlunge() {
        // Presses of one key at 1000, 1500 and 2000 ms make one plunge. The press at 3200, 1200 ms
        // after the last one, plunges again.
        keys.dispatchKeyEvent(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, 1000));
        keys.dispatchKeyEvent(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, 1500));
        keys.dispatchKeyEvent(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, 2000));
        assertEquals(1, calls.size());
        keys.dispatchKeyEvent(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_F10, 3200));
        assertEquals(2, calls.size());
    }

    @Test
    public void captureTakesNextKeyOnceAndDetectReportsInsteadOfPlunging() {
        List<KeyStroke> seen = new ArrayList<>();
        keys.setCapture(seen::add);
        // Capture takes the next press, P, without plunging, then clears itself, so the unmapped Q
        // after it passes through.
        assertTrue(press(KeyEvent.VK_P, 0));
        assertFalse(press(KeyEvent.VK_Q, 0));
        assertEquals(List.of(P), seen);

        // Detect hands F10 to the callback instead of plunging, so calls stays empty.
        keys.setDetect(seen::add);
        press(KeyEvent.VK_F10, 0);
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), seen.get(1));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void reservedKeysHaveReasons() {
        // 5, numpad 5, Enter, F9 and F10 are refused as mappings, each with a reason; P is
        // allowed.
        for (int code : new int[] {KeyEvent.VK_5, KeyEvent.VK_NUMPAD5, KeyEvent.VK_ENTER,
                KeyEvent.VK_F9, KeyEvent.VK_F10}) {
            assertTrue(PlungeKeys.reservedReason(KeyStroke.getKeyStroke(code, 0)) != null);
        }
        assertNull(PlungeKeys.reservedReason(P));
    }

    @Test
    public void mappedKeysAndPadsAreLoadedAgain() {
        PadButton pad = new PadButton("Pedal", "Button 0", PadButton.BUTTON);
        keys.add(P);
        keys.addPad(pad);
        // A new instance with no listener, built only to read the saved mappings back.
        PlungeKeys again = new PlungeKeys(null);
        assertEquals(List.of(P), again.getMapped());
        assertEquals(List.of(pad), again.getMappedPads());
        // Removing deletes the saved entries too, so fresh instances load nothing.
        keys.remove(P);
        keys.removePad(pad);
        assertTrue(new PlungeKeys(null).getMapped().isEmpty());
        assertTrue(new PlungeKeys(null).getMappedPads().isEmpty());
    }

    /** A press and its release; true when the press was taken. */
    private boolean press(int code, long when) {
        boolean taken = keys.dispatchKeyEvent(key(KeyEvent.KEY_PRESSED, code, when));
        // The release is sent as well, as a real keystroke would send it.
        keys.dispatchKeyEvent(key(KeyEvent.KEY_RELEASED, code, when));
        return taken;
    }

    private KeyEvent key(int id, int code, long when) {
        // No modifiers and no character.
        return new KeyEvent(source, id, when, 0, code, KeyEvent.CHAR_UNDEFINED);
    }
}
