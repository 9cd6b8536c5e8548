package pelririx;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

/**
 * The plunge buttons: keyboard keys and controller/pedal buttons that trigger
 * Plunge, kept in the user preferences.
 *
 * This dispatcher watches every key event for the whole window rather than
 * one field's key binding, so other components cannot take a mapped key first.
 *
 * F9 (dummy bib) and F10 (plunge) always do what their buttons say.
 */
public class PlungeKeys implements KeyEventDispatcher {

  /**
   * Preference names; changing them loses saved mappings.
   */
  private static final String PREF_KEY = "plungeKeys";
  private static final String PREF_PADS = "plungePadButtons";
  /**
   * Only these modifiers count toward a stroke, so e.g. Ctrl+P and P are separate buttons, while
   * lock or button masks are ignored.
   */
  private static final int MODS = InputEvent.CTRL_DOWN_MASK
      | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK
      | InputEvent.SHIFT_DOWN_MASK;

  /**
   * The node can be overridden by a system property, e.g. to keep test setups apart.
   */
  private final Preferences prefs = Preferences.userRoot()
      .node(System.getProperty("madtown.prefsNode", "madtown/pelririx"));
  private final List<KeyStroke> mapped = new ArrayList<>();
  private final Map<Integer, Long> held = new HashMap<>();
  private final Listener listener;
  private boolean suppressTyped;
  private Consumer<KeyStroke> capture;
  private Consumer<KeyStroke> detect;
  /**
   * Copy-on-write because padPressed may be called from a controller-polling thread while the UI
   * thread edits the list.
   */
  private final List<PadButton> pads = new CopyOnWriteArrayList<>();
  private Consumer<PadButton> padCapture;
  private Consumer<PadButton> padDetect;

  public interface Listener {
    void plunge();
    /** Send a dummy bib (a time with no bib). */
    void dummyBib();
  }

  public PlungeKeys(Listener listener) {
    this.listener = listener;
    load();
  }

  // --- joystick / controller / pedal side ----------------------------------

  public List<PadButton> getMappedPads() {
    return new ArrayList<>(pads);
  }

  public boolean isPadMapped(PadButton pad) {
    return pads.contains(pad);
  }

  public void addPad(PadButton pad) {
    if (!pads.contains(pad)) {
      pads.add(pad);
      save();
    }
  }

  public void removePad(PadButton pad) {
    if (pads.remove(pad)) {
      save();
    }
  }

  /** Identifiers of the controllers that have a plunge button mapped. */
  public Set<String> mappedControllers() {
    Set<String> names = new HashSet<>();
    for (PadButton p : pads) {
      names.add(p.controller);
    }
    return names;
  }

  /** Intercept the next controller press (even unmapped), for setup. */
  public void setPadCapture(Consumer<PadButton> c) {
    this.padCapture = c;
  }

  /** While set, report mapped presses without triggering a plunge. */
  public void setPadDetect(Consumer<PadButton> c) {
    this.padDetect = c;
  }

  /** Handles a controller button press. */
  public void padPressed(PadButton pad) {
    if (padCapture != null) {
      Consumer<PadButton> c = padCapture;
      padCapture = null;
      c.accept(pad);
      return;
    }
    if (!pads.contains(pad)) {
      return;
    }
    if (padDetect != null) {
      padDetect.accept(pad);
      return;
    }
    if (listener != null) {
      listener.plunge();
    }
  }

  public void install() {
    KeyboardFocusManager.getCurrentKeyboardFocusManager()
        .addKeyEventDispatcher(this);
  }

  public List<KeyStroke> getMapped() {
    return new ArrayList<>(mapped);
  }

  public boolean isMapped(KeyStroke ks) {
    return mapped.contains(ks);
  }

  public void add(KeyStroke ks) {
    if (!mapped.contains(ks)) {
      mapped.add(ks);
      save();
    }
  }

  public void remove(KeyStroke ks) {
    if (mapped.remove(ks)) {
      save();
    }
  }

  /**
   * While set, the next keystroke seen anywhere is handed to this callback
   * instead of being used as a plunge button, for setup. One press only.
   */
  public void setCapture(Consumer<KeyStroke> c) {
    this.capture = c;
  }

  /**
   * While set, a press that <b>would</b> trigger a plunge is reported here
   * instead of being acted on. Lets setup show which key a remote sends.
   */
  public void setDetect(Consumer<KeyStroke> c) {
    this.detect = c;
  }

  /** Why this key can't be a plunge button, or null if it can. */
  public static String reservedReason(KeyStroke ks) {
    int code = ks.getKeyCode();
    if ((code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9)
        || (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9)) {
      return "Number keys are needed for typing bib numbers.";
    }
    if (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_BACK_SPACE
        || code == KeyEvent.VK_DELETE || code == KeyEvent.VK_TAB) {
      return KeyEvent.getKeyText(code) + " is needed for typing bib numbers.";
    }
    if (code == KeyEvent.VK_F10) {
      return "F10 already plunges.";
    }
    if (code == KeyEvent.VK_F9) {
      return "F9 is the Send Dummy Bib key.";
    }
    return null;
  }

  public static String describe(KeyStroke ks) {
    String mods = InputEvent.getModifiersExText(ks.getModifiers() & MODS);
    String key = KeyEvent.getKeyText(ks.getKeyCode());
    return mods.isEmpty() ? key : mods + "+" + key;
  }

  /**
   * Modifier-only presses are never consumed or captured, so Ctrl alone can't become a plunge
   * button. VK_UNDEFINED is skipped too.
   */
  private static boolean isModifierKey(int code) {
    return code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL
        || code == KeyEvent.VK_ALT || code == KeyEvent.VK_META
        || code == KeyEvent.VK_ALT_GRAPH || code == KeyEvent.VK_WINDOWS
        || code == KeyEvent.VK_CONTEXT_MENU || code == KeyEvent.VK_UNDEFINED;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // A handled press with a character also gets a KEY_TYPED event; swallowing it stops text
    // fields receiving, for example, a letter used as a plunge key.
    if (e.getID() == KeyEvent.KEY_TYPED) {
      // Swallow the separate TYPED event that follows a handled key.
      if (suppressTyped) {
        suppressTyped = false;
        return true;
      }
      return false;
    }
    int code = e.getKeyCode();
    if (isModifierKey(code)) {
      return false;
    }

    if (e.getID() == KeyEvent.KEY_RELEASED) {
      // A release is consumed only when its press was handled, and that also clears the repeat
      // tracking for the key.
      return held.remove(code) != null;
    }
    if (e.getID() != KeyEvent.KEY_PRESSED) {
      return false;
    }
    // Reset so a stale flag can't eat the character of an unrelated key.
    suppressTyped = false;
    KeyStroke ks = KeyStroke.getKeyStroke(code, e.getModifiersEx() & MODS);

    if (capture != null) {
      Consumer<KeyStroke> c = capture;
      capture = null;
      suppressTyped = (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED);
      // Mark it held so its release is consumed too.
      held.put(code, e.getWhen());
      c.accept(ks);
      return true;
    }

    boolean dummy = (code == KeyEvent.VK_F9);
    boolean plunge = (code == KeyEvent.VK_F10) || mapped.contains(ks);
    if (!dummy && !plunge) {
      return false;
    }

    // Consume the TYPED event that follows.
    suppressTyped = (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED);
    long now = e.getWhen();
    // Key auto-repeat sends presses without releases. With REPEAT_MS 1100, presses at 0 and 500 ms
    // plunge once; a press arriving 1200 ms after the previous one plunges again.
    Long last = held.put(code, now);
    if (last != null && now - last < REPEAT_MS) {
      return true; // a typematic repeat: same press, not another plunge
    }
    // F9 and F10 are also reported to detect, so testing them in setup sends nothing.
    if (detect != null) {
      detect.accept(ks);
    } else if (dummy) {
      listener.dummyBib();
    } else {
      listener.plunge();
    }
    return true;
  }

  // Holding a Plunge key auto-repeats; everything arriving inside this window
  // is the same press.
  private static final long REPEAT_MS = 1100;

  private void load() {
    pads.clear();
    // Split on ';'. Blank or unparsable entries are skipped, and so are duplicates.
    for (String raw : prefs.get(PREF_PADS, "").split(";")) {
      PadButton pad = PadButton.parse(raw.trim());
      if (pad != null && !pads.contains(pad)) {
        pads.add(pad);
      }
    }
    mapped.clear();
    for (String raw : prefs.get(PREF_KEY, "").split(";")) {
      KeyStroke ks = raw.trim().isEmpty() ? null : KeyStroke.getKeyStroke(raw.trim());
      if (ks != null && !mapped.contains(ks)) {
        mapped.add(ks);
      }
    }
  }

  private void save() {
    StringBuilder sb = new StringBuilder();
    for (KeyStroke ks : mapped) {
      if (sb.length() > 0) {
        sb.append(';');
      }
      sb.append(ks.toString());
    }
    prefs.put(PREF_KEY, sb.toString());
    StringBuilder padSb = new StringBuilder();
    for (PadButton pad : pads) {
      if (padSb.length() > 0) {
        padSb.append(';');
      }
      padSb.append(pad.id());
    }
    prefs.put(PREF_PADS, padSb.toString());
    // A failed flush is only logged; in-memory mappings still apply for this run.
    try {
      prefs.flush();
    } catch (Exception ex) {
      System.err.println("Could not save plunge buttons: " + ex.getMessage());
    }
  }
}
